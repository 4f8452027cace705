/* Stand-in for the HR platform's date-time helpers: add days or seconds, convert LocalDateTime. */
package kd.hr.hbp.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.login.utils.DateUtils;

public class HRDateTimeUtils {
    public static Date addDay(Date date, long days) {
        return DateUtils.addDays(date, (int) days);
    }

    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date localDateTime2Date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
