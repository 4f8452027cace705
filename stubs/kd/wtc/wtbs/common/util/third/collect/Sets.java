/* Stand-in for the bundled collection library's set factories. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Arrays;
import java.util.HashSet;

public final class Sets {
    private Sets() {
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }

    public static <E> HashSet<E> newHashSet(Iterable<? extends E> elements) {
        HashSet<E> set = new HashSet<>();
        elements.forEach(set::add);
        return set;
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int size) {
        return new HashSet<>(Math.max(16, (int) (size / 0.75f) + 1));
    }
}
