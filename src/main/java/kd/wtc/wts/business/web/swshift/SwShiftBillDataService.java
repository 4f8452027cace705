/*
 * Gathers the data that swap-shift bill handling needs: attendance file records keyed by their
 * business-object id (boid), frozen date ranges, in-progress bill detail rows, shifts,
 * attachments, swap-shift schedules and the bills themselves. Most methods build a query parameter
 * or QFilter, pass it to an attendance-file service or to an HRBaseServiceHelper bound to one
 * entity, and then reshape the rows into maps keyed by id. The bill queries either load full
 * objects in one call from a property list, or first fetch ordered ids and then load the objects
 * by those ids. The class holds no state of its own beyond a logger and the shared instance taken
 * from the application context.
 */
package kd.wtc.wts.business.web.swshift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.bill.BillPermQueryParam;
import kd.wtc.wtbs.common.bill.BillQueryParam;
import kd.wtc.wtbs.common.constants.WTCBillConstans;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

public class SwShiftBillDataService {
    private static final Log LOG = LogFactory.getLog(SwShiftBillDataService.class);

    /**
     * The shared instance comes from a bean lookup in the application context rather than a
     * constructor, so getInstance returns whatever object that container provides.
     */
    private static final SwShiftBillDataService INS = WTCAppContextHelper.getBean(SwShiftBillDataService.class);

    public static SwShiftBillDataService getInstance() {
        return INS;
    }

    /**
     * Returns every version of each attendance file, not only the current one, grouped by boid
     * with the latest bsed first. For example, versions whose bsed fall on days 1, 10 and 5 of one
     * file come back in the order 10, 5, 1.
     */
    public Map<Long, List<DynamicObject>> getAttFileVersionsMap(
            Collection<Long> attFileBaseBoIdSet,
            boolean authCheck,
            String appId,
            String mainFormId,
            String permField) {
        LOG.info("SwShiftBillDataService.getAttFileVersionsMap.params:{},{},{},{}", authCheck, appId, mainFormId,
                permField);
        // A null or empty input returns an empty mutable map without running any query.
        if (WTCCollections.isEmpty(attFileBaseBoIdSet)) {
            return new HashMap<>(0);
        }
        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam();
        attFileQueryParam.setProperties(null);
        // With beCurrent false the query is not limited to current versions; properties and
        // attendance status are left null, so their handling is up to the query service.
        attFileQueryParam.setBeCurrent(false);
        attFileQueryParam.setAttStatus(null);
        // The ids are copied into a new set, so later changes to the caller's collection do not
        // reach the parameter.
        attFileQueryParam.setSetBoIds(new HashSet<>(attFileBaseBoIdSet));
        attFileQueryParam.setOrgAuthCheck(authCheck);
        // The app, form and permission field are only set when authCheck is true; otherwise they
        // stay unset and only the false org-auth flag reaches the query.
        if (authCheck) {
            attFileQueryParam.setAppId(appId);
            attFileQueryParam.setFormId(mainFormId);
            attFileQueryParam.setPermField(permField);
        }

        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance()
                .queryAttFilesByCustomAuth(attFileQueryParam);
        // collectingAndThen sorts each boid group after grouping, and the reversed comparator
        // turns ascending bsed into descending.
        return attFileList.stream()
                .collect(
                        Collectors.groupingBy(
                                dy -> dy.getLong("boid"),
                                Collectors.collectingAndThen(
                                        Collectors.toList(),
                                        list -> list.stream()
                                                .sorted(Comparator.comparing(dy -> ((DynamicObject) dy).getDate("bsed"))
                                                        .reversed())
                                                .collect(Collectors.toList())
                                )
                        )
                );
    }

    /**
     * Loads only current versions, with no auth check, and only those whose usable status is "0"
     * or "-1". If the service returns two rows with the same boid, the merge function keeps the
     * later one.
     */
    public Map<Long, DynamicObject> getAttFileDys(Collection<Long> attFileBoIds) {
        if (WTCCollections.isEmpty(attFileBoIds)) {
            return new HashMap<>(0);
        }
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setProperties(null);
        attFileQueryParam.setBeCurrent(true);
        attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileBoIds));
        attFileQueryParam.setAuthCheck(false);
        attFileQueryParam.setAttStatus(null);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));

        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (o1, o2) -> o2));
    }

    /**
     * Same selection as getAttFileDys, but chosen by employee id. The result is still keyed by
     * file boid, not by employee, so an employee with two files yields two entries and the caller
     * must read the employee from each row.
     */
    public Map<Long, DynamicObject> getAttFileDysByEmployeeIds(Collection<Long> employeeIds) {
        if (WTCCollections.isEmpty(employeeIds)) {
            return new HashMap<>(0);
        }
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setProperties(null);
        attFileQueryParam.setBeCurrent(true);
        attFileQueryParam.setEmployeeSetIds(Sets.newHashSet(employeeIds));
        attFileQueryParam.setAuthCheck(false);
        attFileQueryParam.setAttStatus(null);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));

        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (o1, o2) -> o2));
    }

    /**
     * Returns an empty map unless the roster system parameter enables freezing. When it is
     * enabled, the remote service result is cast without checks to a map from file boid to
     * start/end date pairs.
     */
    public Map<Long, Map<Date, Date>> queryAttFileFrozenData(Collection<Long> attFileBaseBoIdList) {
        LOG.info("SwShiftBillDataService.queryAttFileFrozenData.params:{}", attFileBaseBoIdList);
        if (RosterSysParamQueryUtil.isEnableFrozen()) {
            // The ids are copied into an ArrayList and passed as the only argument of the remote
            // call.
            return (Map) WTCServiceHelper.invokeWtcWtpBizService(
                    "IAttStateInfoService",
                    "queryFrozenScopeByFileBoId",
                    new Object[]{new ArrayList<>(attFileBaseBoIdList)}
            );
        }
        return new HashMap<>(0);
    }

    /**
     * Returns raw detail rows of swap-shift bills that are in an auditing status and whose swap
     * date lies in the inclusive range from startDate to endDate, for the given file boids. This
     * lets callers see days already held by bills that are still being processed.
     */
    public DynamicObjectCollection queryInAuditWayInfo(
            Collection<Long> attFileBaseBoIdList,
            Date startDate,
            Date endDate) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("wts_swshiftbilldetail");
        return detailHelper.queryOriginalCollection(
                "attfilebo,swdate,billid,billstatus,shift,datetype,rostertype,swapscope",
                new QFilter[]{
                        new QFilter("attfilebo", "in", attFileBaseBoIdList),
                        new QFilter("swdate", ">=", startDate),
                        new QFilter("swdate", "<=", endDate),
                        new QFilter("billstatus", "in", WTCBillConstans.AUDITING_STATUS)}
        );
    }

    /**
     * Reads the same detail fields as queryInAuditWayInfo, but selects only by parent bill id,
     * with no status or date condition.
     */
    public DynamicObjectCollection queryDetailDys(Collection<Long> billDyIds) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("wts_swshiftbilldetail");
        return detailHelper.queryOriginalCollection(
                "attfilebo,swdate,billid,billstatus,shift,datetype,rostertype,swapscope",
                new QFilter[]{new QFilter("billid", "in", billDyIds)}
        );
    }

    /**
     * Loads shift objects by primary key and keys them by id; if an id repeats, the last object
     * wins.
     */
    public Map<Long, DynamicObject> queryShiftDyMap(Collection<Long> shiftIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_shift");
        DynamicObject[] shiftDys = helper.loadDynamicObjectArray(shiftIds.toArray(new Long[0]));
        return Arrays.stream(shiftDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (o1, o2) -> o2));
    }

    /**
     * Reads the attachments of the "attachmentpanel" control on the given form for each bill. The
     * helper keys its result by id string, and each key is parsed back to a Long; a key that is
     * not a decimal number would make Long.parseLong throw NumberFormatException.
     */
    public Map<Long, List<Map<String, Object>>> queryAttachment(String formId, Collection<Long> billIds) {
        Map<String, List<Map<String, Object>>> attachments =
                AttachmentServiceHelper.getAttachments(
                        formId,
                        billIds.toArray(new Long[0]),
                        "attachmentpanel",
                        true
                );
        Map<Long, List<Map<String, Object>>> retMap = Maps.newHashMapWithExpectedSize(attachments.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : attachments.entrySet()) {
            retMap.put(Long.parseLong(entry.getKey()), entry.getValue());
        }
        return retMap;
    }

    /**
     * Queries schedules of the SWSHIFT configuration with the listed fields. When attFileBoIds is
     * null, no file filter is set, so the query is not narrowed by file.
     */
    public Map<Long, List<DynamicObject>> querySwsPlanOfFileByFileBoId(List<Long> attFileBoIds) {
        AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
        queryParam.setProperties("id, attfileid,attfileid.id,attfilevid, startdate, enddate");
        if (attFileBoIds != null) {
            queryParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        }

        return AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleConfig.SWSHIFT, queryParam);
    }

    /**
     * Loads bills in two steps, first the ids ordered by createtime then modifytime (both
     * descending), then the full objects, and groups the result by the attfile base-data id.
     */
    public Map<Long, List<DynamicObject>> querySwsBill(
            List<Long> attFileBoIds,
            Date startDate,
            Date endDate,
            QFilter qFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wts_swshiftbill");
        // The id-not-zero condition matches every bill, so it serves as a base onto which each
        // optional condition is ANDed.
        QFilter billQFilter = new QFilter("id", "!=", 0L);
        if (attFileBoIds != null) {
            billQFilter.and(new QFilter("attfile", "in", attFileBoIds));
        }
        // The date bounds are applied to the entry swap dates only when both ends are given; a
        // single bound is ignored.
        if (startDate != null && endDate != null) {
            billQFilter.and(new QFilter("entryentity.swdate", ">=", startDate));
            billQFilter.and(new QFilter("entryentity.swdate", "<=", endDate));
        }
        if (qFilter != null) {
            billQFilter.and(qFilter);
        }
        DynamicObjectCollection billPkIdDys = helper.queryOriginalCollection(
                "id",
                new QFilter[]{billQFilter},
                "createtime desc,modifytime desc");
        // distinct removes repeated ids before loading, so each bill is loaded once.
        DynamicObject[] billDys = helper.loadDynamicObjectArray(
                billPkIdDys.stream()
                        .map(dy -> dy.getLong("id"))
                        .distinct()
                        .toArray());
        return Arrays.stream(billDys)
                .collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfile")));
    }

    /**
     * Turns a BillQueryParam into one QFilter. Each set-based criterion is added only when its set
     * is non-null and non-empty, so an empty set means no restriction rather than no match.
     */
    private QFilter convertQFilterByBillParam(BillQueryParam billQueryParam) {
        QFilter qFilter = new QFilter("id", "!=", 0L);
        if (billQueryParam.getOrgIdSet() != null && !billQueryParam.getOrgIdSet().isEmpty()) {
            qFilter.and(new QFilter("org", "in", billQueryParam.getOrgIdSet()));
        }
        if (billQueryParam.getAttFileVId() != null && !billQueryParam.getAttFileVId().isEmpty()) {
            qFilter.and(new QFilter("attfilebasef7", "in", billQueryParam.getAttFileVId()));
        }
        if (billQueryParam.getAttFileBoIdSet() != null && !billQueryParam.getAttFileBoIdSet().isEmpty()) {
            qFilter.and(new QFilter("attfile", "in", billQueryParam.getAttFileBoIdSet()));
        }
        if (billQueryParam.getEmployeeSet() != null && !billQueryParam.getEmployeeSet().isEmpty()) {
            qFilter.and(new QFilter("employee", "in", billQueryParam.getEmployeeSet()));
        }
        if (billQueryParam.getBillNoSet() != null && !billQueryParam.getBillNoSet().isEmpty()) {
            qFilter.and(new QFilter("billno", "in", billQueryParam.getBillNoSet()));
        }

        // When no bill status is given, the filter falls back to
        // WTCBillConstans.AUDIT_IN_WAY_STATUS instead of matching every status.
        if (billQueryParam.getBillStatusSet() != null && !billQueryParam.getBillStatusSet().isEmpty()) {
            qFilter.and(new QFilter("billstatus", "in", billQueryParam.getBillStatusSet()));
        } else {
            qFilter.and(new QFilter("billstatus", "in", WTCBillConstans.AUDIT_IN_WAY_STATUS));
        }
        List<String> applyTypeVal = billQueryParam.getApplyTypeVal();
        if (WTCCollections.isNotEmpty(applyTypeVal)) {
            qFilter.and("applytyperadio", "in", applyTypeVal);
        }

        // As in the other querySwsBill, the entry swap-date range is applied only when both start
        // and end dates are present.
        if (billQueryParam.getStartDate() != null && billQueryParam.getEndDate() != null) {
            qFilter.and(new QFilter("entryentity.swdate", ">=", billQueryParam.getStartDate()));
            qFilter.and(new QFilter("entryentity.swdate", "<=", billQueryParam.getEndDate()));
        }
        if (billQueryParam.getqFilter() != null) {
            qFilter.and(billQueryParam.getqFilter());
        }

        // Permission filtering runs only for a non-null user id that is not a super user; a null
        // user id or a super user skips both the view check and the data rule.
        if (billQueryParam.getBillPermQueryParam() != null) {
            // data permission check
            BillPermQueryParam billPermQueryParam = billQueryParam.getBillPermQueryParam();
            // super user no need to check permission
            if (billPermQueryParam.getUserId() != null && !PermissionServiceHelper.isSuperUser(
                    billPermQueryParam.getUserId())) {
                boolean havePerm = PermissionServiceHelper.checkPermission(
                        billPermQueryParam.getUserId(),
                        billPermQueryParam.getAppNumber(),
                        billPermQueryParam.getEntityNumber(),
                        "47150e89000000ac");
                // Without the view permission, id = 0 is ANDed with the base id != 0, so the
                // filter matches no bill; the data rule below is still fetched and added.
                if (!havePerm) {
                    qFilter.and(new QFilter("id", "=", 0L));
                    LOG.info("BillUnifyQueryService_assembleQFilterOfPerm no view perm");
                }
                LOG.info("sws.convertQFilterByBillParam.dataruleparam:{}", billPermQueryParam);
                // The data rule is built from the user, app, entity, org key, permission and
                // custom parameters; a null result adds no further restriction.
                QFilter dataRuleQFilter = WTCDataPermissionServiceImpl.getInstance().getDataRule(
                        billPermQueryParam.getUserId(),
                        billPermQueryParam.getAppNumber(),
                        billPermQueryParam.getEntityNumber(),
                        billPermQueryParam.getOrgKey(),
                        billPermQueryParam.getPerm(),
                        billPermQueryParam.getCustomParam()
                );
                if (dataRuleQFilter != null) {
                    qFilter.and(dataRuleQFilter);
                }
            }
        }

        return qFilter;
    }

    /**
     * A null parameter returns an empty list. reInitBillQueryParam runs before the filter is
     * built, so the filter uses the re-initialised state of the parameter.
     */
    public List<DynamicObject> querySwsBill(BillQueryParam param) {
        if (param == null) {
            return new ArrayList<>(0);
        }
        param.reInitBillQueryParam();

        QFilter qFilter = convertQFilterByBillParam(param);

        String orderBy = param.getOrderBy();
        if (HRStringUtils.isEmpty(orderBy)) {
            orderBy = "createtime desc,modifytime desc";
        }
        // attfile and entryentity.swdate are added to the query properties because the date-range
        // step below groups bills by attfile and reads each entry's swdate.
        param.appendQueryProp(new String[]{"attfile", "entryentity.swdate"});

        HRBaseServiceHelper helper = new HRBaseServiceHelper("wts_swshiftbill");

        List<DynamicObject> billDys;
        // With explicit properties, the bills are loaded in a single call with those fields and
        // the chosen order; otherwise ids are fetched in order and full objects are loaded by
        // those ids.
        if (HRStringUtils.isNotEmpty(param.getProperties())) {
            billDys = Arrays.stream(helper.load(param.getProperties(), new QFilter[]{qFilter}, orderBy))
                    .collect(Collectors.toList());
        } else {
            DynamicObjectCollection billPkIdDys = helper.queryOriginalCollection("id", new QFilter[]{qFilter}, orderBy);
            billDys = Arrays.stream(helper.loadDynamicObjectArray(
                    billPkIdDys.stream()
                            .map(dy -> dy.getLong("id"))
                            .distinct()
                            .toArray()
            )).collect(Collectors.toList());
        }

        List<BillQueryParam.BillQueryDateRangeParam> billQueryDateRangeParamList =
                param.getBillQueryDateRangeParamList();
        // Without per-file date ranges, every bill the filter matched is returned unchanged.
        if (WTCCollections.isEmpty(billQueryDateRangeParamList)) {
            return billDys;
        }

        // 按日期范围过滤
        Map<Long, List<DynamicObject>> billMap = billDys.stream()
                .collect(Collectors.groupingBy(item -> WTCDynamicObjectUtils.getBaseDataId(item, "attfile")));
        // The result keeps only bills whose file appears in a range parameter and that have at
        // least one entry dated within that file's range; bills of files with no range parameter
        // are dropped.
        List<DynamicObject> resultDys = Lists.newArrayListWithExpectedSize(billDys.size());
        // Each range parameter checks only the bills of its own file. If two range parameters name
        // the same file and both match a bill, that bill is added twice, because results are not
        // de-duplicated.
        for (BillQueryParam.BillQueryDateRangeParam billQueryDateRangeParam : billQueryDateRangeParamList) {
            Long attFileBoId = billQueryDateRangeParam.getAttFileBoId();
            List<DynamicObject> billOfBos = billMap.get(attFileBoId);
            if (WTCCollections.isEmpty(billOfBos)) {
                continue;
            }
            for (DynamicObject billDy : billOfBos) {
                DynamicObjectCollection entryColl = billDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDy : entryColl) {
                    Date swDate = entryDy.getDate("swdate");
                    // betweenDay compares by day. For example, with a range from day 1 to day 7, a
                    // bill with entries on day 9 and day 3 is kept when the entry on day 3 is
                    // reached.
                    if (WTCDateUtils.betweenDay(
                            swDate,
                            billQueryDateRangeParam.getStartDate(),
                            billQueryDateRangeParam.getEndDate())) {
                        resultDys.add(billDy);
                        // break stops at the first matching entry, so one range parameter adds a
                        // bill at most once.
                        break;
                    }
                }
            }
        }
        return resultDys;
    }

    /**
     * Loads objects of any entity by primary key and keys them by id, keeping the last object when
     * an id repeats.
     */
    public Map<Long, DynamicObject> queryDyMap(List<Long> ids, String entityNumber) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityNumber);
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(ids.toArray());
        return Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (o1, o2) -> o2));
    }
}
