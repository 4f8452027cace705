/*
 * Date-to-text helpers of the roster module: a fixed day form used as map keys, and the form
 * shown to users in messages.
 */
package kd.wtc.wts.business.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WTSDateUtils {

    private static final String DEFAULT_FMT = "yyyy-MM-dd";

    /** Day key "yyyy-MM-dd"; null gives null. */
    public static String defaultDate2Str(Date date) {
        return date == null ? null : new SimpleDateFormat(DEFAULT_FMT).format(date);
    }

    /** Reverses defaultDate2Str (midnight of that day); null or bad text gives null. */
    public static Date defaultStr2Date(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DEFAULT_FMT).parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date as users see it in messages; null gives "". */
    public static String userDate2Str(Date date) {
        return date == null ? "" : new SimpleDateFormat(DEFAULT_FMT).format(date);
    }
}
