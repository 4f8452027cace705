/* Stand-in for the base service's history-version helper: versions of history-model rows by boid, and the version in force on a date. */
package kd.wtc.wtbs.business.history.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * History model: the bo row has id == boid (or boid 0) and iscurrentversion true; versions are the other rows of
 * the boid, valid from bsed to bsled (null = open). An object without version rows uses its bo row as its version.
 */
public class WTCHisServiceHelper {

    public static Map<Long, List<DynamicObject>> queryHisVersionDyMap(String entity, Collection<Long> boIds, Date startDate, Date endDate) {
        return queryHisVersionDyMap(entity, boIds, startDate, endDate, null);
    }

    /** Versions per boid that overlap startDate..endDate (null = open), ordered by bsed; filter narrows the rows. */
    public static Map<Long, List<DynamicObject>> queryHisVersionDyMap(String entity, Collection<Long> boIds, Date startDate,
                                                                    Date endDate, QFilter filter) {
        Map<Long, List<DynamicObject>> versionMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : queryRowsByBoId(entity, boIds, filter).entrySet()) {
            List<DynamicObject> versions = new ArrayList<>();
            for (DynamicObject dy : entry.getValue()) {
                if (!isBoRow(dy)) {
                    versions.add(dy);
                }
            }
            if (versions.isEmpty()) {
                versions.addAll(entry.getValue());
            }
            versions.removeIf(dy -> !overlaps(dy, startDate, endDate));
            versions.sort(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder())));
            if (!versions.isEmpty()) {
                versionMap.put(entry.getKey(), versions);
            }
        }
        return versionMap;
    }

    /** The version of boId valid on date, or null. */
    public static DynamicObject getCurrVersionDy(Map<Long, List<DynamicObject>> versionDyMap, long boId, Date date) {
        List<DynamicObject> versions = versionDyMap == null ? null : versionDyMap.get(boId);
        if (versions == null) {
            return null;
        }
        for (DynamicObject dy : versions) {
            if (overlaps(dy, date, date)) {
                return dy;
            }
        }
        return null;
    }

    /** The bo rows (current data) of the given boids, by boid. */
    public static Map<Long, DynamicObject> queryBoDyMap(String entity, Collection<Long> boIds, QFilter filter) {
        Map<Long, DynamicObject> boMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : queryRowsByBoId(entity, boIds, filter).entrySet()) {
            for (DynamicObject dy : entry.getValue()) {
                if (isBoRow(dy)) {
                    boMap.put(entry.getKey(), dy);
                }
            }
        }
        return boMap;
    }

    /** boid of a row; 0 reads as the row's own id. */
    public static long getBoId(DynamicObject dy) {
        long boId = dy.getLong("boid");
        return boId != 0 ? boId : dy.getLong("id");
    }

    public static boolean isBoRow(DynamicObject dy) {
        return getBoId(dy) == dy.getLong("id") || dy.getBoolean("iscurrentversion");
    }

    /** Whether the row's bsed..bsled overlaps start..end (nulls are open). */
    public static boolean overlaps(DynamicObject dy, Date start, Date end) {
        Date bsed = dy.getDate("bsed");
        Date bsled = dy.getDate("bsled");
        return (bsed == null || end == null || !bsed.after(end)) && (bsled == null || start == null || !bsled.before(start));
    }

    private static Map<Long, List<DynamicObject>> queryRowsByBoId(String entity, Collection<Long> boIds, QFilter filter) {
        Map<Long, List<DynamicObject>> rowMap = new HashMap<>(16);
        if (boIds == null || boIds.isEmpty()) {
            return rowMap;
        }
        List<Long> ids = new ArrayList<>(boIds);
        QFilter boFilter = new QFilter("boid", "in", ids).or(new QFilter("id", "in", ids));
        QFilter[] filters = filter == null ? new QFilter[]{boFilter} : new QFilter[]{boFilter, filter};
        for (DynamicObject dy : new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters)) {
            rowMap.computeIfAbsent(getBoId(dy), k -> new ArrayList<>()).add(dy);
        }
        return rowMap;
    }
}
