package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Compression of SPSS files; any other number is SPSS_UNKNOWN with -99.
 */
public enum SPSSCompression {

    SPSS_NO_COMPRESSION(0),
    SPSS_STANDARD_COMPRESSION(1),
    SPSS_ZLIB_COMPRESSION(2),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSCompression> intToTypeMap = new HashMap<Integer, SPSSCompression>();

    private SPSSCompression(int value) {
        this.number = value;
    }

    static {
        for (SPSSCompression type : SPSSCompression.values()) {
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
    public static SPSSCompression fromInt(int number) {
        SPSSCompression type = intToTypeMap.get(number);
        if (type == null)
            return SPSSCompression.SPSS_UNKNOWN;
        return type;
    }

}
