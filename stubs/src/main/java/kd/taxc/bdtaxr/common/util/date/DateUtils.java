// Stand-in for the host's tax base library: date helpers; dates are days at midnight.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first day of the date's month. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getDayFirst(Date date) {
        return getFirstDateOfMonth(date);
    }

    /** The last day of the date's month. */
    public static Date getLastDateOfMonth1(Date date) {
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /** The last day of the month before this one. */
    public static Date getLastMaxMonthDate() {
        Calendar calendar = day(getFirstDateOfMonth(new Date()));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /** Whether the date lies between start and end, both included; a null end leaves the range open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        return !date.before(start) && (end == null || !date.after(end));
    }

    private static Calendar day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
