/* Stand-in for the base service's collection helpers: null-safe emptiness tests. */
package kd.wtc.wtbs.common.util;

import java.util.Collection;
import java.util.Map;

public final class WTCCollections {
    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
