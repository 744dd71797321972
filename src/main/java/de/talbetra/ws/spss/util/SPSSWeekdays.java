/*
 * Numbers weekdays Sunday first, from SUNDAY 1 to SATURDAY 7, stored as doubles, with SPSS_UNKNOWN
 * (-99) for any other number. SPSSTimeUtil adds 3 to getNumber() to pick a day in January 1970, so
 * WEDNESDAY 4 gives the 7th.
 */
package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

public enum SPSSWeekdays {

    SUNDAY(1d), 
    MONDAY(2d), 
    TUESDAY(3d), 
    WEDNESDAY(4d), 
    THURSDAY(5d), 
    FRIDAY(6d), 
    SATURDAY(7d), 

    SPSS_UNKNOWN(-99d);

    private final double number;

    private static final Map<Double, SPSSWeekdays> doubleToTypeMap = new HashMap<Double, SPSSWeekdays>();

    private SPSSWeekdays(double value) {
        this.number = value;
    }

    static {
        for (SPSSWeekdays type : SPSSWeekdays.values()) {
            doubleToTypeMap.put(type.number, type);
        }
    }

    public boolean equalsName(double otherName) {
        return this.number == otherName;
    }

    public double getNumber() {
        return this.number;
    }

    public static SPSSWeekdays fromDouble(double number) {
        // The double is boxed and must match a key exactly, so 2.5 or 0 falls back to
        // SPSS_UNKNOWN.
        SPSSWeekdays type = doubleToTypeMap.get(number);
        if (type == null)
            return SPSSWeekdays.SPSS_UNKNOWN;
        return type;
    }

}
