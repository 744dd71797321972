package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Measurement levels of SPSS variables; any other number is SPSS_UNKNOWN with -99.
 */
public enum SPSSMeasLevel {

    SPSS_MLVL_UNK(0),
    SPSS_MLVL_NOM(1),
    SPSS_MLVL_ORD(2),
    SPSS_MLVL_RAT(3),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSMeasLevel> intToTypeMap = new HashMap<Integer, SPSSMeasLevel>();

    private SPSSMeasLevel(int value) {
        this.number = value;
    }

    static {
        for (SPSSMeasLevel type : SPSSMeasLevel.values()) {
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
    public static SPSSMeasLevel fromInt(int number) {
        SPSSMeasLevel type = intToTypeMap.get(number);
        if (type == null)
            return SPSSMeasLevel.SPSS_UNKNOWN;
        return type;
    }

}
