/* Stand-in for the bundled collection library's list factories: hands on to Guava. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.LinkedList;

public final class Lists {
    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return com.google.common.collect.Lists.newArrayList();
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int capacity) {
        return com.google.common.collect.Lists.newArrayListWithCapacity(capacity);
    }

    public static <E> ArrayList<E> newArrayListWithExpectedSize(int size) {
        return com.google.common.collect.Lists.newArrayListWithExpectedSize(size);
    }

    public static <E> LinkedList<E> newLinkedList() {
        return com.google.common.collect.Lists.newLinkedList();
    }
}
