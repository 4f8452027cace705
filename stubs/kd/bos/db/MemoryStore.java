/* Stand-in for the host platform's database: an in-memory entity store keyed by entity number; rows are DynamicObjects. */
package kd.bos.db;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000L);

    private MemoryStore() {
    }

    /** Empties every entity. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores copies; id 0 gets a new id (set on the caller's row and entry rows too). */
    public static synchronized Object[] save(String entity, DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            assignIds(rows[i]);
            ids[i] = rows[i].getPkValue();
            table(entity).put(toLong(ids[i]), copy(rows[i]));
        }
        return ids;
    }

    private static void assignIds(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0) {
            row.set("id", SEQ.incrementAndGet());
        } else {
            SEQ.accumulateAndGet(id, Math::max);
        }
        for (Object v : row.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::assignIds);
            }
        }
    }

    /** Copies of the rows passing every filter, ordered ("f1 desc, f2"), at most top rows when top > 0. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters)) {
                hits.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] fd = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(value(a, fd[0], false), value(b, fd[0], false));
                c = fd.length > 1 && "desc".equalsIgnoreCase(fd[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            hits.sort(order);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(copy(row));
        }
        return out;
    }

    /** As the host joins entry rows: the filters hold together on one row of each entry collection. */
    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).size() > 1) {
                DynamicObjectCollection entries = (DynamicObjectCollection) e.getValue();
                for (DynamicObject entry : entries) {
                    DynamicObject joined = new DynamicObject(row.getDataEntityType());
                    joined.getValueMap().putAll(row.getValueMap());
                    DynamicObjectCollection one = new DynamicObjectCollection(entries.getDynamicObjectType(), null);
                    one.add(entry);
                    joined.getValueMap().put(e.getKey(), one);
                    if (matches(joined, filters)) {
                        return true;
                    }
                }
                return false;
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copy of the row with that id, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        DynamicObject row = table == null ? null : table.get(toLong(pk));
        return row == null ? null : copy(row);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (matches(it.next(), filters)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** Flat rows named by the select list ("a.b", "a.b as c", "*"); a column through an entry gives one row per entry. */
    public static DynamicObjectCollection flat(String entity, String select, List<DynamicObject> rows) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : rows) {
            List<String[]> cols = new ArrayList<>();
            if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
                row.getValueMap().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection)) {
                        cols.add(new String[]{k, k});
                    }
                });
            } else {
                for (String col : select.split(",")) {
                    String[] pa = col.trim().split("(?i)\\s+as\\s+");
                    cols.add(new String[]{pa[0].trim(), pa[pa.length - 1].trim()});
                }
            }
            String entry = null;
            for (String[] col : cols) {
                int dot = col[0].indexOf('.');
                if (dot > 0 && row.get(col[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = col[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> subs = entry == null ? null : (DynamicObjectCollection) row.get(entry);
            if (subs == null || subs.isEmpty()) {
                subs = Collections.singletonList(null);
            }
            for (DynamicObject sub : subs) {
                DynamicObject flat = out.addNew();
                for (String[] col : cols) {
                    Object v = sub != null && col[0].startsWith(entry + ".")
                            ? value(sub, col[0].substring(entry.length() + 1), false) : value(row, col[0], false);
                    flat.set(col[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
        }
        return out;
    }

    /** Single value of a dotted path (null when it yields none or several); resolveLast turns a final id reference into its row. */
    public static Object value(DynamicObject row, String path, boolean resolveLast) {
        List<Object> out = new ArrayList<>(1);
        walk(row, null, path.split("\\."), 0, resolveLast, out);
        return out.size() == 1 ? out.get(0) : null;
    }

    /** Every value of a dotted path; a path through an entry collection yields one value per entry row. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>(1);
        walk(row, null, path.split("\\."), 0, false, out);
        return out;
    }

    private static void walk(Object cur, String ref, String[] segs, int i, boolean resolveLast, List<Object> out) {
        if (cur instanceof DynamicObjectCollection && i < segs.length) {
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                walk(r, null, segs, i, resolveLast, out);
            }
            return;
        }
        if (cur != null && !(cur instanceof DynamicObject) && ref != null && (i < segs.length || resolveLast)
                && !(i == segs.length - 1 && "id".equals(segs[i]))) {
            cur = find(ref, cur);
        }
        if (i == segs.length || cur == null) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(i == segs.length - 1 && "id".equals(segs[i]) ? cur : null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        Object v = d.getValueMap().get(segs[i]);
        if (v == null && i > 0 && !d.getValueMap().containsKey(segs[i])) {
            DynamicObject stored = find(d.getDataEntityType().getName(), d.getPkValue());
            v = stored == null ? null : stored.getValueMap().get(segs[i]);
        }
        IDataEntityProperty p = d.getDataEntityType().getProperties().get(segs[i]);
        walk(v, p instanceof FieldProp ? ((FieldProp) p).getRef() : null, segs, i + 1, resolveLast, out);
    }

    /** Deep copy: entry collections and held rows are copied, entry rows re-linked to the copy. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        copyInto(src, dst);
        return dst;
    }

    public static void copyInto(DynamicObject src, DynamicObject dst) {
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                DynamicObjectCollection n = new DynamicObjectCollection(c.getDynamicObjectType(), dst);
                c.forEach(r -> n.add(copy(r)));
                v = n;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.getValueMap().put(e.getKey(), v);
        }
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    /** Numbers by value, dates by time, rows by id, else by text; null is smallest. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    /** The elements of a Collection or array, or the value itself. */
    public static List<Object> elements(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }
}
