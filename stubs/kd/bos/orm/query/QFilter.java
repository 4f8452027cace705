/* Stand-in for the host platform's query filter: a condition the in-memory store evaluates on rows. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This condition, then the and/or-joined filters left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] j : joined) {
            boolean other = ((QFilter) j[1]).test(row);
            result = (Boolean) j[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        // A numeric "property" is a literal, as in 1 = 1.
        List<Object> vals = property.matches("\\d+") ? Collections.singletonList(Long.valueOf(property))
                : MemoryStore.values(row, property);
        for (Object v : vals) {
            if (holds(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "=":
                return MemoryStore.compare(v, value) == 0;
            case "!=":
            case "<>":
                return MemoryStore.compare(v, value) != 0;
            case ">":
                return v != null && MemoryStore.compare(v, value) > 0;
            case ">=":
                return v != null && MemoryStore.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && MemoryStore.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && MemoryStore.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && v.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object e : MemoryStore.elements(value)) {
            if (MemoryStore.compare(v, e) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (joined.isEmpty() ? "" : " +" + joined.size());
    }
}
