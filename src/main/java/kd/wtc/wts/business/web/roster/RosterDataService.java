/*
 * Loads rows through HRBaseServiceHelper, AttFileQueryServiceImpl and WTCHisServiceHelper and
 * reshapes them into maps keyed by file boid, admin org or shift boid. Days are reduced to 00:00
 * so callers such as RosterContext can look a date up with WTCDateUtils.getZeroDate. dateFilters
 * builds the date part of the roster, org-roster and schedule-day queries and returns a list
 * callers extend. Shift rows become ShiftHisModel or ShiftInfoVo objects, and getShiftVersionInfo
 * picks one of those per date. beforeSaveRosterData depends on an active RosterContext, so
 * RosterContext.init must run before it.
 */
package kd.wtc.wts.business.web.roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftHisModel;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * Reads stored roster data: person and admin-org rosters, shifts with their versions, and the employees of
 * attendance files.
 */
public class RosterDataService {
    public static final String ROSTER_ENTITY = "wts_roster";
    public static final String ORG_ROSTER_ENTITY = "wts_orgroster";
    public static final String SHIFT_ENTITY = "wtbd_shift";
    /**
     * Shared instance; the class holds only constants, with no mutable fields.
     */
    private static final RosterDataService INSTANCE = new RosterDataService();

    public static RosterDataService getInstance() {
        return INSTANCE;
    }

    /** File boid -> employee id, from the files' current rows. */
    public Map<Long, Long> queryEmployeeIds(Collection<Long> attFileBoIds) {
        Map<Long, Long> employeeIdMap = new HashMap<>(16);
        // A file with no current row is left out of the result.
        queryAttFileBoDyMap(attFileBoIds).forEach((boId, dy) -> employeeIdMap.put(boId, WTCDynamicObjectUtils.getBaseDataId(dy, "employee")));
        return employeeIdMap;
    }

    /** Current rows of the files by boid. */
    Map<Long, DynamicObject> queryAttFileBoDyMap(Collection<Long> attFileBoIds) {
        Map<Long, DynamicObject> attFileDyMap = new HashMap<>(16);
        // Null or empty ids return an empty map before any query runs. A RosterContext opened
        // without files therefore gets an empty file map.
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return attFileDyMap;
        }
        AttFileQueryParam param = new AttFileQueryParam();
        param.setSetBoIds(new HashSet<>(attFileBoIds));
        // Current rows only. If two rows share a boid, the one loaded last wins at the put below.
        param.setBeCurrent(true);
        for (DynamicObject dy : AttFileQueryServiceImpl.getInstance().queryAttFiles(param)) {
            attFileDyMap.put(dy.getLong("boid"), dy);
        }
        return attFileDyMap;
    }

    /**
     * Stored rosters per file boid and day (00:00) from startDate to endDate (null = open): slot 0 holds the roster of
     * rostertype "0", slot 1 the other type. A roster whose boid is unset reads its id as boid.
     */
    public Map<Long, Map<Date, DynamicObject[]>> queryRosterDataMap(Collection<Long> attFileBoIds, Date startDate, Date endDate,
                                                                    QFilter filter) {
        Map<Long, Map<Date, DynamicObject[]>> rosterMap = new HashMap<>(16);
        // Same guard as queryAttFileBoDyMap: no files means no query and an empty map.
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return rosterMap;
        }
        // RosterContext passes the day before its start and the day after its end, so neighbouring
        // days are loaded as well.
        List<QFilter> filters = dateFilters("rosterdate", startDate, endDate);
        if (filter != null) {
            filters.add(filter);
        }
        filters.add(new QFilter("attfilebase", "in", new ArrayList<>(attFileBoIds)));
        for (DynamicObject dy : new HRBaseServiceHelper(ROSTER_ENTITY).loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
            // Changes the loaded object itself: a row without a boid gets its own id, so later
            // readers of boid see a non-zero value.
            if (dy.getLong("boid") == 0) {
                dy.set("boid", dy.getLong("id"));
            }
            DynamicObject[] slots = rosterMap.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase"), k -> new HashMap<>(16))
                    .computeIfAbsent(WTCDateUtils.getZeroDate(dy.getDate("rosterdate")), k -> new DynamicObject[2]);
            // For example, rostertype "1" or null goes to slot 1. Two rows of the same slot and
            // day leave only the one loaded last.
            slots["0".equals(dy.getString("rostertype")) ? 0 : 1] = dy;
        }
        return rosterMap;
    }

    /** Stored admin-org rosters per admin org and day (00:00) from startDate to endDate. */
    public Map<Long, Map<Date, DynamicObject>> queryOrgRosterData(Collection<Long> adminOrgIds, Date startDate, Date endDate) {
        Map<Long, Map<Date, DynamicObject>> orgRosterMap = new HashMap<>(16);
        List<QFilter> filters = dateFilters("rosterdate", startDate, endDate);
        // adminOrgIds must not be null, because new ArrayList throws NullPointerException on null.
        // This method has no empty-input guard.
        filters.add(new QFilter("adminorg", "in", new ArrayList<>(adminOrgIds)));
        for (DynamicObject dy : new HRBaseServiceHelper(ORG_ROSTER_ENTITY).loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
            // One row per org and day; a later row for the same day replaces the earlier one.
            orgRosterMap.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "adminorg"), k -> new HashMap<>(16))
                    .put(WTCDateUtils.getZeroDate(dy.getDate("rosterdate")), dy);
        }
        return orgRosterMap;
    }

    /** field from startDate (00:00) to endDate; a null date leaves that side open. */
    static List<QFilter> dateFilters(String field, Date startDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>(4);
        if (startDate != null) {
            // Start is truncated: a startDate of 2025-03-02 10:30 filters from 2025-03-02 00:00,
            // so the whole first day is included.
            filters.add(new QFilter(field, ">=", WTCDateUtils.getZeroDate(startDate)));
        }
        if (endDate != null) {
            // End is not truncated: an endDate of 2025-03-06 00:00 excludes a row stamped
            // 2025-03-06 08:00 but keeps one stamped at 00:00.
            filters.add(new QFilter(field, "<=", endDate));
        }
        // Both dates null give an empty list and so no date limit. The list is a new ArrayList, so
        // callers can add their own filters.
        return filters;
    }

    /** The versions of the shifts that overlap startDate..endDate, per shift boid. */
    public Map<Long, ShiftHisModel> getRosterShiftBOHisVersionMap(Collection<Long> shiftBoIds, Date startDate, Date endDate) {
        Map<Long, ShiftHisModel> hisMap = new HashMap<>(16);
        // Shift boids with no version overlapping the dates get no entry in the result.
        for (Map.Entry<Long, List<DynamicObject>> entry : WTCHisServiceHelper
                .queryHisVersionDyMap(SHIFT_ENTITY, shiftBoIds, startDate, endDate).entrySet()) {
            ShiftHisModel hisModel = new ShiftHisModel();
            for (DynamicObject dy : entry.getValue()) {
                ShiftModel model = new ShiftModel();
                model.setId(dy.getLong("id"));
                model.setBoid(entry.getKey());
                model.setStartTime(dy.getInt("starttime"));
                model.setEndTime(dy.getInt("endtime"));
                model.setOffNonPlan(dy.getBoolean("offnonplan"));
                model.setBsed(dy.getDate("bsed"));
                model.setBsled(dy.getDate("bsled"));
                // Versions are added in the order WTCHisServiceHelper returns them.
                hisModel.addVersion(model);
            }
            hisMap.put(entry.getKey(), hisModel);
        }
        return hisMap;
    }

    /** Every version of the shifts. */
    public List<ShiftInfoVo> queryShiftHisInfoByBoId(Collection<Long> shiftBoIds) {
        List<ShiftInfoVo> infoVos = new ArrayList<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : WTCHisServiceHelper
                .queryHisVersionDyMap(SHIFT_ENTITY, shiftBoIds, null, null).entrySet()) {
            for (DynamicObject dy : entry.getValue()) {
                ShiftInfoVo vo = new ShiftInfoVo();
                vo.setId(dy.getLong("id"));
                vo.setBoid(entry.getKey());
                vo.setName(dy.getString("name"));
                vo.setStartTime(dy.getInt("starttime"));
                vo.setEndTime(dy.getInt("endtime"));
                vo.setOffNonPlan(dy.getBoolean("offnonplan"));
                vo.setBsed(dy.getDate("bsed"));
                vo.setBsled(dy.getDate("bsled"));
                infoVos.add(vo);
            }
        }
        return infoVos;
    }

    /** A copy of the version valid on date, with date as its roster date; null when none (or no versions). */
    public ShiftInfoVo getShiftVersionInfo(List<ShiftInfoVo> shiftVersions, Date date) {
        // A null list gives null, and an empty list also ends at the final null because the loop
        // never runs.
        if (shiftVersions == null) {
            return null;
        }
        for (ShiftInfoVo version : shiftVersions) {
            // The first version in list order whose bsed..bsled range holds the date wins.
            if (WTCDateUtils.betweenDate(date, version.getBsed(), version.getBsled())) {
                // A fresh object is built so that setting the roster date does not alter the
                // version in the caller's list.
                ShiftInfoVo vo = new ShiftInfoVo();
                vo.setId(version.getId());
                vo.setBoid(version.getBoid());
                vo.setName(version.getName());
                vo.setStartTime(version.getStartTime());
                vo.setEndTime(version.getEndTime());
                vo.setOffNonPlan(version.isOffNonPlan());
                vo.setBsed(version.getBsed());
                vo.setBsled(version.getBsled());
                vo.setRosterDate(date);
                return vo;
            }
        }
        return null;
    }

    /** Shift boid -> (first effective date, that date in the user's format), from firstbsed (else bsed) of the current row. */
    public Map<Long, Tuple<Date, String>> getShiftEarliestEffDate(Collection<Long> shiftBoIds) {
        Map<Long, Tuple<Date, String>> effDateMap = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : WTCHisServiceHelper.queryBoDyMap(SHIFT_ENTITY, shiftBoIds, null).entrySet()) {
            Date firstBsed = entry.getValue().getDate("firstbsed");
            if (firstBsed == null) {
                firstBsed = entry.getValue().getDate("bsed");
            }
            // A shift with neither firstbsed nor bsed is left out of the map.
            if (firstBsed != null) {
                effDateMap.put(entry.getKey(), Tuple.of(firstBsed, WTSDateUtils.userDate2Str(firstBsed)));
            }
        }
        return effDateMap;
    }

    public boolean isEnableFrozen() {
        return RosterSysParamQueryUtil.isEnableFrozen();
    }

    /**
     * Prepares the records that passed for saving: the file version in force on the roster date (attfilebasef7), the
     * file's employee when unset, and the modifier and time. Needs an active RosterContext.
     */
    public void beforeSaveRosterData(RosterValidateResult result, RosterAddLogParam logParam) {
        // One timestamp is shared by every row stamped in this call.
        Date now = new Date();
        for (DynamicObject rosterDy : result.getSuccessList()) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate("rosterdate");
            // RosterContext.get() returns null when no context is open, and the call on it then
            // throws. The lookup searches all versions, not only the permitted ones, and takes the
            // latest valid on the roster date. With no version, attfilebasef7 keeps its value.
            DynamicObject versionDy = RosterContext.get().getAttFileVersionDy(attFileBoId, rosterDate, rosterDate, false);
            if (versionDy != null) {
                rosterDy.set("attfilebasef7", versionDy.getLong("id"));
            }
            DynamicObject attFileBoDy = RosterContext.get().getAttFileBoDy(attFileBoId);
            // The employee is filled only when unset and the file's current row was found; an
            // employee already on the row is kept.
            if (WTCDynamicObjectUtils.getBaseDataId(rosterDy, "employee") == 0 && attFileBoDy != null) {
                rosterDy.set("employee", WTCDynamicObjectUtils.getBaseDataId(attFileBoDy, "employee"));
            }
            rosterDy.set("modifier", RequestContext.get().getCurrUserId());
            rosterDy.set("modifytime", now);
        }
    }
}
