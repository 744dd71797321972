package de.talbetra.ws.spss.dto;

import de.talbetra.ws.spss.util.SPSSErrors;

/**
 * One failed call of the SPSS I/O library: the SPSSIO function, the variable it concerned (empty
 * for file level calls) and the library's result code
 */
public class SPSSErrorDTO {

    private String function;

    private String varName;

    private SPSSErrors error;

    /**
     * @param function name of the SPSSIO function that failed
     * @param varName  variable concerned, or an empty string
     * @param error    result code of the library
     */
    public SPSSErrorDTO(String function, String varName, SPSSErrors error) {
        this.function = function;
        this.varName = varName;
        this.error = error;
    }
}
