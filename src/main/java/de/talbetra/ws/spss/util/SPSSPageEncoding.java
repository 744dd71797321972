package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface encodings of the SPSS I/O library: the code page or UTF-8; any other number is
 * SPSS_UNKNOWN with -99.
 */
public enum SPSSPageEncoding {

    SPSS_ENCODING_CODEPAGE(0),
    SPSS_ENCODING_UTF8(1),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSPageEncoding> intToTypeMap = new HashMap<Integer, SPSSPageEncoding>();

    private SPSSPageEncoding(int value) {
        this.number = value;
    }

    static {
        for (SPSSPageEncoding type : SPSSPageEncoding.values()) {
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
    public static SPSSPageEncoding fromInt(int number) {
        SPSSPageEncoding type = intToTypeMap.get(number);
        if (type == null)
            return SPSSPageEncoding.SPSS_UNKNOWN;
        return type;
    }

}
