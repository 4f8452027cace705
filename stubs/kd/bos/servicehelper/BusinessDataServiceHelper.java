/* Stand-in for the host platform's business data service: loads rows from the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, 0);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The row with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.find(entity, pk);
    }
}
