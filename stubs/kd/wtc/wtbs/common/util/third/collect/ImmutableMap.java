/* Stand-in for the bundled collection library's immutable map factory: hands on to Guava. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Map;

public final class ImmutableMap {
    private ImmutableMap() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return com.google.common.collect.ImmutableMap.of(k1, v1, k2, v2, k3, v3);
    }
}
