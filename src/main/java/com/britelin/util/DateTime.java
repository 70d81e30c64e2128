/*
 * Turns a millisecond time into an ISO 8601 dateTime string in UTC with no zone suffix. The time
 * is shifted onto the origin used by the calendar arithmetic; appendYearMonth writes the year and
 * month and returns the millis left in the month, appendDayAndTime adds the day and returns the
 * millis left in the day, and serializeDateTime writes hours, minutes, seconds and any fraction.
 */
package com.britelin.util;

import java.util.Date;

public class DateTime {
    private static final int MILLIS_PER_MINUTE = 60*1000;
    private static final int MILLIS_PER_HOUR = 60*MILLIS_PER_MINUTE;
    private static final int MILLIS_PER_DAY_INT = 24*MILLIS_PER_HOUR;
    private static final long MILLIS_PER_DAY = MILLIS_PER_DAY_INT;
    private static final long MILLIS_PER_YEAR = MILLIS_PER_DAY * 365 ;
    private static final long EPOCH_OFFSET_MILLIS = 62135596800000L;
    private static final long MILLIS_PER_400_YEARS = 3155695200000L;
    private static final long MILLIS_PER_YEAR_AVG = MILLIS_PER_YEAR + MILLIS_PER_DAY / 4;
    private static final long[] CUMULATIVE_DAYS_MILLIS = {
        0L, 0L, 0L, 0L, 2678400000L, 5270400000L, 7948800000L, 10540800000L, 13219200000L, 15897600000L, 18489600000L, 21168000000L, 23760000000L, 26438400000L, 29116800000L };

    /**
     * Pads to two digits: 7 becomes "07"; values of 100 or more are written in full.
     */
    protected static void appendTwoDigits(int val, StringBuffer b) {
        if (val < 10) b.append('0');
        b.append(val);
    }

    /**
     * Years of 0 or less get a leading minus and are renumbered as 1 minus the value, so 0 prints
     * "-0001" and -1 prints "-0002"; anything under 1000 is zero-padded to four digits, so 42
     * prints "0042".
     */
    protected static void appendPaddedYear(long val, StringBuffer b) {
        if (val <= 0) {
            b.append('-');
            val = -(val - 1);
        }

        if (val < 1000) {
            b.append('0');
            if (val < 100) {
                b.append('0');
                if (val < 10) {
                    b.append('0');
                }
            }
        }
        b.append(val);
    }

    /**
     * The year is counted from March so that a leap day falls at the end of it; the result is the
     * millis left within the month.
     */
    protected static long appendYearMonth(long millis, StringBuffer b) {
        millis += 26438400000L+64800000L;
        // Whole centuries since March of year 0, counted in days: 400 years hold 146097 days, and
        // only every fourth century ends with a February 29.
        long centuries = (4*((millis - 64800000L) / MILLIS_PER_DAY) + 3) / 146097;
        millis += (centuries - centuries/4)*MILLIS_PER_DAY;
        int y = (int) (millis / MILLIS_PER_YEAR_AVG);
        // Integer division truncates toward zero, so a negative remainder needs one year less to
        // act as floor division.
        if (millis < 0) y--;

        // Subtracts the whole days of y years, 365 each plus one for every fourth, leaving the
        // offset inside the year.
        millis += 6*MILLIS_PER_HOUR - (y*365 + y/4)*MILLIS_PER_DAY;

        // m is the day within the year, where 0 means the time still belongs to the previous year.
        int m = (int) (millis / MILLIS_PER_DAY);

        // Day 0 borrows a whole previous year of 365 or 366 days, moving the count back one year.
        if (m == 0) {
            boolean leap = y < 0;
            if (leap) y--;
            if (y % 4 == 0) {
                m += 366;
                millis += 366*MILLIS_PER_DAY;
            } else {
                m += 365;
                millis += 365*MILLIS_PER_DAY;
            }
            if (!leap) y--;
        }

        // Maps the day of the March-based year to a month numbered 3 to 14: days 1 through 31 give
        // 3, and day 32 gives 4.
        m = (5 * m + 456) / 153;
        millis -= CUMULATIVE_DAYS_MILLIS[m] + 86400000L;

        // Months 13 and 14 are January and February of the next calendar year.
        if (m > 12) {
            y++;
            m -= 12;
        }

        appendPaddedYear(y, b);
        b.append('-');
        appendTwoDigits(m, b);

        return millis;
    }

    /**
     * The day of the month is 1-based, so a remainder under one whole day gives "01"; the return
     * value is the millis within that day.
     */
    protected static int appendDayAndTime(long millis, StringBuffer b) {
        long restMillis = appendYearMonth(millis, b);
        int d = (int) (restMillis / MILLIS_PER_DAY) + 1;
        b.append('-');
        appendTwoDigits(d, b);
        return (int) (restMillis % MILLIS_PER_DAY);
    }

    /**
     * Serializes a time value into its XML-Schema dateTime-Counterpart (ISO 8601).
     */
    public static String serializeDateTime(long millis) {
        StringBuffer b = new StringBuffer(24);
        // The offset is added before any calendar arithmetic, and the fractional digits are drawn
        // from the remainder within the day.
        int restMillis = appendDayAndTime(millis + EPOCH_OFFSET_MILLIS, b);
        b.append('T');

        int h = restMillis / MILLIS_PER_HOUR;
        restMillis -= h*MILLIS_PER_HOUR;
        appendTwoDigits(h, b);

        b.append(':');
        int mi = restMillis / MILLIS_PER_MINUTE;
        restMillis -= mi*MILLIS_PER_MINUTE;
        appendTwoDigits(mi, b);

        b.append(':');
        int s = restMillis / 1000;
        restMillis -= s*1000;
        appendTwoDigits(s, b);

        // Fractional digits stop at the last non-zero one: 500 ms gives ".5", 120 gives ".12" and
        // 4 gives ".004".
        if (restMillis > 0) {
            b.append('.');
            b.append(restMillis/100);
            restMillis -= (restMillis/100)*100;
            if (restMillis > 0) {
                b.append(restMillis/10);
                restMillis -= (restMillis/10)*10;
                if (restMillis > 0) {
                    b.append(restMillis);
                }
            }
        }

        return b.toString();
    }

    /**
     * Serializes a Date value into its XML-Schema dateTime-Counterpart (ISO 8601).
     */
    public static String serializeDateTime(Date value) {
        return serializeDateTime(value.getTime());
    }

}
