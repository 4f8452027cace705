/* Stand-in for the base service's time-zone aware formatting; here system zone = user zone, user formats yyyy-MM-dd[ HH:mm:ss]. */
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class WTCInteDateUtil {
    static final String USER_DATE_FORMAT = "yyyy-MM-dd";
    static final String USER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private WTCInteDateUtil() {
    }

    /** A date-time stored in the system zone, shown in the user's date-time format. */
    public static String formatBySysTzAndUserFmt(Date date) {
        return date == null ? "" : new SimpleDateFormat(USER_DATE_TIME_FORMAT).format(date);
    }

    /** A date-time shown in the user's zone and date-time format. */
    public static String formatByUserTzAndFmt(Date date) {
        return formatBySysTzAndUserFmt(date);
    }

    /** A date string in {@code srcPattern} re-shown in the user's date format; unparsable strings come back unchanged. */
    public static String formatDateStrBySysTzAndUserFmt(String dateStr, String srcPattern) {
        if (dateStr == null || dateStr.isEmpty()) {
            return dateStr;
        }
        try {
            return new SimpleDateFormat(USER_DATE_FORMAT).format(new SimpleDateFormat(srcPattern).parse(dateStr));
        } catch (ParseException e) {
            return dateStr;
        }
    }
}
