package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Alignments of SPSS variables; any other number is SPSS_UNKNOWN with -99.
 */
public enum SPSSAligment {

    SPSS_ALIGN_LEFT(0),
    SPSS_ALIGN_RIGHT(1),
    SPSS_ALIGN_CENTER(2),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSAligment> intToTypeMap = new HashMap<Integer, SPSSAligment>();

    private SPSSAligment(int value) {
        this.number = value;
    }

    static {
        for (SPSSAligment type : SPSSAligment.values()) {
            intToTypeMap.put(type.number, type);
        }
    }

    /**
     * @return the number of the constant
     */
    public int getNumber() {
        return this.number;
    }

    /**
     * @param number a number
     * @return the constant with this number, or SPSS_UNKNOWN
     */
    public static SPSSAligment fromInt(int number) {
        SPSSAligment type = intToTypeMap.get(number);
        if (type == null)
            return SPSSAligment.SPSS_UNKNOWN;
        return type;
    }

}
