/* Stand-in for the base service's date helpers: day arithmetic, day/instant range tests and formatting. */
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public final class WTCDateUtils {
    private WTCDateUtils() {
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /** Same as addDays. */
    public static Date getCustomDate(Date date, int days) {
        return addDays(date, days);
    }

    /** The date at 00:00:00.000 of its day; null stays null. */
    public static Date getZeroDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** start <= date <= end by instant; a null bound is open. */
    public static boolean betweenDate(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** start <= date <= end by calendar day; a null bound is open. */
    public static boolean betweenDay(Date date, Date start, Date end) {
        return date != null && betweenDate(getZeroDate(date), getZeroDate(start), getZeroDate(end));
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
