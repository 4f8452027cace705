/* Stand-in for the base service's string helpers. */
package kd.wtc.wtbs.common.util;

public final class WTCStringUtils {
    private WTCStringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String joinOnComma(String[] parts) {
        return String.join(",", parts);
    }
}
