package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Missing value formats: up to three discrete values, a range, or a range and a value; any other
 * number is SPSS_UNKNOWN with -99.
 */
public enum SPSSMissing {

    SPSS_NO_MISSVAL(0),
    SPSS_ONE_MISSVAL(1),
    SPSS_TWO_MISSVAL(2),
    SPSS_THREE_MISSVAL(3),
    SPSS_MISS_RANGE(-2),
    SPSS_MISS_RANGEANDVAL(-3),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSMissing> intToTypeMap = new HashMap<Integer, SPSSMissing>();

    private SPSSMissing(int value) {
        this.number = value;
    }

    static {
        for (SPSSMissing type : SPSSMissing.values()) {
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
    public static SPSSMissing fromInt(int number) {
        SPSSMissing type = intToTypeMap.get(number);
        if (type == null)
            return SPSSMissing.SPSS_UNKNOWN;
        return type;
    }

}
