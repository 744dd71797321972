/*
 * Maps three-letter month names to month numbers 1 to 12, stored as doubles, and back. Any number
 * with no month, such as 0 or 13, resolves to SPSS_UNKNOWN (-99). A static map, filled once from
 * values(), serves the reverse lookup.
 */
package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

public enum SPSSMonthsShort {

    JAN(1d), 
    FEB(2d), 
    MAR(3d), 
    APR(4d), 
    MAY(5d), 
    JUN(6d), 
    JUL(7d),
    AUG(8d), 
    SEP(9d), 
    OCT(10d), 
    NOV(11d), 
    DEC(12d), 

    SPSS_UNKNOWN(-99d);

    private final double number;

    private static final Map<Double, SPSSMonthsShort> doubleToTypeMap = new HashMap<Double, SPSSMonthsShort>();

    private SPSSMonthsShort(double value) {
        this.number = value;
    }

    static {
        for (SPSSMonthsShort type : SPSSMonthsShort.values()) {
            // The map field is initialized above this block, so it exists before this loop fills
            // it.
            doubleToTypeMap.put(type.number, type);
        }
    }

    public boolean equalsName(double otherName) {
        return this.number == otherName;
    }

    public double getNumber() {
        return this.number;
    }

    public static SPSSMonthsShort fromDouble(double number) {
        SPSSMonthsShort type = doubleToTypeMap.get(number);
        if (type == null)
            return SPSSMonthsShort.SPSS_UNKNOWN;
        return type;
    }

}
