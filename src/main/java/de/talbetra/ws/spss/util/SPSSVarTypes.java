package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Format types of SPSS variables, numbered as in the .sav file's format codes; any other number is
 * SPSS_UNKNOWN with -99.
 */
public enum SPSSVarTypes {

    SPSS_FMT_A(1),
    SPSS_FMT_AHEX(2),
    SPSS_FMT_COMMA(3),
    SPSS_FMT_DOLLAR(4),
    SPSS_FMT_F(5),
    SPSS_FMT_IB(6),
    SPSS_FMT_PIBHEX(7),
    SPSS_FMT_P(8),
    SPSS_FMT_PIB(9),
    SPSS_FMT_PK(10),
    SPSS_FMT_RB(11),
    SPSS_FMT_RBHEX(12),
    SPSS_FMT_Z(15),
    SPSS_FMT_N(16),
    SPSS_FMT_E(17),
    SPSS_FMT_DATE(20),
    SPSS_FMT_TIME(21),
    SPSS_FMT_DATE_TIME(22),
    SPSS_FMT_ADATE(23),
    SPSS_FMT_JDATE(24),
    SPSS_FMT_DTIME(25),
    SPSS_FMT_WKDAY(26),
    SPSS_FMT_MONTH(27),
    SPSS_FMT_MOYR(28),
    SPSS_FMT_QYR(29),
    SPSS_FMT_WKYR(30),
    SPSS_FMT_PCT(31),
    SPSS_FMT_DOT(32),
    SPSS_FMT_CCA(33),
    SPSS_FMT_CCB(34),
    SPSS_FMT_CCC(35),
    SPSS_FMT_CCD(36),
    SPSS_FMT_CCE(37),
    SPSS_FMT_EDATE(38),
    SPSS_FMT_SDATE(39),

    SPSS_UNKNOWN(-99);

    private final int number;

    private static final Map<Integer, SPSSVarTypes> intToTypeMap = new HashMap<Integer, SPSSVarTypes>();

    private SPSSVarTypes(int value) {
        this.number = value;
    }

    static {
        for (SPSSVarTypes type : SPSSVarTypes.values()) {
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
    public static SPSSVarTypes fromInt(int number) {
        SPSSVarTypes type = intToTypeMap.get(number);
        if (type == null)
            return SPSSVarTypes.SPSS_UNKNOWN;
        return type;
    }

}
