package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps month numbers 1 to 12 to full month names; any other number is SPSS_UNKNOWN with -99.
 */
public enum SPSSMonths {

    JANUARY(1d),
    FEBRUARY(2d),
    MARCH(3d),
    APRIL(4d),
    MAY(5d),
    JUNE(6d),
    JULY(7d),
    AUGUST(8d),
    SEPTEMBER(9d),
    OCTOBER(10d),
    NOVEMBER(11d),
    DECEMBER(12d),

    SPSS_UNKNOWN(-99d);

    private final double number;

    private static final Map<Double, SPSSMonths> doubleToTypeMap = new HashMap<Double, SPSSMonths>();

    private SPSSMonths(double value) {
        this.number = value;
    }

    static {
        for (SPSSMonths type : SPSSMonths.values()) {
            doubleToTypeMap.put(type.number, type);
        }
    }

    /**
     * @return the number of the constant
     */
    public double getNumber() {
        return this.number;
    }

    /**
     * @param number a number
     * @return the constant with this number, or SPSS_UNKNOWN
     */
    public static SPSSMonths fromDouble(double number) {
        SPSSMonths type = doubleToTypeMap.get(number);
        if (type == null)
            return SPSSMonths.SPSS_UNKNOWN;
        return type;
    }

}
