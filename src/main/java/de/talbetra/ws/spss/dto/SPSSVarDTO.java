package de.talbetra.ws.spss.dto;

import de.talbetra.ws.spss.util.SPSSAligment;
import de.talbetra.ws.spss.util.SPSSMeasLevel;
import de.talbetra.ws.spss.util.SPSSMissing;
import de.talbetra.ws.spss.util.SPSSRoleCodes;
import de.talbetra.ws.spss.util.SPSSVarTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary entry of one variable of an SPSS file
 */
public class SPSSVarDTO {

    private String name;

    private int varType;

    private int position;

    private SPSSVarTypes type;

    private int width;

    private int decimals;

    private String label;

    private int columns;

    private SPSSAligment aligment;

    private SPSSMeasLevel measureLevel;

    private SPSSRoleCodes role;

    private SPSSMissing missingFormat;

    private String missingVal1;

    private String missingVal2;

    private String missingVal3;

    private List<SPSSValueLabelDTO> values = new ArrayList<>();

    private List<SPSSValueLabelDTO> attributes = new ArrayList<>();

    private int numOfAttributes;

    private double varHandle;

    /**
     * @return name of the variable
     */
    public String getName() {
        return name;
    }

    /**
     * @param name name of the variable
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return 0 for a numeric variable, else the string width in bytes
     */
    public int getVarType() {
        return varType;
    }

    /**
     * @param varType 0 for a numeric variable, else the string width in bytes
     */
    public void setVarType(int varType) {
        this.varType = varType;
    }

    /**
     * @param position position of the variable in the file, from 1
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @return format type
     */
    public SPSSVarTypes getType() {
        return type;
    }

    /**
     * @param type format type
     */
    public void setType(SPSSVarTypes type) {
        this.type = type;
    }

    /**
     * @return format width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width format width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return format decimals
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * @param decimals format decimals
     */
    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    /**
     * @return variable label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label variable label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return column width
     */
    public int getColumns() {
        return columns;
    }

    /**
     * @param columns column width
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * @return alignment
     */
    public SPSSAligment getAligment() {
        return aligment;
    }

    /**
     * @param aligment alignment
     */
    public void setAligment(SPSSAligment aligment) {
        this.aligment = aligment;
    }

    /**
     * @return measurement level
     */
    public SPSSMeasLevel getMeasureLevel() {
        return measureLevel;
    }

    /**
     * @param measureLevel measurement level
     */
    public void setMeasureLevel(SPSSMeasLevel measureLevel) {
        this.measureLevel = measureLevel;
    }

    /**
     * @return role
     */
    public SPSSRoleCodes getRole() {
        return role;
    }

    /**
     * @param role role
     */
    public void setRole(SPSSRoleCodes role) {
        this.role = role;
    }

    /**
     * @return missing value format
     */
    public SPSSMissing getMissingFormat() {
        return missingFormat;
    }

    /**
     * @param missingFormat missing value format
     */
    public void setMissingFormat(SPSSMissing missingFormat) {
        this.missingFormat = missingFormat;
    }

    /**
     * @return first missing value, or the low end of a range
     */
    public String getMissingVal1() {
        return missingVal1;
    }

    /**
     * @param missingVal1 first missing value, or the low end of a range
     */
    public void setMissingVal1(String missingVal1) {
        this.missingVal1 = missingVal1;
    }

    /**
     * @return second missing value, or the high end of a range
     */
    public String getMissingVal2() {
        return missingVal2;
    }

    /**
     * @param missingVal2 second missing value, or the high end of a range
     */
    public void setMissingVal2(String missingVal2) {
        this.missingVal2 = missingVal2;
    }

    /**
     * @return third missing value
     */
    public String getMissingVal3() {
        return missingVal3;
    }

    /**
     * @param missingVal3 third missing value
     */
    public void setMissingVal3(String missingVal3) {
        this.missingVal3 = missingVal3;
    }

    /**
     * @return value labels
     */
    public List<SPSSValueLabelDTO> getValues() {
        return values;
    }

    /**
     * @return variable attributes, an array element named name[n]
     */
    public List<SPSSValueLabelDTO> getAttributes() {
        return attributes;
    }

    /**
     * @param numOfAttributes number of attributes read
     */
    public void setNumOfAttributes(int numOfAttributes) {
        this.numOfAttributes = numOfAttributes;
    }

    /**
     * @return handle of the variable in the open file
     */
    public double getVarHandle() {
        return varHandle;
    }

    /**
     * @param varHandle handle of the variable in the open file
     */
    public void setVarHandle(double varHandle) {
        this.varHandle = varHandle;
    }
}
