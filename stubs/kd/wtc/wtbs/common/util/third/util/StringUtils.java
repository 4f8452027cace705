/* Stand-in for the bundled string library's helpers: hands on to Apache Commons Lang. */
package kd.wtc.wtbs.common.util.third.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsAny(CharSequence cs, CharSequence... candidates) {
        return org.apache.commons.lang3.StringUtils.equalsAny(cs, candidates);
    }
}
