/* Stand-in for the host platform's application metadata: apps read from stored "bos_app" rows {id, number}. */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    /** The app of that number (id is the row id as text), or null. */
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> rows = MemoryStore.query("bos_app", new QFilter("number", "=", appNumber).toArray(), "id", 1);
        return rows.isEmpty() ? null : new AppInfo(rows.get(0).getString("id"));
    }
}
