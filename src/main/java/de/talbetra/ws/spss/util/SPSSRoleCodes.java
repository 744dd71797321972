package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Roles of SPSS variables; any other number is SPSS_UNKNOWN with -99.
 */
public enum SPSSRoleCodes {

    SPSS_ROLE_INPUT(0),
    SPSS_ROLE_TARGET(1),
    SPSS_ROLE_BOTH(2),
    SPSS_ROLE_NONE(3),
    SPSS_ROLE_PARTITION(4),
    SPSS_ROLE_SPLIT(5),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSRoleCodes> intToTypeMap = new HashMap<Integer, SPSSRoleCodes>();

    private SPSSRoleCodes(int value) {
        this.number = value;
    }

    static {
        for (SPSSRoleCodes type : SPSSRoleCodes.values()) {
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
    public static SPSSRoleCodes fromInt(int number) {
        SPSSRoleCodes type = intToTypeMap.get(number);
        if (type == null)
            return SPSSRoleCodes.SPSS_UNKNOWN;
        return type;
    }

}
