/* Stand-in for the host platform's date helpers: add days or seconds, compare calendar days (hands on to Apache Commons Lang). */
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {
    public static Date addDays(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    public static boolean isSameDay(Date d1, Date d2) {
        return d1 != null && d2 != null && org.apache.commons.lang3.time.DateUtils.isSameDay(d1, d2);
    }

    public static Date plusSecondsWithDate(Date date, long seconds) {
        return org.apache.commons.lang3.time.DateUtils.addSeconds(date, (int) seconds);
    }
}
