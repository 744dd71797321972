/*
 * Names each integer result that a library call returns and turns such a result back into its
 * constant. A map, filled once when the enum class is initialized, serves fromInt, and getNumber
 * gives the code of a constant.
 */
package de.talbetra.ws.spss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Result codes of the SPSS I/O library: 0 is success, positive numbers are errors and negative
 * numbers warnings. Where two names share a number, the lookup gives the later one; any other
 * number is SPSS_UNKNOWN with -99.
 */
public enum SPSSErrors {

    SPSS_OK(0),
    SPSS_FILE_OERROR(1),
    SPSS_FILE_WERROR(2),
    SPSS_FILE_RERROR(3),
    SPSS_FITAB_FULL(4),
    SPSS_INVALID_HANDLE(5),
    SPSS_INVALID_FILE(6),
    SPSS_NO_MEMORY(7),
    SPSS_OPEN_RDMODE(8),
    SPSS_OPEN_WRMODE(9),
    SPSS_INVALID_VARNAME(10),
    SPSS_DICT_EMPTY(11),
    SPSS_VAR_NOTFOUND(12),
    SPSS_DUP_VAR(13),
    SPSS_NUME_EXP(14),
    SPSS_STR_EXP(15),
    SPSS_SHORTSTR_EXP(16),
    SPSS_INVALID_VARTYPE(17),
    SPSS_INVALID_MISSFOR(18),
    SPSS_INVALID_COMPSW(19),
    SPSS_INVALID_PRFOR(20),
    SPSS_INVALID_WRFOR(21),
    SPSS_INVALID_DATE(22),
    SPSS_INVALID_TIME(23),
    SPSS_NO_VARIABLES(24),
    SPSS_MIXED_TYPES(25),
    /**
     * No constant has 26, so fromInt(26) falls through to SPSS_UNKNOWN; the same holds for the
     * other gaps, such as 32, 42 to 44 or 61 to 69.
     */
    SPSS_DUP_VALUE(27),
    SPSS_INVALID_CASEWGT(28),
    SPSS_INCOMPATIBLE_DICT(29),
    SPSS_DICT_COMMIT(30),
    SPSS_DICT_NOTCOMMIT(31),
    SPSS_NO_TYPE2(33),
    SPSS_NO_TYPE73(41),
    SPSS_INVALID_DATEINFO(45),
    SPSS_NO_TYPE999(46),
    SPSS_EXC_STRVALUE(47),
    SPSS_CANNOT_FREE(48),
    SPSS_BUFFER_SHORT(49),
    SPSS_INVALID_CASE(50),
    SPSS_INTERNAL_VLABS(51),
    SPSS_INCOMPAT_APPEND(52),
    SPSS_INTERNAL_D_A(53),
    SPSS_FILE_BADTEMP(54),
    SPSS_DEW_NOFIRST(55),
    SPSS_INVALID_MEASURELEVEL(56),
    SPSS_INVALID_7SUBTYPE(57),
    SPSS_INVALID_VARHANDLE(58),
    SPSS_INVALID_ENCODING(59),
    SPSS_FILES_OPEN(60),
    SPSS_INVALID_MRSETDEF(70),
    SPSS_INVALID_MRSETNAME(71),
    SPSS_DUP_MRSETNAME(72),
    SPSS_BAD_EXTENSION(73),
    SPSS_INVALID_EXTENDEDSTRING(74),
    SPSS_INVALID_ATTRNAME(75),
    SPSS_INVALID_ATTRDEF(76),
    SPSS_INVALID_MRSETINDEX(77),
    SPSS_INVALID_VARSETDEF(78),
    SPSS_INVALID_ROLE(79),
    SPSS_INVALID_PASSWORD(80),
    SPSS_EMPTY_PASSWORD(81),
    SPSS_EXC_LEN64(-1),
    /**
     * SPSS_EXC_LEN120 and SPSS_EXC_VARLABEL both hold -2, so fromInt(-2) returns
     * SPSS_EXC_VARLABEL; likewise fromInt(-4) returns SPSS_EXC_VALLABEL, while getNumber still
     * gives -2 or -4 for every one of these names.
     */
    SPSS_EXC_LEN120(-2),
    SPSS_EXC_VARLABEL(-2),
    SPSS_EXC_LEN60(-4),
    SPSS_EXC_VALLABEL(-4),
    SPSS_FILE_END(-5),
    SPSS_NO_VARSETS(-6),
    SPSS_EMPTY_VARSETS(-7),
    SPSS_NO_LABELS(-8),
    SPSS_NO_LABEL(-9),
    SPSS_NO_CASEWGT(-10),
    SPSS_NO_DATEINFO(-11),
    SPSS_NO_MULTRESP(-12),
    SPSS_EMPTY_MULTRESP(-13),
    SPSS_NO_DEW(-14),
    SPSS_EMPTY_DEW(-15),

    /**
     * -99 is in the map as well, so fromInt(-99) returns this constant through the lookup itself,
     * not through the null fallback.
     */
    SPSS_UNKNOWN(-99);

    private final int number;

    /**
     * The map is filled in the static block and not in the constructor, because Java forbids an
     * enum constructor from reading a non-constant static field.
     */
    private static final Map<Integer, SPSSErrors> intToTypeMap = new HashMap<Integer, SPSSErrors>();

    private SPSSErrors(int value) {
        this.number = value;
    }

    static {
        // values() yields the constants in declaration order, so for a shared number the later put
        // replaces the earlier entry.
        for (SPSSErrors type : SPSSErrors.values()) {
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
    public static SPSSErrors fromInt(int number) {
        SPSSErrors type = intToTypeMap.get(number);
        if (type == null)
            return SPSSErrors.SPSS_UNKNOWN;
        return type;
    }

}
