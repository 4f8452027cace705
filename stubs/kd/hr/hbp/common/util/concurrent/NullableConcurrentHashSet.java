/* Stand-in for the HR platform's concurrent set that also holds null. */
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NullableConcurrentHashSet<E> extends AbstractSet<E> {
    private static final Object NULL = new Object();
    private final Set<Object> set = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(E e) {
        return set.add(e == null ? NULL : e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o == null ? NULL : o);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o == null ? NULL : o);
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<Object> it = set.iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            @SuppressWarnings("unchecked")
            public E next() {
                Object o = it.next();
                return o == NULL ? null : (E) o;
            }

            public void remove() {
                it.remove();
            }
        };
    }
}
