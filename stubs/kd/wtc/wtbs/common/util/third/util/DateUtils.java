/* Stand-in for the bundled date library's helpers: hands on to Apache Commons Lang. */
package kd.wtc.wtbs.common.util.third.util;

import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    public static Date addDays(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    public static boolean isSameDay(Date a, Date b) {
        return org.apache.commons.lang3.time.DateUtils.isSameDay(a, b);
    }

    public static Date plusSecondsWithDate(Date date, long seconds) {
        return org.apache.commons.lang3.time.DateUtils.addSeconds(date, (int) seconds);
    }
}
