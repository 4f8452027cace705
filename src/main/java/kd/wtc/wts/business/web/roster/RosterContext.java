package kd.wtc.wts.business.web.roster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO.BaseDataVO;

/**
 * The data of one roster operation, bound to the thread: the attendance files it was opened with, their versions
 * (all, and those the user may see in the app), the stored rosters from the day before the start to the day after
 * the end, and the work schedules of those days. Loaded on first use. init/exit nest: exit returns to the context
 * that was active before the matching init.
 */
public class RosterContext {
    /** Work-schedule days: workschedule (schedule id), date, datetype, dateproperty, holiday, orgindatetype, orgindateproperty. */
    public static final String WORK_SCHEDULE_ENTITY = "wtbd_workschedule";
    private static final ThreadLocal<Deque<RosterContext>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    private final Set<Long> attFileBoIds;
    private final Date startDate;
    private final Date endDate;
    /** Rosters and schedule days are loaded from the day before startDate to the day after endDate (null = open). */
    private final Date dayBeforeStart;
    private final Date dayAfterEnd;
    private String appId;
    private Map<Long, Map<Date, DynamicObject[]>> rosterDyMap;
    private Map<Long, DynamicObject> attFileDyMap;
    private Map<Long, List<DynamicObject>> attFileVersionsDyMap;
    private Map<Long, List<DynamicObject>> attFileHasRightVersionsDyMap;
    private Map<Long, Map<Date, DynamicObject>> workSchDayMap;

    private RosterContext(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
        this.attFileBoIds = attFileBoIds == null ? new HashSet<>(0) : new HashSet<>(attFileBoIds);
        this.startDate = startDate;
        this.endDate = endDate;
        this.dayBeforeStart = startDate == null ? null : WTCDateUtils.addDays(startDate, -1);
        this.dayAfterEnd = endDate == null ? null : WTCDateUtils.addDays(endDate, 1);
    }

    /** Opens a context for the param's files and dates, checking version rights in its checkRightAppId. */
    public static void init(RosterAddLogParam param) {
        init(param.attFileBaseIds, param.startDate, param.endDate);
        get().setAppId(param.getCheckRightAppId());
    }

    public static void init(Collection<Long> attFileBaseIds, Date startDate, Date endDate) {
        CONTEXTS.get().push(new RosterContext(attFileBaseIds, startDate, endDate));
    }

    public static boolean isInit() {
        return !CONTEXTS.get().isEmpty();
    }

    /** The active context, or null. */
    public static RosterContext get() {
        return CONTEXTS.get().peek();
    }

    public static void exit() {
        CONTEXTS.get().poll();
        if (CONTEXTS.get().isEmpty()) {
            CONTEXTS.remove();
        }
    }

    /** App whose permissions decide the versions the user may see. */
    public void setAppId(String appId) {
        this.appId = appId;
        attFileHasRightVersionsDyMap = null;
    }

    /** Stored rosters per file boid and day (00:00); each day holds slot 0 (rostertype "0") and slot 1 (other). */
    public Map<Long, Map<Date, DynamicObject[]>> getRosterDyMap() {
        if (rosterDyMap == null) {
            rosterDyMap = RosterDataService.getInstance().queryRosterDataMap(attFileBoIds, dayBeforeStart, dayAfterEnd, null);
        }
        return rosterDyMap;
    }

    /** The day's two roster slots; both null when nothing is stored. */
    public DynamicObject[] getRosterDys(long attFileBoId, Date rosterDate) {
        Map<Date, DynamicObject[]> dayMap = getRosterDyMap().get(attFileBoId);
        DynamicObject[] rosterDys = dayMap == null ? null : dayMap.get(WTCDateUtils.getZeroDate(rosterDate));
        return rosterDys == null ? new DynamicObject[2] : rosterDys;
    }

    /** Current rows of the files by boid. */
    public Map<Long, DynamicObject> getAttFileDyMap() {
        if (attFileDyMap == null) {
            attFileDyMap = RosterDataService.getInstance().queryAttFileBoDyMap(attFileBoIds);
        }
        return attFileDyMap;
    }

    public DynamicObject getAttFileBoDy(long attFileBoId) {
        return getAttFileDyMap().get(attFileBoId);
    }

    /** Versions of the files valid within the context's dates, by boid, ordered by bsed. */
    public Map<Long, List<DynamicObject>> getAttFileVersionsDyMap() {
        if (attFileVersionsDyMap == null) {
            AttFileQueryParam param = new AttFileQueryParam();
            param.setSetBoIds(attFileBoIds);
            param.setBeCurrent(false);
            AttFileQueryServiceImpl service = AttFileQueryServiceImpl.getInstance();
            attFileVersionsDyMap = groupByBoId(service.filterAttFileByDateRange(service.queryAttFiles(param), startDate, endDate));
        }
        return attFileVersionsDyMap;
    }

    /** Versions of the files the current user may see in the app, by boid, ordered by bsed. */
    public Map<Long, List<DynamicObject>> getAttFileHasRightVersionsDyMap() {
        if (attFileHasRightVersionsDyMap == null) {
            AttFileF7QueryParam param = new AttFileF7QueryParam();
            param.setSetBoIds(attFileBoIds);
            param.setBeCurrent(false);
            param.setOrgAuthCheck(true);
            param.setAppId(appId);
            attFileHasRightVersionsDyMap = groupByBoId(AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(param));
        }
        return attFileHasRightVersionsDyMap;
    }

    /**
     * The latest version of the file valid within startDate..endDate, among all versions or (hasRight) the versions
     * the user may see; null when none.
     */
    public DynamicObject getAttFileVersionDy(long attFileBoId, Date startDate, Date endDate, boolean hasRight) {
        List<DynamicObject> versions = (hasRight ? getAttFileHasRightVersionsDyMap() : getAttFileVersionsDyMap()).get(attFileBoId);
        if (versions == null) {
            return null;
        }
        List<DynamicObject> valid = AttFileQueryServiceImpl.getInstance().filterAttFileByDateRange(versions, startDate, endDate);
        return valid.isEmpty() ? null : valid.get(valid.size() - 1);
    }

    /** The day of the work schedule of the file version in force on the date; null without schedule or day. */
    public RosterWorkSchVO getWorkSchVo(long attFileBoId, Date rosterDate) {
        DynamicObject versionDy = getAttFileVersionDy(attFileBoId, rosterDate, rosterDate, false);
        if (versionDy == null) {
            return null;
        }
        Map<Date, DynamicObject> dayMap = getWorkSchDayMap().get(WTCDynamicObjectUtils.getBaseDataId(versionDy, "workschedule"));
        DynamicObject dayDy = dayMap == null ? null : dayMap.get(WTCDateUtils.getZeroDate(rosterDate));
        if (dayDy == null) {
            return null;
        }
        RosterWorkSchVO vo = new RosterWorkSchVO();
        vo.setDateType(new BaseDataVO(WTCDynamicObjectUtils.getBaseDataId(dayDy, "datetype")));
        vo.setDateProp(new BaseDataVO(WTCDynamicObjectUtils.getBaseDataId(dayDy, "dateproperty")));
        vo.setHoliday(dayDy.getString("holiday"));
        if (WTCDynamicObjectUtils.getBaseDataId(dayDy, "orgindatetype") != 0) {
            vo.setOriginDateType(new BaseDataVO(WTCDynamicObjectUtils.getBaseDataId(dayDy, "orgindatetype")));
            vo.setOriginDateProp(new BaseDataVO(WTCDynamicObjectUtils.getBaseDataId(dayDy, "orgindateproperty")));
        }
        return vo;
    }

    /**
     * The schedule day as it really is: when the stored slot-0 roster of the day carries another date type, that
     * date type, property and holiday apply, with the schedule's as the original ones.
     */
    public RosterWorkSchVO getRealWorkSch(long attFileBoId, Date rosterDate) {
        RosterWorkSchVO vo = getWorkSchVo(attFileBoId, rosterDate);
        DynamicObject rosterDy = getRosterDys(attFileBoId, rosterDate)[0];
        long dateTypeId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "datetype");
        if (vo == null || dateTypeId == 0 || dateTypeId == vo.getDateType().getId()) {
            return vo;
        }
        RosterWorkSchVO realVo = new RosterWorkSchVO();
        realVo.setDateType(new BaseDataVO(dateTypeId));
        realVo.setDateProp(new BaseDataVO(WTCDynamicObjectUtils.getBaseDataId(rosterDy, "dateproperty")));
        realVo.setHoliday(rosterDy.getString("holiday"));
        realVo.setOriginDateType(vo.getDateType());
        realVo.setOriginDateProp(vo.getDateProp());
        return realVo;
    }

    /** Schedule id -> day -> schedule day row, for the schedules of the context's versions and dates. */
    private Map<Long, Map<Date, DynamicObject>> getWorkSchDayMap() {
        if (workSchDayMap == null) {
            workSchDayMap = new HashMap<>(16);
            Set<Long> schIds = getAttFileVersionsDyMap().values().stream().flatMap(Collection::stream)
                    .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "workschedule")).collect(Collectors.toSet());
            List<QFilter> filters = RosterDataService.dateFilters("date", dayBeforeStart, dayAfterEnd);
            filters.add(new QFilter("workschedule", "in", new ArrayList<>(schIds)));
            for (DynamicObject dy : new HRBaseServiceHelper(WORK_SCHEDULE_ENTITY).loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
                workSchDayMap.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "workschedule"), k -> new HashMap<>(16))
                        .put(WTCDateUtils.getZeroDate(dy.getDate("date")), dy);
            }
        }
        return workSchDayMap;
    }

    private static Map<Long, List<DynamicObject>> groupByBoId(List<DynamicObject> versions) {
        versions.sort(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder())));
        return versions.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }
}
