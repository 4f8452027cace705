/* Stand-in for the bundled string library's helpers. */
package kd.wtc.wtbs.common.util.third.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsAny(CharSequence cs, CharSequence... candidates) {
        for (CharSequence candidate : candidates) {
            if (equals(cs, candidate)) {
                return true;
            }
        }
        return false;
    }
}
