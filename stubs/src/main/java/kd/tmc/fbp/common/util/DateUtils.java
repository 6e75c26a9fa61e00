// Replacement of the treasury base library's kd.tmc.fbp.common.util.DateUtils: date formatting, truncation and calendar arithmetic, written from this project's calls.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** Dates come back at 00:00:00.000 of their day, except getCurrentDate, stringToDate and getDataFormat(date, false). */
public class DateUtils {

    private DateUtils() {
    }

    /** The date in a SimpleDateFormat pattern; null for a null date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The text parsed with a SimpleDateFormat pattern; null for a blank text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot read date '" + text + "' as " + pattern, e);
        }
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date truncateDate(Date date) {
        return day(date).getTime();
    }

    /** The start (00:00:00.000) or, when start is false, the end (23:59:59.999) of the date's day. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar cal = day(date);
        if (!start) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MILLISECOND, -1);
        }
        return cal.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    /** The date plus 30 days per month ("按30天"). */
    public static Date getAfterMonthAccordThirtyDays(Date date, int months) {
        return add(date, Calendar.DAY_OF_MONTH, 30 * months);
    }

    /** The 1st of the month offset months after the date's month. */
    public static Date getFirstDateOfAnyMonth(Date date, int offset) {
        Calendar cal = day(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        return cal.getTime();
    }

    /** The last day of the month offset months after the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int offset) {
        Calendar cal = day(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        return getFirstDateOfAnyMonth(date, 0);
    }

    public static Date getLastDayOfMonth(Date date) {
        return getLastDateOfAnyMonth(date, 0);
    }

    public static Date getMaxMonthDate(Date date) {
        return getLastDateOfAnyMonth(date, 0);
    }

    /** 1 January of the date's year. */
    public static Date getFirstYearDate(Date date) {
        Calendar cal = day(date);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /** 31 December of the date's year. */
    public static Date getLastYearDate(Date date) {
        Calendar cal = day(date);
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return day(date).get(Calendar.YEAR);
    }

    /** The month, 1 for January. */
    public static int getMonth(Date date) {
        return day(date).get(Calendar.MONTH) + 1;
    }

    /** Calendar days from start to end (negative when end is earlier). */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(local(start), local(end));
    }

    /**
     * The term from begin to end as years, months and days, e.g. "1y2m3d", "3m", "-1d"; zero parts are left out and a
     * zero term is "0d". Empty when either date is null.
     */
    public static String getDiff_ymd(Date begin, Date end) {
        if (begin == null || end == null) {
            return "";
        }
        LocalDate from = local(begin);
        LocalDate to = local(end);
        boolean negative = to.isBefore(from);
        Period period = negative ? Period.between(to, from) : Period.between(from, to);
        StringBuilder term = new StringBuilder(negative ? "-" : "");
        if (period.getYears() != 0) {
            term.append(period.getYears()).append('y');
        }
        if (period.getMonths() != 0) {
            term.append(period.getMonths()).append('m');
        }
        if (period.getDays() != 0 || period.isZero()) {
            term.append(period.getDays()).append('d');
        }
        return term.toString();
    }

    private static Calendar day(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = day(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static LocalDate local(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
