/* Stand-in for the HR platform's entity service helper: query, load, save, update and delete rows of one entity in the in-memory store. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return DynamicObjectType.of(entityName).createInstance();
    }

    // Rows are returned whole; the select list is not applied.
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, filter == null ? null : filter.toArray());
    }

    public DynamicObject queryOne(Object pk) {
        return MemoryStore.find(entityName, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return MemoryStore.find(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null, 0);
    }

    /** Rows of the given ids, in the order of the ids; missing ids are skipped. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            ids.add(MemoryStore.toLong(pk));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Long pk : ids) {
            DynamicObject row = MemoryStore.find(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, 0);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.flat(entityName, selectFields, MemoryStore.query(entityName, filters, orderBy, top));
    }

    public Object[] save(DynamicObject[] rows) {
        return MemoryStore.save(entityName, rows);
    }

    public Object saveOne(DynamicObject row) {
        return save(new DynamicObject[]{row})[0];
    }

    public Object[] update(DynamicObject[] rows) {
        return save(rows);
    }

    public Object updateOne(DynamicObject row) {
        return saveOne(row);
    }

    public int deleteByFilter(QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public int count(QFilter[] filters) {
        return MemoryStore.query(entityName, filters, null, 0).size();
    }
}
