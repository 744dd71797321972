package de.talbetra.ws.spss.util;

import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import de.talbetra.ws.spss.loadlib.ISPSSDLL;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util class to transform SPSS times to DB time format and back
 */
public class SPSSTimeUtil {

    // LOG
    private static Logger log = LogManager.getLogger(SPSSTimeUtil.class);

    // Time Pattern Regex
    private static final String TIME_SS_MS_REGEX = "^(([0][0-9]|[1][0-9]|[2][0-3])\\:([0-5]\\d{1})\\:([0-5]\\d{1})\\.\\d{2})$";
    /**
     * All three patterns accept hours 00 to 23 and minutes and seconds 00 to 59; the
     * fractional form needs exactly two digits.
     */
    private static final String TIME_SS_REGEX = "^(([0][0-9]|[1][0-9]|[2][0-3])\\:([0-5]\\d{1})\\:([0-5]\\d{1}))$";
    private static final String TIME_REGEX = "^(([0][0-9]|[1][0-9]|[2][0-3])\\:([0-5]\\d{1}))$";

    // Time Patterns
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /**
     * SS prints hundredths, and printing truncates, so 345 ms is printed as ".34".
     */
    private static final DateTimeFormatter TIME_SS_MS = DateTimeFormatter.ofPattern("HH:mm:ss.SS");
    private static final DateTimeFormatter TIME_SS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATETIME_SS_MS = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SS");
    private static final DateTimeFormatter DATETIME_SS = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    /**
     * Transforms SPSS time to DB time
     * 
     * @param spssTime
     *            SPSS Time double value
     * @param varType
     *            SPSS variable type
     * @param sdll
     *            SPSS Library for call native library functions
     * @return Time as DB formatted string
     */
    public static String fromSPSSDateToDBString(final double spssTime, final SPSSVarTypes varType, final ISPSSDLL sdll) {
        // Negative values and null arguments give null; varType values not listed below also give
        // null.
        if (spssTime >= 0 && varType != null && sdll != null) {

            IntByReference day = new IntByReference();
            IntByReference month = new IntByReference();
            IntByReference year = new IntByReference();

            LongByReference tDay = new LongByReference();
            IntByReference hour = new IntByReference();
            IntByReference minute = new IntByReference();
            DoubleByReference second = new DoubleByReference();

            String result = null;
            if (varType.equals(SPSSVarTypes.SPSS_FMT_DATE) || varType.equals(SPSSVarTypes.SPSS_FMT_ADATE) || varType.equals(SPSSVarTypes.SPSS_FMT_JDATE)
                    || varType.equals(SPSSVarTypes.SPSS_FMT_EDATE) || varType.equals(SPSSVarTypes.SPSS_FMT_SDATE)) {

                // 10 chars (02/28/2018)
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                result = LocalDate.of(year.getValue(), month.getValue(), day.getValue()).format(DATE).trim();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_QYR)) {

                // quarter and year (1 Q 2018)
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                LocalDate date = LocalDate.of(year.getValue(), month.getValue(), day.getValue());
                // Quarter comes from the raw month, so the date built above only validates the
                // month range.
                int quarter = calcQuarterOfTheYear(month);

                result = quarter + " Q " + date.getYear();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_MOYR)) {

                // 8 chars (SEP 2018)
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                LocalDate date = LocalDate.of(year.getValue(), month.getValue(), day.getValue());
                // The date on the previous line rejects months outside 1 to 12, so the lookup
                // always finds a name here.
                result = SPSSMonthsShort.fromDouble(month.getValue()) + " " + date.getYear();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_WKYR)) {

                // week and year (39 WK 2018)
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                LocalDate date = LocalDate.of(year.getValue(), month.getValue(), day.getValue());
                // Week numbers follow US rules: weeks start on Sunday. The printed year is the
                // week-based year the week belongs to, so 12/28/1999 gives 1 WK 2000.
                WeekFields weekFields = WeekFields.of(Locale.US);
                int weekNumber = date.get(weekFields.weekOfWeekBasedYear());

                result = weekNumber + " WK " + date.get(weekFields.weekBasedYear());
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_DATE_TIME)) {

                // 16-22 chars (02/28/2018 00:00:00.00)
                sdll.spssConvertSPSSTime(tDay, hour, minute, second, spssTime);
                // The same value is read twice: the time call gives hour, minute and second, and
                // the date call gives the calendar day. tDay is not used.
                sdll.spssConvertSPSSDate(day, month, year, spssTime);

                int sec = (int) second.getValue();
                // Splits seconds into whole seconds and rounded millis. 12.345 gives sec 12 and
                // millis 345. 59.9996 gives millis 1000, and plus() carries it into the next
                // minute.
                int millis = (int) Math.round((second.getValue() - sec) * 1000);

                LocalDateTime time = LocalDateTime.of(year.getValue(), month.getValue(), day.getValue(), hour.getValue(), minute.getValue(), sec);

                DateTimeFormatter formatter = DATETIME_SS_MS;
                // The shortest form that loses nothing is chosen: no seconds gives HH:mm, whole
                // seconds give HH:mm:ss, and anything else keeps two fraction digits.
                if (sec == 0 && millis == 0) {
                    formatter = DATETIME;
                } else if (sec != 0 && millis == 0) {
                    formatter = DATETIME_SS;
                }

                result = time.plus(millis, ChronoField.MILLI_OF_SECOND.getBaseUnit()).format(formatter).trim();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_TIME)) {

                // 5-11 chars (00:00:00.00)
                sdll.spssConvertSPSSTime(tDay, hour, minute, second, spssTime);
                int sec = (int) second.getValue();
                int millis = (int) Math.round((second.getValue() - sec) * 1000);

                LocalTime time = LocalTime.of(hour.getValue(), minute.getValue(), sec);

                DateTimeFormatter formatter = TIME_SS_MS;
                if (sec == 0 && millis == 0) {
                    formatter = TIME;
                } else if (sec != 0 && millis == 0) {
                    formatter = TIME_SS;
                }

                result = time.plus(millis, ChronoField.MILLI_OF_SECOND.getBaseUnit()).format(formatter).trim();

            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_DTIME)) {

                // days and time (0 00:00:00.00)
                sdll.spssConvertSPSSTime(tDay, hour, minute, second, spssTime);
                int sec = (int) second.getValue();
                int millis = (int) Math.round((second.getValue() - sec) * 1000);
                LocalTime time = LocalTime.of(hour.getValue(), minute.getValue(), sec);

                DateTimeFormatter formatter = TIME_SS_MS;
                if (sec == 0 && millis == 0) {
                    formatter = TIME;
                } else if (sec != 0 && millis == 0) {
                    formatter = TIME_SS;
                }

                // The day count from tDay is placed before the time of day, as in "3 12:30".
                result = tDay.getValue() + " " + time.plus(millis, ChronoField.MILLI_OF_SECOND.getBaseUnit()).format(formatter).trim();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_WKDAY)) {

                // weekday name (WEDNESDAY)
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                LocalDate date = LocalDate.of(year.getValue(), month.getValue(), day.getValue());

                // Java's DayOfWeek names match the constant names, so valueOf succeeds for all
                // seven days.
                result = SPSSWeekdays.valueOf(date.getDayOfWeek().name()).name();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_MONTH)) {

                // month name
                sdll.spssConvertSPSSDate(day, month, year, spssTime);
                LocalDate date = LocalDate.of(year.getValue(), month.getValue(), day.getValue());
                result = SPSSMonths.fromDouble(date.getMonthValue()).name();
            }

            return result;
        }
        // Reached only when the guard above fails.
        return null;
    }

    /**
     * Transforms DB time string to SPPS time as double
     * 
     * @param spssTime
     *            time as DB formatted string
     * @param varType
     *            SPSS variable type
     * @param sdll
     *            SPSS Library for call native library functions
     * 
     * @return SPSS time as double, or null if the conversion failed
     */
    public static Double fromDBStringtoSPSSDateDouble(final String spssTime, final SPSSVarTypes varType, final ISPSSDLL sdll) {

        // dpointer receives the date part and tpointer the time part.
        DoubleByReference dpointer = new DoubleByReference();
        DoubleByReference tpointer = new DoubleByReference();

        // Starts as OK, so a null or empty string returns null without a warning. A non-empty
        // string needs a non-null varType.
        SPSSErrors err = SPSSErrors.SPSS_OK;
        Double ret = null;

        if (spssTime != null && !spssTime.isEmpty()) {
            if (varType.equals(SPSSVarTypes.SPSS_FMT_DATE) || varType.equals(SPSSVarTypes.SPSS_FMT_ADATE) || varType.equals(SPSSVarTypes.SPSS_FMT_JDATE)
                    || varType.equals(SPSSVarTypes.SPSS_FMT_EDATE) || varType.equals(SPSSVarTypes.SPSS_FMT_SDATE)) {

                // 10 chars (02/28/2018)
                LocalDate localDate = LocalDate.parse(spssTime, DATE);
                err = SPSSErrors.fromInt(sdll.spssConvertDate(localDate.getDayOfMonth(), localDate.getMonth().getValue(), localDate.getYear(), dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_QYR)) {

                // quarter and year (1 Q 2018)
                String date[] = spssTime.split(" ");
                int month = 0;
                // Each quarter maps to its first month: 3 gives July. Any other number leaves
                // month 0, and the library's error code decides the result.
                switch (Integer.parseInt(date[0])) {
                case 1:
                    month = 1;
                    break;
                case 2:
                    month = 4;
                    break;
                case 3:
                    month = 7;
                    break;
                case 4:
                    month = 10;
                    break;
                default:
                    break;
                }
                // date[1] is the literal "Q" and is skipped.
                err = SPSSErrors.fromInt(sdll.spssConvertDate(1, month, Integer.parseInt(date[2]), dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_MOYR)) {

                // 8 chars (SEP 2018)
                String date[] = spssTime.split(" ");
                // Needs the upper-case abbreviation, as in "SEP"; unknown names throw
                // IllegalArgumentException.
                err = SPSSErrors.fromInt(sdll.spssConvertDate(1, (int) SPSSMonthsShort.valueOf(date[0]).getNumber(), Integer.parseInt(date[1]), dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_WKYR)) {

                // week and year (39 WK 2018), example for week 39 in 2018
                String date[] = spssTime.split(" ");

                // Reorders "39 WK 2018" into "2018 39". YYYY and w follow the same US week rules
                // as fromSPSSDateToDBString, and the missing weekday defaults to ISO day 2, Tuesday.
                LocalDate localDate = LocalDate.parse(date[2] + " " + date[0],
                        new DateTimeFormatterBuilder().appendPattern("YYYY w").parseDefaulting(WeekFields.ISO.dayOfWeek(), 2).toFormatter(Locale.US));

                err = SPSSErrors.fromInt(sdll.spssConvertDate(localDate.getDayOfMonth(), localDate.getMonth().getValue(), localDate.getYear(), dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_DATE_TIME)) {

                // 16-22 chars (02/28/2018 00:00:00.00)
                DateTimeFormatter format = getDateTimeFormat(spssTime);
                if (format != null) {
                    LocalDateTime localDateTime = LocalDateTime.parse(spssTime, format);
                    // Date and time are converted separately with day 0 for the time, and the two
                    // results are added only if both calls succeed.
                    err = SPSSErrors.fromInt(
                            sdll.spssConvertDate(localDateTime.getDayOfMonth(), localDateTime.getMonth().getValue(), localDateTime.getYear(), dpointer));
                    if (err.equals(SPSSErrors.SPSS_OK)) {
                        // Nanos become fractional seconds: 250,000,000 ns / 1e9 = 0.25.
                        err = SPSSErrors.fromInt(sdll.spssConvertTime(0L, localDateTime.getHour(), localDateTime.getMinute(),
                                localDateTime.getSecond() + (localDateTime.getNano() / 1000000000.), tpointer));
                    }
                    if (err.equals(SPSSErrors.SPSS_OK))
                        ret = dpointer.getValue() + tpointer.getValue();

                } else {
                    // No accepted time pattern: the value is logged below and null is returned.
                    err = SPSSErrors.SPSS_INVALID_DATE;
                }
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_TIME)) {

                // 5-11 chars (00:00:00.00)
                LocalTime localTime = parseTime(spssTime);
                // The string must match one of the three time patterns, else null is returned.
                err = localTime == null ? SPSSErrors.SPSS_INVALID_TIME
                        : SPSSErrors.fromInt(sdll.spssConvertTime(0L, localTime.getHour(), localTime.getMinute(), localTime.getSecond() + (localTime.getNano() / 1000000000.), tpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = tpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_DTIME)) {

                // days and time (0 00:00:00.00)
                String date[] = spssTime.trim().split(" ");
                // "3 12:30:00" gives day 3 and time 12:30:00; exactly one space must separate the
                // two parts.
                LocalTime localTime = parseTime(date[1]);
                err = localTime == null ? SPSSErrors.SPSS_INVALID_TIME
                        : SPSSErrors.fromInt(sdll.spssConvertTime(Integer.parseInt(date[0].trim()), localTime.getHour(), localTime.getMinute(),
                        localTime.getSecond() + (localTime.getNano() / 1000000000.), tpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = tpointer.getValue();
            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_WKDAY)) {

                // weekday name (WEDNESDAY); 4th of January 1970 was a Sunday
                err = SPSSErrors.fromInt(sdll.spssConvertDate((int) SPSSWeekdays.valueOf(spssTime).getNumber() + 3, 1, 1970, dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();

            } else if (varType.equals(SPSSVarTypes.SPSS_FMT_MONTH)) {

                // month name
                err = SPSSErrors.fromInt(sdll.spssConvertDate(1, (int) SPSSMonths.valueOf(spssTime).getNumber(), 1970, dpointer));
                if (err.equals(SPSSErrors.SPSS_OK))
                    ret = dpointer.getValue();
            }

        }
        // Logs only failed native calls or a failed format or time pattern selection; parse
        // exceptions leave before this point.
        if (!err.equals(SPSSErrors.SPSS_OK)) {
            log.warn("ERROR Parsing Time String Format:[" + varType + "] TimeString[" + spssTime + "]");
        }
        return ret;
    }

    /**
     * Parse LocalTime with the first of a cascade of time patterns that matches
     * 
     * @param time
     *            time string
     * @return LocalTime parsed from time string, or null if no pattern matches
     */
    private static LocalTime parseTime(String time) {

        LocalTime localTime = null;

        // Most specific pattern first; all are anchored, so at most one can match.
        if (Pattern.compile(TIME_SS_MS_REGEX).matcher(time).find()) {
            localTime = LocalTime.parse(time, TIME_SS_MS);
        } else if (Pattern.compile(TIME_SS_REGEX).matcher(time).find()) {
            localTime = LocalTime.parse(time, TIME_SS);
        } else if (Pattern.compile(TIME_REGEX).matcher(time).find()) {
            localTime = LocalTime.parse(time, TIME);
        }

        return localTime;
    }

    /**
     * Selects the date time formatter whose time pattern matches the time part of the string
     * 
     * @param dateTime
     *            date time string
     * @return DateTimeFormatter for LocalDateTime, or null if none matches
     */
    private static DateTimeFormatter getDateTimeFormat(String dateTime) {
        String[] dateTimeArr = dateTime.trim().split(" ");
        DateTimeFormatter dateTimeFormat = null;
        // The input needs exactly one space between date and time. Only the time token is checked
        // here, and the date part fails later in parse. "02/28/2018 13:05" selects DATETIME.
        if (dateTimeArr.length == 2) {
            if (Pattern.compile(TIME_SS_MS_REGEX).matcher(dateTimeArr[1]).find()) {
                dateTimeFormat = DATETIME_SS_MS;
            } else if (Pattern.compile(TIME_SS_REGEX).matcher(dateTimeArr[1]).find()) {
                dateTimeFormat = DATETIME_SS;
            } else if (Pattern.compile(TIME_REGEX).matcher(dateTimeArr[1]).find()) {
                dateTimeFormat = DATETIME;
            }
        }
        return dateTimeFormat;
    }

    /**
     * Calculate the quarter of the year based on the month value
     * 
     * @param month
     *            value from spss date
     * @return quarter value of year
     */
    private static int calcQuarterOfTheYear(IntByReference month) {
        // Rounds month/3 up: 5 gives 2, 6 gives 2, 12 gives 4.
        return month.getValue() % 3 == 0 ? month.getValue() / 3 : (month.getValue() / 3) + 1;
    }
}
