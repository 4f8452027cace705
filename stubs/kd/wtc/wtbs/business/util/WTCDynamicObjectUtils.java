/* Stand-in for the base service's DynamicObject helpers: reference ids, field display names and id->number/name lookups in the store. */
package kd.wtc.wtbs.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.Tuple;

public final class WTCDynamicObjectUtils {
    private WTCDynamicObjectUtils() {
    }

    /** Id of the base data referenced by {@code field}, held as a DynamicObject or as its id; 0 when unset. */
    public static long getBaseDataId(DynamicObject dy, String field) {
        Object value = dy == null ? null : dy.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** Display name of the field from the entity metadata; the field key when none is declared. */
    public static String getPropertyLocaleName(DynamicObject dy, String field) {
        DynamicObjectType type = dy.getDataEntityType();
        if (type != null && type.getProperties().containsKey(field)) {
            IDataEntityProperty prop = type.getProperties().get(field);
            if (prop.getDisplayName() != null && prop.getDisplayName().getLocaleValue() != null) {
                return prop.getDisplayName().getLocaleValue();
            }
        }
        return field;
    }

    /** id -> name of the rows of {@code entity} with those ids. */
    public static Map<Long, String> queryIdNameMap(String entity, Collection<Long> ids) {
        Map<Long, String> map = new HashMap<>();
        for (DynamicObject dy : query(entity, ids)) {
            map.put(dy.getLong("id"), dy.getString("name"));
        }
        return map;
    }

    /** id -> (number, name) of the rows of {@code entity} with those ids. */
    public static Map<Long, Tuple<String, String>> queryIdNumberMap(String entity, Collection<Long> ids) {
        Map<Long, Tuple<String, String>> map = new HashMap<>();
        for (DynamicObject dy : query(entity, ids)) {
            map.put(dy.getLong("id"), Tuple.of(dy.getString("number"), dy.getString("name")));
        }
        return map;
    }

    private static DynamicObject[] query(String entity, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(entity).query("id,number,name", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
