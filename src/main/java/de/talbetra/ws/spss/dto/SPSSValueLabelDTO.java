package de.talbetra.ws.spss.dto;

/**
 * A label and its value: a value label of a variable, or the name and text of an attribute
 */
public class SPSSValueLabelDTO {

    private String label;

    private String value;

    /**
     * Empty pair, filled through the setters
     */
    public SPSSValueLabelDTO() {
    }

    /**
     * @param label label, or attribute name
     * @param value value, or attribute text
     */
    public SPSSValueLabelDTO(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * @return label, or attribute name
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label label, or attribute name
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return value, or attribute text
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value value, or attribute text
     */
    public void setValue(String value) {
        this.value = value;
    }
}
