/* Stand-in for the bundled collection library's map factories. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public final class Maps {
    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int size) {
        return new HashMap<>(Math.max(16, (int) (size / 0.75f) + 1));
    }
}
