/* Stand-in for the HR platform's immutable map builder. */
package kd.hr.hbp.common.util.guava;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableMapUtil {
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return Collections.unmodifiableMap(map);
    }
}
