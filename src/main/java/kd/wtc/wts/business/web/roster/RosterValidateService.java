/*
 * Validates batches of per-person roster records, and separately admin-org roster records, before
 * they are saved. Each check works on the result's success list, removes the records that break
 * its rule, and records why in the fail or warn list. Because of this, the order of the checks
 * decides which reason a record gets and which later checks see it at all. Most person checks read
 * stored rosters, archive versions and work schedules from the thread-bound RosterContext, so an
 * entry point either opens and closes that context itself or expects a caller to have opened it.
 * validRosterDy runs a fixed chain, validateInTypes runs a chosen set of checks, and the
 * shift-overlap logic compares each day's shift time span with the days next to it, using both the
 * submitted records and the stored rosters.
 */
package kd.wtc.wts.business.web.roster;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wts.business.roster.OnRosterForbidEventArgs;
import kd.sdk.wtc.wts.business.roster.OnRosterValidatorEventArgs;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.DateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.swshift.SwShiftBillService;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.roster.RosterKDString;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;
import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterOrgValidateResult;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftHisModel;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;
import kd.wtc.wts.common.model.roster.copyroster.CopyRosterBO;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * 排班校验
 */
public class RosterValidateService {
    private static final Log LOG = LogFactory.getLog(RosterValidateService.class);

    /**
     * Looked up once from the application context when the class loads; getInstance hands out this
     * bean, and validateRosterDysForImport calls back into it.
     */
    private static final RosterValidateService INSTANCE = WTCAppContextHelper.getBean(RosterValidateService.class);

    private static final String ROSTER_DATE = "rosterdate";
    private static final String ROSTER_TYPE = "rostertype";
    private static final String SHIFT = "shift";
    private static final String SHIFT_FORMID = "wtbd_shift";
    private static final String ADMINORG = "adminorg";
    /**
     * Value of the archive's usablestatus field that validAttFileForRosterDate treats as a
     * discarded archive.
     */
    private static final String ATTFILEUSABLESTATUS_VALUE = "-1";

    public static RosterValidateService getInstance(){
        return INSTANCE;
    }

    /**
     * 校验排班
     *
     * @param dynamicObjectList 批量排班数据
     * @param startDate         排班开始日期
     * @param endDate           排班结束日期
     * @param addLogParam       排班日志参数
     * @param logBillId         排班日志单据ID
     * @return 排班校验结果
     */
    public RosterValidateResult validRosterDy(List<DynamicObject> dynamicObjectList, Date startDate, Date endDate, RosterAddLogParam addLogParam,
                                              Long logBillId) {
        // Binds a RosterContext to this thread for the whole chain. The finally block exits it
        // even when a check throws, so every RosterContext.get() in the checks below runs inside
        // this window.
        RosterContext.init(addLogParam);
        try {
            // Stored on the param so validateRosterExtPlugin can hand the same id to plugins as
            // the roster log id.
            addLogParam.rosterLogId = logBillId;
            RosterValidateResult result = getRosterValidateResult(dynamicObjectList, startDate, endDate, addLogParam,logBillId);
            // A zero id means there is no log bill (the import path passes 0L), so the result
            // keeps whatever default log id it had.
            if (logBillId != 0) {
                result.setLogBillId(logBillId);
            }
            return result;
        } finally {
            RosterContext.exit();
        }
    }

    /**
     * Runs the full person-roster chain. Each step sees only what earlier steps left in the
     * success list, so moving a step changes both which message a record gets and how many records
     * later, costlier queries must handle.
     */
    private RosterValidateResult getRosterValidateResult(List<DynamicObject> dynamicObjectList, Date startDate, Date endDate,
                                                         RosterAddLogParam addLogParam, Long logBillId) {
        LOG.info("RosterValidateService.validRosterDy ...start, startDate: {} , endDate: {}", startDate, endDate);
        // An empty or null batch gives an empty result without touching the context data.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            LOG.info("RosterValidateService.validRosterDy dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        // Shift-swap bills leave the fixed chain here and run the configurable set built by
        // validateForSws instead.
        if(addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL){
            return validateForSws(dynamicObjectList, addLogParam);
        }
        List<DynamicObject> notNeedValidateDys = new ArrayList<>();

        //来源为RM且无班次的排班数据不参与校验，直接加入成功列表
        if(addLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO || addLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW){
            // These RM stop records skip every check. They are still passed to the overlap step,
            // where their dates count as stopped days, and they are appended to the success list
            // at the very end.
            notNeedValidateDys.addAll(dynamicObjectList.stream().filter(this::isRmDelDy).collect(Collectors.toList()));
            // This removes them from the caller's list itself, and that same trimmed list is later
            // handed to plugins as the original roster data.
            dynamicObjectList.removeIf(this::isRmDelDy);
        }

        // Distinct archive base ids of the remaining records, used by the frozen query and the
        // concurrency check.
        Set<Long> attFileBaseBoIdSet = getAttFileBoIds(dynamicObjectList);
        // The frozen check creates the result object; every later step changes its success and
        // fail lists in place.
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList, attFileBaseBoIdSet, addLogParam.operateType);
        if(addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL){
            return result;
        }

        // Sync operations skip the concurrency check, the shift-replace part of
        // validSelfRosterInfo and the first shift-permission check.
        boolean isSyncRosterOpType = StringUtils.equalsAny(addLogParam.operateType.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_WORKSCH.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO.getCode());
        // Runs before the archive checks, so a record whose archive is busy with another roster
        // operation is reported as concurrent and not for any later rule.
        validRosterConcurrent(result, attFileBaseBoIdSet, logBillId, isSyncRosterOpType);
        // A null type set switches on every archive sub-check (see isValidate). Failures from this
        // step go to the warn list, not the fail list.
        validAttFileForRosterDate(result, addLogParam,null);
        // Uses the operate type to decide whether shiftless records in an admin-org batch are
        // dropped quietly or reported.
        validIsExistDateTypeAndDateAttr(result, addLogParam.operateType);

        // Besides the lock, completion and replace checks, this returns every stored roster in the
        // context that has a shift. The plugin step and the overlap step use that array as the
        // existing data.
        DynamicObject[] alreadyExistPersonRosterData = validSelfRosterInfo(result, startDate, endDate, addLogParam, isSyncRosterOpType);
        // Permission is checked after the self-roster step, so locked or completed records are
        // reported for that reason, not for missing shift rights.
        validShiftPerm(result, isSyncRosterOpType, addLogParam);

        validShiftEarliestEffDate(result);
        // Records on days with an in-audit shift-swap bill are removed here unless the system
        // parameter allows them.
        validateSwsBill(result, addLogParam);
        // The ignore set from the param can switch archive control off.
        validateArchCtrl(result, addLogParam,addLogParam.getIgnoreValidaTypes());
        // The forbid plugin runs before the hours plugin, so the hours plugin never sees records
        // the forbid plugin rejected.
        validateRosterForExt(result, addLogParam);
        validateRosterExtPlugin(result, alreadyExistPersonRosterData, addLogParam,dynamicObjectList);
        // Overlap runs last, so it compares only records that passed every other rule. It may
        // replace the result's success list with a rebuilt one.
        validShiftIntersection(result, alreadyExistPersonRosterData,notNeedValidateDys);

        // The RM stop records set aside at the start join the success list without having been
        // validated.
        result.getSuccessList().addAll(notNeedValidateDys);
        return result;
    }

    /**
     * Checks each remaining record's day against archive control through ArchiveControlSupport. A
     * failure with validate type 0 gets the sealed-period message; any other type gets the
     * deadline message carrying the deadline.
     */
    private void validateArchCtrl(RosterValidateResult result,RosterAddLogParam addLogParam,Set<String> ignoreValidaTypes) {
        // Putting the ARCH_CTRL type into the ignore set turns this check off.
        if (ignoreValidaTypes != null && ignoreValidaTypes.contains(RosterValidTypeEnum.ARCH_CTRL.getValidType())) {
            return;
        }
        List<ArchiveControlItem> archiveControlItems = new ArrayList<>(result.getSuccessList().size());
        for (DynamicObject rosterDy : result.getSuccessList()) {
            // One day item per record, made from the record's boid, its archive base id and its
            // roster date. The record is attached as the item's data object.
            ArchiveControlItem item = ArchiveControlItem.ofDay(rosterDy.getLong("boid"),
                    WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase"),
                    rosterDy.getDate("rosterdate"));
            item.setDataObj(rosterDy);
            archiveControlItems.add(item);
        }
        if (archiveControlItems.isEmpty()) {
            return;
        }
        // The request uses the acschedule item key, the current time as the operation time, and
        // the caller's parameters copied in below.
        ArchiveControlValidateRequest request = ArchiveControlValidateRequest.of("acschedule",
                new Date(),
                archiveControlItems);
        if (addLogParam != null && addLogParam.getParamMap() != null) {
            request.getParamMap().putAll(addLogParam.getParamMap());
        }
        ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
        // A successful response, or a failed one that lists no failures, leaves every record in
        // place.
        if (response.isSuccess()) {
            return;
        }
        if (WTCCollections.isEmpty(response.getFailArchiveControlValidateResults())) {
            return;
        }
        // Failures are grouped by archive base id and then by start time in milliseconds. A record
        // matches only a failure whose start instant equals its roster date exactly, so a roster
        // date with a time part finds no match.
        Map<Long, Map<Long, List<ArchiveControlValidateResult>>> resultMap = response.getFailArchiveControlValidateResults()
                .stream().collect(Collectors.groupingBy(ArchiveControlValidateResult::getAttFileBoId,
                        Collectors.groupingBy(res -> res.getStartDate().getTime())));
        Iterator<DynamicObject> iterator = result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject rosterDy = iterator.next();
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate("rosterdate");
            String rosterType = rosterDy.getString("rostertype");
            Map<Long, List<ArchiveControlValidateResult>> fileResultMap = resultMap.get(attFileBoId);
            if (fileResultMap == null) {
                continue;
            }
            List<ArchiveControlValidateResult> archiveControlValidateResults = fileResultMap.get(rosterDate.getTime());
            if (WTCCollections.isEmpty(archiveControlValidateResults)) {
                continue;
            }
            // If several failures hit the same archive and day, only the first one decides the
            // message.
            ArchiveControlValidateResult archiveControlValidateResult = archiveControlValidateResults.get(0);
            FailMsgVo failMsgVo = new FailMsgVo(WTCDynamicObjectUtils.getBaseDataId(rosterDy, "employee"),
                    attFileBoId,
                    WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"),
                    rosterType, WTCDynamicObjectUtils.getBaseDataId(rosterDy, "shift"));
            // Validate type 0 selects the sealed-period text; every other type uses the deadline
            // text, formatted in the system time zone and the user's format.
            if (archiveControlValidateResult.getValidateType() == 0) {
                failMsgVo.setFailMsg(ResManager.loadKDString(
                        "所在考勤周期已封存，无法调整。", "RosterValidateService_20",
                        "wtc-wts-business"));
            } else {
                failMsgVo.setFailMsg(ResManager.loadKDString(
                        "已晚于截止时间%1$s，无法调整。", "RosterValidateService_21",
                        "wtc-wts-business",WTCInteDateUtil.formatBySysTzAndUserFmt(archiveControlValidateResult.getDeadline())));
            }
            failMsgVo.setValidateType(RosterValidTypeEnum.ARCH_CTRL.getValidType());
            result.getFailList().add(failMsgVo);
            // Removing through the iterator keeps each record in exactly one of the success and
            // fail lists.
            iterator.remove();
        }
    }

    /**
     * Lets a registered RosterValidatorExtPlugin reject records. It receives the roster in force
     * for each day, plus the shift version id in force on each date. It answers with messages
     * keyed by archive base id and then by yyyy-MM-dd date.
     */
    private void validateRosterExtPlugin(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData, RosterAddLogParam addLogParam,List<DynamicObject> originalRosterData) {
        if (WTCCollections.isEmpty(result.getSuccessList())) {
            return;
        }
        WTCPluginProxy<RosterValidatorExtPlugin> hrPluginProxy = WTCPluginProxyFactory.create(
                RosterValidatorExtPlugin.class, RosterValidatorExtPlugin.class.getName());
        // With no plugin registered, no shift history is queried and no record is removed.
        if (!hrPluginProxy.hasPlugin()) {
            return;
        }

        // Plugins see the merged roster in force for each day (the submitted record or a stored
        // one, see getActualUseRosterList), not only the submitted records.
        List<DynamicObject> actualUseRosterList = getActualUseRosterList(result.getSuccessList(), alreadyExistPersonRosterData);
        List<Long> shiftBoIdList = actualUseRosterList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift"))
                .distinct().collect(Collectors.toList());
        // Loads every history version of these shifts over the log's start-to-end range in one
        // query, so the loop below needs no further queries.
        Map<Long, List<DynamicObject>> shiftVersionDyMap = WTCHisServiceHelper
                .queryHisVersionDyMap("wtbd_shift", shiftBoIdList, addLogParam.startDate, addLogParam.endDate,null);

        Map<Long, List<DynamicObject>> rosterMap = actualUseRosterList.stream().collect(Collectors.groupingBy(dy ->
                WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")));

        // Per archive, a map from yyyy-MM-dd date to the id of the shift version in force that
        // day.
        Map<Long,Map<String,Long>> fileAndRosterDateWithShiftVid = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : rosterMap.entrySet()) {
            Long fileBoId = entry.getKey();
            List<DynamicObject> rosterList = entry.getValue();
            Map<String,Long> dateAndShiftVidMap = new HashMap<>(16);
            for (DynamicObject dy : rosterList) {
                Date rosterDate = dy.getDate("rosterdate");
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
                // Picks the version valid on the roster date. Days for which no version is found
                // are left out of the date map.
                DynamicObject currVersionDy = WTCHisServiceHelper.getCurrVersionDy(shiftVersionDyMap, shiftBoId, rosterDate);
                if (currVersionDy == null) {
                    continue;
                }
                long shiftVid = currVersionDy.getLong("id");
                dateAndShiftVidMap.put(WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), shiftVid);
            }
            fileAndRosterDateWithShiftVid.put(fileBoId, dateAndShiftVidMap);
        }

        OnRosterValidatorEventArgs event = new OnRosterValidatorEventArgs();
        event.setDynamicObjectList(actualUseRosterList);
        // A null operate type is sent to plugins as an empty string rather than null.
        event.setOperateType(addLogParam.operateType != null ? addLogParam.operateType.getDetailCode() : "");
        event.setRosterLogId(addLogParam.rosterLogId);
        event.setParamMap(addLogParam.getParamMap());
        event.setOriginalRosterData(originalRosterData);
        event.setAlreadyExistPersonRosterData(alreadyExistPersonRosterData);
        event.setFileAndRosterDateWithShiftVid(fileAndRosterDateWithShiftVid);

        // The plugin writes its verdict into the event object, which is read back after this call.
        hrPluginProxy.invokeReplace(hrPlugin -> {
            LOG.info("validateRosterExtPlugin:{}", hrPlugin.getClass().getName());
            hrPlugin.onValidate(event);
        });

        // Result shape: archive base id, then yyyy-MM-dd date, then message. An empty result means
        // every record passes.
        Map<Long, Map<String, String>> errMsgMap = event.getResult();
        if (WTCCollections.isEmpty(errMsgMap)) {
            return;
        }

        Iterator<DynamicObject> iterator = result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Map<String, String> fileExtValidateMap = errMsgMap.get(attFileBaseBoId);
            if (fileExtValidateMap == null) {
                continue;
            }
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            // A missing or empty message means the plugin accepted that record.
            String failMsg = fileExtValidateMap.get(rosterDateStr);
            if (StringUtils.isEmpty(failMsg)) {
                continue;
            }

            Long employeeId = getEmployeeId(dynamicObject);
            Long shiftBoId = getShiftId(dynamicObject);
            FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            // Tagged VALIDATE_HOURS_EXT; validateInTypes runs this whole step only when that type
            // is enabled.
            failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_HOURS_EXT.getValidType());
            failMsgVo.setFailMsg(failMsg);
            result.getFailList().add(failMsgVo);
            iterator.remove();
        }
    }

    /**
     * Merges the submitted records with the stored ones so that each archive day yields the roster
     * that will be in force. With no stored data, the success list object itself is returned.
     */
    private List<DynamicObject> getActualUseRosterList(List<DynamicObject> successList, DynamicObject[] alreadyExistPersonRosterData) {
        if(alreadyExistPersonRosterData == null || alreadyExistPersonRosterData.length == 0){
            return successList;
        }

        // Collects archiveId-date keys of submitted actual records without a shift, that is actual
        // rosters being stopped. For archive 7 on day D the key is 7-D, with D in yyyy-MM-dd form.
        // On those days the stored plan roster stands in for the stored actual one.
        Set<String> deleteRosterDataKeySet = successList.stream().filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0)
                .filter(dy -> RosterTypeEnum.ACTUAL.getValue().equals(dy.getString(ROSTER_TYPE)))
                .map(dy -> getAttFileBoId(dy) + "-" + WTCDateUtils.date2Str(dy.getDate(ROSTER_DATE), "yyyy-MM-dd"))
                .collect(Collectors.toSet());


        List<DynamicObject> rosterList = new ArrayList<>(successList.size());
        Map<Long,Map<String, DynamicObject>> existRosterDyMap = new HashMap<>(16);
        // Groups the stored rosters by archive and then by day, and picks one stored roster per
        // day.
        Map<Long, List<DynamicObject>> alreadyExistRosterMap = Arrays.stream(alreadyExistPersonRosterData)
                .collect(Collectors.groupingBy(this::getAttFileBoId));
        for (Map.Entry<Long, List<DynamicObject>> entry : alreadyExistRosterMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            Map<String, List<DynamicObject>> rosterDateDyMap = value.stream()
                    .collect(Collectors.groupingBy(dy -> WTCDateUtils.date2Str(dy.getDate(ROSTER_DATE), "yyyy-MM-dd")));

            Map<String, DynamicObject> dateActualUseDyMap = new HashMap<>(2);
            for (Map.Entry<String, List<DynamicObject>> listEntry : rosterDateDyMap.entrySet()) {
                List<DynamicObject> dys = listEntry.getValue();
                String deleteRosterDataKey = entry.getKey() + "-" + listEntry.getKey();
                Map<String, DynamicObject> rosterTypeDyMap = dys.stream()
                        .collect(Collectors.toMap(dy -> dy.getString(ROSTER_TYPE), dy -> dy,(e1,e2)->e2));
                Set<String> rosterTypeSet = rosterTypeDyMap.keySet();
                //优先使用实际排班数据，实际排班被停班时使用计划排班数据
                DynamicObject actualUseDy = rosterTypeSet.contains(RosterTypeEnum.ACTUAL.getValue()) && !deleteRosterDataKeySet.contains(deleteRosterDataKey)
                        ? rosterTypeDyMap.get(RosterTypeEnum.ACTUAL.getValue())
                        : rosterTypeDyMap.get(RosterTypeEnum.PLAN.getValue());
                dateActualUseDyMap.put(listEntry.getKey(),actualUseDy);
            }
            existRosterDyMap.put(entry.getKey(),dateActualUseDyMap);
        }

        // For each submitted record, the roster in force is: the record itself when nothing is
        // stored for its archive or day; the stored roster when the record has no shift; the
        // stored roster when the record is not actual and the stored one is not plan; otherwise
        // the record itself.
        for (DynamicObject dy : successList) {
            Long attFileBoId = getAttFileBoId(dy);
            long shiftId = WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
            String rosterDateStr = WTCDateUtils.date2Str(dy.getDate(ROSTER_DATE), "yyyy-MM-dd");

            Map<String, DynamicObject> dateAndRosterDyMap = existRosterDyMap.get(attFileBoId);
            if (dateAndRosterDyMap == null) {
                rosterList.add(dy);
                continue;
            }

            DynamicObject existDy = dateAndRosterDyMap.get(rosterDateStr);
            if(existDy == null){
                rosterList.add(dy);
                continue;
            }
            // Returns the stored roster picked above, which is the stored plan when this batch
            // stops the actual roster of that day.
            if (shiftId == 0) {
                //可能是批量停班的，如果存在实际排班则以实际排班为主，否则以计划排班为主
                rosterList.add(existDy);
                continue;
            }
            if(!RosterTypeEnum.ACTUAL.getValue().equals(dy.getString(ROSTER_TYPE))
                    && !RosterTypeEnum.PLAN.getValue().equals(existDy.getString(ROSTER_TYPE))){
                //非实际排班且已存在的不是计划排班时，以已经存在的排班为主
                rosterList.add(existDy);
                continue;
            }
            //正常排班就以当前排班为主
            rosterList.add(dy);
        }
        return rosterList;
    }

    /**
     * Unless the system parameter allows rostering during an in-audit shift-swap bill, removes
     * records whose archive has such a bill on the roster date. Dates from SwShiftBillService are
     * matched with WTSDateUtils.defaultDate2Str, so both sides must use that format.
     */
    private void validateSwsBill(RosterValidateResult result, RosterAddLogParam addLogParam) {
        boolean allowRosterInSws = RosterSysParamQueryUtil.allowRosterInSws();
        if(allowRosterInSws){
            return;
        }
        // 排班的范围内, 有审核中的签报单.
        List<Long> attFileBaseIds = result.getSuccessList().stream().map(this::getAttFileBoId).collect(Collectors.toList());
        // One query covers every archive over the log's start and end dates. Archives with no
        // auditing bill are absent from the map.
        Map<Long, Set<String>> swsDataMap = SwShiftBillService.getInstance().getSwsDataInAuditing(attFileBaseIds, addLogParam.startDate, addLogParam.endDate);
        Iterator<DynamicObject> iterator = result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterType=dynamicObject.getString(ROSTER_TYPE);
            Set<String> dates = swsDataMap.get(attFileBaseBoId);
            // The record fails when its archive's auditing-bill dates contain the formatted roster
            // date.
            if (dates != null && dates.contains(WTSDateUtils.defaultDate2Str(rosterDate))) {
                String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
                Long employeeId = getEmployeeId(dynamicObject);
                Long shiftBoId = getShiftId(dynamicObject);
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.SWS_BILL_IN_AUDIT.getValidType());
                failMsgVo.setFailMsg(RosterKDString.SWS_BILL_AUDIT_TIP.loadKDString());
                result.getFailList().add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * Asks the forbid plugin which archive days may not be rostered and removes the matching
     * records. The plugin's map is keyed by archive base id, then yyyy-MM-dd date, then plan or
     * actual.
     */
    private void validateRosterForExt(RosterValidateResult result, RosterAddLogParam addLogParam) {
        List<Long> attFileBaseIds = result.getSuccessList().stream().map(this::getAttFileBoId).collect(Collectors.toList());
        // The plugin is asked about the log's full date range for the archives still in the
        // success list.
        Map<Long, Map<String, Map<String, String>>> validateExtMap = validateRosterForExt(attFileBaseIds
                , addLogParam.startDate, addLogParam.endDate);
        if (WTCCollections.isEmpty(validateExtMap)) {
            return;
        }

        Iterator<DynamicObject> iterator = result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Map<String, Map<String, String>> fileExtValidateMap = validateExtMap.get(attFileBaseBoId);
            if (fileExtValidateMap == null) {
                continue;
            }
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate,"yyyy-MM-dd");
            Map<String, String> failMsgMap = fileExtValidateMap.get(rosterDateStr);
            if (failMsgMap == null || failMsgMap.isEmpty()) {
                continue;
            }
            // A plan roster reads the plan message; any other type reads the actual message.
            String key= RosterTypeEnum.PLAN.getValue().equals(rosterType) ? "plan" : "actual";
            String failMsg = failMsgMap.get(key);
            // Getting here means the day's map is non-empty, so the record always moves to the
            // fail list, carrying the message looked up for its roster type.
            if (WTCCollections.isNotEmpty(failMsgMap)) {
                Long employeeId = getEmployeeId(dynamicObject);
                Long shiftBoId = getShiftId(dynamicObject);
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_EXT.getValidType());
                failMsgVo.setFailMsg(failMsg);
                result.getFailList().add(failMsgVo);
                iterator.remove();
            }
        }
    }
    /**
     * True when the record's source is RM and it carries no shift, meaning shift id 0.
     */
    private boolean isRmDelDy(DynamicObject dy){
        return RosterSourceEnum.RM.getCode().equals(dy.getString("rostersource" ))
                && WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0;
    }

    /**
     * Public entry to the overlap check for callers that already hold shift info. Unlike the
     * private three-argument overload, it does not drop stored rosters that fall outside their
     * archive's validity. A null or empty shift list makes the check load the versions itself.
     */
    public void validShiftOverLap(RosterValidateResult result,
                           DynamicObject[] alreadyExistPersonRosterData,
                           List<DynamicObject> notNeedValidateDys,
                           List<ShiftInfoVo> shiftInfoVos){
        validShiftIntersection(result,alreadyExistPersonRosterData,notNeedValidateDys, shiftInfoVos);
    }

    /**
     * Passes null shift info, so the overlap check loads the shift versions itself. The archive
     * map comes from RosterContext, so a context must be active.
     */
    private void validShiftIntersection(RosterValidateResult result,
                                        DynamicObject[] alreadyExistPersonRosterData,
                                        List<DynamicObject> notNeedValidateDys) {

        //比较班次时间交集时忽略不在档案有效期内的已有排班数据
        List<DynamicObject> normalAttStatusRosterDys = getNormalAttStatusRosterDys(Arrays.stream(alreadyExistPersonRosterData).collect(Collectors.toList()),
                RosterContext.get().getAttFileDyMap());

        validShiftIntersection(result, normalAttStatusRosterDys.toArray(new DynamicObject[0]),notNeedValidateDys,null);
    }

    /**
     * Keeps a roster when its date lies between its archive's startdate and enddate as judged by
     * WTCDateUtils.betweenDate. A roster whose archive is missing from the map, or that has no
     * roster date, is kept as well.
     */
    public List<DynamicObject> getNormalAttStatusRosterDys(List<DynamicObject> rosterDys, Map<Long, DynamicObject> attFileBoDyMap) {
        return rosterDys.stream().filter(dy -> {
            long attFileBaseBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase");
            DynamicObject attFileDy = attFileBoDyMap.get(attFileBaseBoId);
            Date rosterDate = dy.getDate("rosterdate");
            if(attFileDy == null || rosterDate == null){
                return true;
            }
            return WTCDateUtils.betweenDate(rosterDate, attFileDy.getDate("startdate"),
                    attFileDy.getDate("enddate"));
        }).collect(Collectors.toList());
    }

    /*
    * 校验同员工，排班日跟前/后一天排班时间是否重叠
     */
    private void validShiftIntersection(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData, List<DynamicObject> notNeedValidateDys
    ,List<ShiftInfoVo> shiftInfoVos) {
        // Flow: first check overlaps among the submitted records themselves, then group the
        // survivors into runs of consecutive days and compare each run's ends with the stored
        // neighbouring days. Days that fail are removed at the end.
        List<DynamicObject> successList = result.getSuccessList();
        // With no stored rosters the method returns at once, so not even overlaps among the
        // submitted records are checked.
        if (CollectionUtils.isEmpty(successList) || alreadyExistPersonRosterData == null || alreadyExistPersonRosterData.length == 0) {
            return;
        }
        // All keys here are archive id + yyyy-MM-dd date + roster type joined with no separator;
        // for example archive 7, date D and type 1 give "7D1". SimpleDateFormat is not
        // thread-safe, so each call creates its own formatter and passes it down.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Stored rosters by archive, date and type. Later duplicates replace earlier ones.
        Map<String, DynamicObject> alreadyExistRosterDyMap = Arrays.stream(alreadyExistPersonRosterData)
                //key可能重复，重复时保留后者
                .collect(Collectors.toMap(dy -> getAttFileBoId(dy) + date2Str(dy.getDate(ROSTER_DATE), sdf) + dy.getString(ROSTER_TYPE), dy -> dy,(e1,e2)->e2));

        // Stored shift ids. Plan rosters without a shift are left out, so a missing plan key later
        // reads as "no shift". Actual rosters stay in even with shift 0, which marks a stop.
        Map<String, Long> alreadyExistRosterShifts = Arrays.stream(alreadyExistPersonRosterData)
                .filter(dy -> !RosterTypeEnum.PLAN.getValue().equals(dy.getString(ROSTER_TYPE)) || getShiftId(dy) != 0)
                .collect(Collectors.toMap(dy -> getAttFileBoId(dy) + date2Str(dy.getDate(ROSTER_DATE), sdf) + dy.getString(ROSTER_TYPE), dy -> getShiftId(dy),(e1,e2)->e2));

        // The same filter applied to the submitted records: a shiftless actual record stays in the
        // map as a stop.
        Map<String, DynamicObject> personRosterDyMap = successList.stream()
                .filter(dy -> !RosterTypeEnum.PLAN.getValue().equals(dy.getString(ROSTER_TYPE)) || getShiftId(dy) != 0)
                .collect(Collectors.toMap(dy -> getAttFileBoId(dy) + date2Str(dy.getDate(ROSTER_DATE), sdf) + dy.getString(ROSTER_TYPE), dy -> dy,(e1,e2)->e2));
        Map<String, Long> personRosterShifts = successList.stream()
                .filter(dy -> !RosterTypeEnum.PLAN.getValue().equals(dy.getString(ROSTER_TYPE)) || getShiftId(dy) != 0)
                .collect(
                        Collectors.toMap(dy -> getAttFileBoId(dy) + date2Str(dy.getDate(ROSTER_DATE), sdf) + dy.getString(ROSTER_TYPE), this::getShiftId,(e1,e2)->e2));

        // When no shift info is given, versions are loaded now for the submitted shifts, and later
        // for the stored shifts as well.
        boolean isEmptyShiftInfos = shiftInfoVos == null || shiftInfoVos.isEmpty();
        RosterDataService instance = RosterDataService.getInstance();
        if(isEmptyShiftInfos){
            shiftInfoVos =  RosterDataService.getInstance().queryShiftHisInfoByBoId(new HashSet<>(personRosterShifts.values()));
        }

        //处理本次排班数据自身班次时间重叠的
        validateSelfShiftIntersection(result, personRosterDyMap,personRosterShifts, shiftInfoVos);

        // Runs of consecutive days per archive, built from the survivors. If no survivor has a
        // shift there is nothing to compare with stored data.
        Map<Long, List<List<DynamicObject>>> rosterSerialMap = genRosterSerial(result, alreadyExistRosterDyMap, sdf);
        if(rosterSerialMap.size() == 0){
            return;
        }


        // Dates of submitted actual and plan stops. A neighbouring day on one of these dates is
        // treated as having no shift. The lists hold bare dates, without archive ids.
        List<String> deleteActualDateList = successList.stream().filter(dy -> RosterTypeEnum.ACTUAL.getValue().equals(dy.getString(ROSTER_TYPE)))
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0)
                .map(dy -> date2Str(dy.getDate(ROSTER_DATE),sdf)).collect(Collectors.toList());

        List<String> deletePlanDateList = successList.stream().filter(dy -> RosterTypeEnum.PLAN.getValue().equals(dy.getString(ROSTER_TYPE)))
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0)
                .map(dy -> date2Str(dy.getDate(ROSTER_DATE),sdf)).collect(Collectors.toList());

        // The RM stop records set aside by the caller count as stops here too.
        if(!CollectionUtils.isEmpty(notNeedValidateDys)){
            List<String> notNeedValidateActualDate = notNeedValidateDys.stream().filter(dy -> RosterTypeEnum.ACTUAL.getValue().equals(dy.getString(ROSTER_TYPE)))
                    .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0)
                    .map(dy -> date2Str(dy.getDate(ROSTER_DATE),sdf)).collect(Collectors.toList());
            List<String> notNeedValidatePlanDate = notNeedValidateDys.stream().filter(dy -> RosterTypeEnum.PLAN.getValue().equals(dy.getString(ROSTER_TYPE)))
                    .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0)
                    .map(dy -> date2Str(dy.getDate(ROSTER_DATE),sdf)).collect(Collectors.toList());
            deleteActualDateList.addAll(notNeedValidateActualDate);
            deletePlanDateList.addAll(notNeedValidatePlanDate);
        }

        // Only a self-loaded shift list is extended with the stored shifts' versions; a list
        // supplied by the caller is used as given.
        if(isEmptyShiftInfos){
            shiftInfoVos.addAll(instance.queryShiftHisInfoByBoId(new HashSet<>(alreadyExistRosterShifts.values())));
        }

        // Compares the run ends with the stored neighbouring days. The returned keys are archive
        // id + date for every failing day.
        Map<String,Boolean> haveIntersectionMap = validIntersectionWithExistRosterData(rosterSerialMap,
                shiftInfoVos, result.getFailList(), alreadyExistRosterShifts, deleteActualDateList,deletePlanDateList,sdf);
        if(haveIntersectionMap.size() > 0){
            // Removes every record on a failing archive day, plan and actual alike, because the
            // key carries no roster type.
            removeFailDateRosterDy(result.getSuccessList(), haveIntersectionMap,sdf);
        }

    }

    private String date2Str(Date date, SimpleDateFormat sdf) {
        return sdf.format(date);
    }

    /**
     * Drops each success record whose archive id + date key was marked as overlapping.
     */
    private void removeFailDateRosterDy(List<DynamicObject> successList, Map<String, Boolean> haveIntersectionMap,SimpleDateFormat sdf) {
        Iterator<DynamicObject> iterator = successList.iterator();
        while(iterator.hasNext()){
            DynamicObject dy = iterator.next();
            long attFileBaseBoId = getAttFileBoId(dy);
            String dateStr = date2Str(dy.getDate(ROSTER_DATE), sdf);
            Boolean exist = haveIntersectionMap.get(attFileBaseBoId + dateStr);
            if(exist != null){
                iterator.remove();
            }
        }
    }

    /**
     * For each run, walks inward from the first day comparing with the previous day, and from the
     * last day comparing with the next day. A single-day run checks both neighbours in one call.
     */
    private Map<String, Boolean> validIntersectionWithExistRosterData(Map<Long, List<List<DynamicObject>>> rosterSerialMap,
                                                                      List<ShiftInfoVo> shiftInfoVos, List<FailMsgVo> failMsgVoList,
                                                                      Map<String, Long> personRosterShifts,
                                                                      List<String> deleteActualDateList, List<String> deletePlanDateList,SimpleDateFormat sdf) {
        Map<String,Boolean> haveIntersectionMap = new HashMap<>(16);
        // Stops a day from being checked twice in one walk. It is cleared between a run's forward
        // and backward walks, but otherwise carries over between runs; its keys include the
        // archive id, so archives do not mix.
        Set<String> alreadyValidDate = new HashSet<>(16);

        // Shift versions grouped by shift boid for getShiftVersionInfo.
        Map<Long, List<ShiftInfoVo>> shiftBoIdMap = shiftInfoVos.stream()
                .collect(Collectors.groupingBy(ShiftInfoVo::getBoid));
        for (Map.Entry<Long, List<List<DynamicObject>>> entry : rosterSerialMap.entrySet()) {
            List<List<DynamicObject>> stackList = entry.getValue();
            for (List<DynamicObject> list : stackList) {
                // A single-day run goes through the both-neighbours branch of
                // validFirstAndLastDate.
                if(list.size() == 1){
                    validFirstAndLastDate(list,0,personRosterShifts,shiftBoIdMap,haveIntersectionMap,alreadyValidDate,true,
                            failMsgVoList,deleteActualDateList,deletePlanDateList,sdf);
                }else {
                    validFirstAndLastDate(list,0,personRosterShifts,shiftBoIdMap,haveIntersectionMap,alreadyValidDate,true,
                            failMsgVoList,deleteActualDateList,deletePlanDateList,sdf);
                    // Clearing lets the backward walk revisit days the forward walk already
                    // checked. For example, in a run D1..D3 where D1 fails forward, D3 can still
                    // be checked backward.
                    alreadyValidDate.clear();
                    validFirstAndLastDate(list,list.size()-1,personRosterShifts,shiftBoIdMap,haveIntersectionMap,alreadyValidDate,false,
                            failMsgVoList,deleteActualDateList,deletePlanDateList,sdf);
                }
            }
        }
        return haveIntersectionMap;
    }

    /**
    * 1、从连续排班数据的首条或末条开始，按天往前或往后逐条遍历。
    * 2、判断当前日的班次时间与前一天或后一天的班次时间是否存在交集。
    * 3、前一天或后一天被停班的日期，按无班次处理。
    * */
    private void validFirstAndLastDate(List<DynamicObject> list, int index,
                                       Map<String, Long> personRosterShifts, Map<Long, List<ShiftInfoVo>> shiftBoIdMap,
                                       Map<String, Boolean> haveIntersectionMap, Set<String> alreadyValidDate,
                                       boolean ahead, List<FailMsgVo> failMsgVoList,
                                       List<String> deleteActualDateList, List<String> deletePlanDateList,
                                       SimpleDateFormat sdf) {
        // Recursion stops when the index moves past either end of the run.
        if(index >= list.size() || index < 0){
            return;
        }

        DynamicObject currentDy = list.get(index);
        long attFileBaseBoId = getAttFileBoId(currentDy);
        Date currentDate = currentDy.getDate(ROSTER_DATE);
        String currentDateStr = date2Str(currentDate, sdf);
        // Each archive day is checked at most once per walk.
        if(alreadyValidDate.contains(attFileBaseBoId + currentDateStr)){
            return;
        }
        alreadyValidDate.add(attFileBaseBoId + currentDateStr);

        long currentShiftBoId = getShiftId(currentDy);
        // ahead=true compares with the previous day; false compares with the next day.
        Date previousOrNextDate = WTCDateUtils.getCustomDate(currentDate, ahead ? -1 : 1);
        String previousOrNextDateStr = date2Str(previousOrNextDate, sdf);


        // The neighbouring shift is the stored one, not a submitted one. A stop in this batch on
        // that date forces 0; otherwise the stored actual shift is used, and the stored plan only
        // when no actual is stored.
        Long previousOrNextActualShiftBoId =  deleteActualDateList.contains(previousOrNextDateStr)
                ? Long.valueOf(0L) : personRosterShifts.get(attFileBaseBoId + previousOrNextDateStr + RosterTypeEnum.ACTUAL.getValue());
        Long previousOrNextPlanRosterBoId = deletePlanDateList.contains(previousOrNextDateStr)
                ? Long.valueOf(0L) : personRosterShifts.get(attFileBaseBoId + previousOrNextDateStr + RosterTypeEnum.PLAN.getValue());
        Long previousOrNextShiftBoId = previousOrNextActualShiftBoId != null
                ? previousOrNextActualShiftBoId : previousOrNextPlanRosterBoId;

        ShiftInfoVo currentShiftVersionInfo = RosterDataService.getInstance()
                .getShiftVersionInfo(shiftBoIdMap.get(currentShiftBoId), currentDate);
        ShiftInfoVo previousOrNextShiftVersionInfo = RosterDataService.getInstance()
                .getShiftVersionInfo(shiftBoIdMap.get(previousOrNextShiftBoId), previousOrNextDate);
        // Both versions must exist, and neither may be flagged isOffNonPlan, before their time
        // spans are compared.
        boolean previousOrNextCondition = currentShiftVersionInfo != null && previousOrNextShiftVersionInfo != null
                && !currentShiftVersionInfo.isOffNonPlan() && !previousOrNextShiftVersionInfo.isOffNonPlan();

        // A multi-day run is walked in one direction per call; a single-day run compares both of
        // its neighbours at once.
        if(list.size() > 1) {
            if(previousOrNextCondition
                    && isShiftPeriodIntersection(currentShiftVersionInfo, previousOrNextShiftVersionInfo, ahead)){
                // Marking the day as failed lets removeFailDateRosterDy drop its records
                // afterwards.
                haveIntersectionMap.put(attFileBaseBoId + currentDateStr, Boolean.TRUE);

                // The recursion then steps inward. Example: run D2..D4 and D2 overlaps stored D1,
                // so D2 fails. Since D2 will not be saved, D3 is next compared with the stored D2,
                // and so on until a day has no overlap.
                String compareDateStrs = WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(previousOrNextDateStr, "yyyy-MM-dd");
                addInterSectionFailMsg(failMsgVoList, currentDy, attFileBaseBoId, currentShiftBoId, currentDateStr,
                        compareDateStrs,currentShiftVersionInfo);
                //继续沿同一方向校验相邻的排班
                validFirstAndLastDate(list, ahead ? ++index : --index, personRosterShifts, shiftBoIdMap,
                        haveIntersectionMap,alreadyValidDate,ahead,failMsgVoList,deleteActualDateList,deletePlanDateList,sdf);
            }
        } else {
            // Single-day run: also looks up the next day with the same stop-first,
            // actual-then-plan rule.
            Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);
            String nextDateStr = date2Str(nextDate, sdf);
            Long nextActualShiftBoId =  deleteActualDateList.contains(nextDateStr)
                    ? Long.valueOf(0L) : personRosterShifts.get(attFileBaseBoId + nextDateStr + RosterTypeEnum.ACTUAL.getValue());
            Long nextPlanRosterBoId = deletePlanDateList.contains(nextDateStr)
                    ? Long.valueOf(0L) : personRosterShifts.get(attFileBaseBoId + nextDateStr + RosterTypeEnum.PLAN.getValue());
            Long nextShiftBoId = nextActualShiftBoId != null ? nextActualShiftBoId : nextPlanRosterBoId;

            ShiftInfoVo nextShiftVersionInfo = RosterDataService.getInstance()
                    .getShiftVersionInfo(shiftBoIdMap.get(nextShiftBoId), nextDate);
            boolean nextCondition = currentShiftVersionInfo != null && nextShiftVersionInfo != null
                    && !currentShiftVersionInfo.isOffNonPlan() && !nextShiftVersionInfo.isOffNonPlan();
            List<String> dateList = new ArrayList<>(2);

            // For the previous neighbour isShiftPeriodIntersection gets true; for the next
            // neighbour it gets false.
            if(previousOrNextCondition
                    && isShiftPeriodIntersection(currentShiftVersionInfo, previousOrNextShiftVersionInfo, true)){
                dateList.add(previousOrNextDateStr);
            }
            if(nextCondition && isShiftPeriodIntersection(currentShiftVersionInfo, nextShiftVersionInfo, false)){
                dateList.add(nextDateStr);
            }

            // One fail entry lists both overlapping neighbour dates, joined by commas.
            if(!CollectionUtils.isEmpty(dateList)){
                haveIntersectionMap.put(attFileBaseBoId + currentDateStr, Boolean.TRUE);
                String compareDateStrs = dateList.stream()
                        .map(dateStr -> WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(dateStr, "yyyy-MM-dd"))
                        .collect(Collectors.joining(","));
                addInterSectionFailMsg(failMsgVoList, currentDy, attFileBaseBoId, currentShiftBoId, currentDateStr,
                        compareDateStrs,currentShiftVersionInfo);
            }
        }
    }

    /**
     * Builds a SHIFT_OVERLAP_VALID failure. Its message holds the current shift name (empty when
     * there is no version), the current date and the compared date or dates, all in the user's
     * date format.
     */
    private void addInterSectionFailMsg(List<FailMsgVo> failMsgVoList, DynamicObject dy,
                                        Long attFileBaseBoId, Long shiftBoId, String currentDateStr, String comparingDateStr,
                                        ShiftInfoVo currentShiftVersionInfo) {
        FailMsgVo failMsgVo = getFailMsgVo(getEmployeeId(dy), attFileBaseBoId, currentDateStr,
                dy.getString(ROSTER_TYPE), shiftBoId);
        String failMsg = MessageFormat.format(RosterKDString.SHIFT_OVERLAP_VALID_STRING.loadKDString(),
                currentShiftVersionInfo == null ? "" : currentShiftVersionInfo.getName(),
                WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(currentDateStr, "yyyy-MM-dd"), comparingDateStr);
        failMsgVo.setFailMsg(failMsg);
        failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType());
        failMsgVoList.add(failMsgVo);
    }


    /**
     * Groups the records left after the self check into runs of consecutive days per archive,
     * ordered by date. For each day it picks the roster in force through getActualUsedRosterDy.
     * Note that it also sorts the result's success list in place.
     */
    private Map<Long, List<List<DynamicObject>>> genRosterSerial(RosterValidateResult result, Map<String, DynamicObject> alreadyExistRosterDyMap
            , SimpleDateFormat sdf) {
        Map<Long, List<List<DynamicObject>>> rosterSerialMap = Maps.newHashMapWithExpectedSize(16);
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return rosterSerialMap;
        }
        // 按排班日排序
        successList.sort(Comparator.comparing(dy -> dy.getDate(ROSTER_DATE)));
        // Records that take part in the run building: submitted records with a shift, plus stored
        // plan rosters standing in for stops.
        List<DynamicObject> needValidList = Lists.newArrayListWithExpectedSize(successList.size());

        // If records share an archive-date-type key, the later one wins.
        Map<String, DynamicObject> successMap = successList.stream()
                .collect(Collectors.toMap(dy -> getAttFileBoId(dy) + WTCDateUtils.date2Str(dy.getDate(ROSTER_DATE), "yyyy-MM-dd")
                        + dy.getString(ROSTER_TYPE), dy -> dy,
                        (e1, e2) -> e2));
        // A stop is replaced by the day's plan. If the batch has its own plan record for that day,
        // that record already appears when it has a shift; otherwise the stored plan is used when
        // one exists.
        for (DynamicObject dy : successList) {
            Long shiftId = getShiftId(dy);
            if (shiftId != 0L) {
                needValidList.add(dy);
                continue;
            }
            String key = getAttFileBoId(dy) + date2Str(dy.getDate(ROSTER_DATE), sdf) + RosterTypeEnum.PLAN.getValue();
            DynamicObject currentPlanDy = successMap.get(key);
            if (currentPlanDy != null ) {
                continue;
            }
            DynamicObject planDy = alreadyExistRosterDyMap.get(key);
            if (planDy != null) {
                needValidList.add(planDy);
            }
        }
        //筛选出有班次的排班数据
        Map<Long, List<DynamicObject>> personRosterMap = needValidList.stream().filter(dy -> getShiftId(dy) != 0)
                .collect(Collectors.groupingBy(this::getAttFileBoId));
        // Each archive's records are turned into runs separately.
        for (Map.Entry<Long, List<DynamicObject>> entry : personRosterMap.entrySet()) {
            Long attFileBoId = entry.getKey();
            List<DynamicObject> rosterList = entry.getValue();
            // Two stable sorts: the second orders by roster type while keeping date order within
            // each type. The map below keeps the first record for each date and type.
            rosterList.sort(Comparator.comparing(dy -> dy.getDate(ROSTER_DATE)));
            rosterList.sort(Comparator.comparing(dy -> dy.getString(ROSTER_TYPE)));
            Map<String, DynamicObject> rosterDateAndTypeDyMap = rosterList.stream().collect(Collectors.toMap(
                    //同日同类型存在多条排班数据时，取第一条
                    dy -> date2Str(dy.getDate(ROSTER_DATE),sdf) + dy.getString(ROSTER_TYPE), dy -> dy,(e1,e2)->e1));
            // 构造日连续序列
            List<Date> list = rosterList.stream().map(dy -> dy.getDate(ROSTER_DATE)).distinct().collect(Collectors.toList());
            // 按从后往前的顺序对日期进行遍历
            Collections.reverse(list);
            // A date is pushed onto the latest stack when it is exactly one day before that
            // stack's top; otherwise it starts a new stack. Walking D5, D3, D2 gives the stacks
            // [D5] and [D3, D2].
            List<Stack<Date>> stackList = new ArrayList<>(10);
            Stack<Date> stack = new Stack<>();
            stackList.add(stack);
            for (Date date : list) {
                if (stack.isEmpty()) {
                    stack.push(date);
                } else {
                    // Compares date + 1 with the top of the latest stack; only exact equality
                    // continues the run.
                    if (WTCDateUtils.getCustomDate(date, 1).compareTo(stackList.get(stackList.size() - 1).peek()) != 0) {
                        Stack<Date> newStack = new Stack<>();
                        newStack.push(date);
                        stackList.add(newStack);
                    } else {
                        stackList.get(stackList.size() - 1).push(date);
                    }
                }
            }
            // 按出栈的顺序排序
            List<List<DynamicObject>> dyListList = new ArrayList<>(10);
            // Popping each stack gives its dates in ascending order. A new list starts whenever a
            // popped date is not the day after the last entry of the latest list.
            List<DynamicObject> dyList = new ArrayList<>(10);
            dyListList.add(dyList);
            for (Stack<Date> dateStack : stackList) {
                while (!dateStack.isEmpty()) {
                    Date pop = dateStack.pop();
                    String rosterDateStr = date2Str(pop,sdf);
                    DynamicObject actualDy = rosterDateAndTypeDyMap.get(rosterDateStr + RosterTypeEnum.ACTUAL.getValue());
                    DynamicObject planDy = rosterDateAndTypeDyMap.get(rosterDateStr + RosterTypeEnum.PLAN.getValue());
                    // For each popped date, a shifted actual roster wins over plan; a shiftless
                    // actual falls back to the plan roster.
                    DynamicObject dy = getActualUsedRosterDy(actualDy, planDy, alreadyExistRosterDyMap,sdf);

                    List<DynamicObject> lastDyList = dyListList.get(dyListList.size() - 1);
                    if (CollectionUtils.isEmpty(dyList)) {
                        dyList.add(dy);
                    } else if (WTCDateUtils.getCustomDate(pop, -1).compareTo(lastDyList.get(lastDyList.size() - 1).getDate(ROSTER_DATE)) != 0) {
                        List<DynamicObject> newDyList = new ArrayList<>(10);
                        newDyList.add(dy);
                        dyListList.add(newDyList);
                    } else {
                        lastDyList.add(dy);
                    }
                }
            }
            rosterSerialMap.put(attFileBoId, dyListList);
        }
        return rosterSerialMap;
    }

    /**
     * The actual roster wins unless it has no shift. In that case the day's plan roster is used,
     * taken first from the batch and then from stored data. The result may be null when no plan is
     * found either way.
     */
    private DynamicObject getActualUsedRosterDy(DynamicObject actualDy, DynamicObject planDy,
                                                Map<String, DynamicObject> alreadyExistRosterDyMap,SimpleDateFormat sdf) {
        if(actualDy != null) {
            if(WTCDynamicObjectUtils.getBaseDataId(actualDy, "shift") == 0) {
                long attFileBaseBoId = getAttFileBoId(actualDy);
                Date rosterDate = actualDy.getDate(ROSTER_DATE);
                return planDy != null ? planDy : alreadyExistRosterDyMap.get(
                        attFileBaseBoId + date2Str(rosterDate,sdf) + RosterTypeEnum.PLAN.getValue());
            }
            return actualDy;
        }
        return planDy;
    }

    /**
     * 校验自身班次时间线是否有重叠
     */
    private List<ShiftInfoVo> validateSelfShiftIntersection(RosterValidateResult result, Map<String, DynamicObject> personRosterDyMap,
                                                  Map<String, Long> personRosterShifts, List<ShiftInfoVo> shiftInfoVos) {
        // Compares each submitted day with the next day inside the batch only. On an overlap it
        // fails the current record and removes both days, plan and actual, from both maps.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return shiftInfoVos;
        }
        RosterDataService instance = RosterDataService.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Shift versions grouped by shift boid for version lookups by date.
        Map<Long, List<ShiftInfoVo>> shiftBoIdMap = shiftInfoVos.stream()
                .collect(Collectors.groupingBy(ShiftInfoVo::getBoid));

        // Sorting by date makes the walk move forward through each archive's days.
        successList.sort(Comparator.comparing(dy -> dy.getDate(ROSTER_DATE)));

        List<FailMsgVo> failList = result.getFailList();
        for (DynamicObject dy : successList) {
            long attFileBaseBoId = getAttFileBoId(dy);
            Date currentDate = dy.getDate(ROSTER_DATE);
            Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);

            String currentDateStr = date2Str(currentDate, sdf);
            String nextDateStr = date2Str(nextDate, sdf);

            String currentActualKey = attFileBaseBoId + currentDateStr + RosterTypeEnum.ACTUAL.getValue();
            String currentPlanKey = attFileBaseBoId + currentDateStr + RosterTypeEnum.PLAN.getValue();
            // The day's actual shift takes precedence over plan. A shiftless actual is present
            // here as 0, while a shiftless plan is absent.
            Long currentActualShiftBoId = personRosterShifts.get(currentActualKey);
            Long currentPlanShiftBoId = personRosterShifts.get(currentPlanKey);
            ShiftInfoVo currentActualShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(currentActualShiftBoId), currentDate);
            ShiftInfoVo currentPlanShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(currentPlanShiftBoId), currentDate);

            List<String> intersectionList = null;
            // The current shift is the actual one when present, otherwise the plan one. A day with
            // neither is not checked.
            if (currentActualShiftBoId != null) {
                intersectionList = validIntersection(attFileBaseBoId, currentActualShiftInfoVo, currentDate, instance,
                        shiftBoIdMap,personRosterShifts,sdf);
            } else if (currentPlanShiftBoId != null) {
                intersectionList = validIntersection(attFileBaseBoId, currentPlanShiftInfoVo, currentDate, instance,
                        shiftBoIdMap,personRosterShifts,sdf);
            }
            if (CollectionUtils.isEmpty(intersectionList)) {
                continue;
            }
            // The fail entry uses the triggering record's roster type but the shift id of the
            // day's actual entry, or of the plan entry when there is no actual.
            FailMsgVo failMsgVo = getFailMsgVo(getEmployeeId(dy), attFileBaseBoId, currentDateStr,
                    dy.getString(ROSTER_TYPE), currentActualShiftBoId != null ? currentActualShiftBoId : currentPlanShiftBoId);
            ShiftInfoVo currShiftVo =  currentActualShiftInfoVo == null ? currentPlanShiftInfoVo : currentActualShiftInfoVo;
            String failMsg = MessageFormat.format(RosterKDString.SHIFT_OVERLAP_VALID_STRING.loadKDString(), currShiftVo == null ? "" : currShiftVo.getName()
                    , WTSDateUtils.userDate2Str(currentDate), WTSDateUtils.userDate2Str(nextDate));

            failMsgVo.setFailMsg(failMsg);
            failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType());
            failList.add(failMsgVo);

            String nextActualKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.ACTUAL.getValue();
            String nextPlanKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.PLAN.getValue();
            // Both days leave the maps, but only the current day gets a fail entry. When the loop
            // reaches the removed next day its keys are gone, so it is skipped.
            personRosterShifts.remove(currentActualKey);
            personRosterShifts.remove(currentPlanKey);

            personRosterShifts.remove(nextActualKey);
            personRosterShifts.remove(nextPlanKey);

            personRosterDyMap.remove(currentActualKey);
            personRosterDyMap.remove(currentPlanKey);
            personRosterDyMap.remove(nextActualKey);
            personRosterDyMap.remove(nextPlanKey);
        }
        // The survivors are whatever is left in personRosterDyMap, in that map's order.
        successList = new ArrayList<>(personRosterDyMap.values());
        result.setSuccessList(successList);
        return shiftInfoVos;
    }

    /**
     * Returns the next day's two keys when the current shift overlaps the next day's shift (actual
     * preferred over plan); otherwise it returns an empty list.
     */
    private List<String> validIntersection(long attFileBaseBoId, ShiftInfoVo currentShiftInfoVo,
                                           Date currentDate, RosterDataService instance,
                                           Map<Long, List<ShiftInfoVo>> shiftBoIdMap,
                                           Map<String, Long> personRosterShifts,SimpleDateFormat sdf) {
        List<String> intersectionList = new ArrayList<>(10);
        Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);
        String nextDateStr = date2Str(nextDate, sdf);
        String nextActualKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.ACTUAL.getValue();
        String nextPlanKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.PLAN.getValue();
        Long nextActualShiftBoId = personRosterShifts.get(nextActualKey);
        Long nextPlanShiftBoId = personRosterShifts.get(nextPlanKey);
        Long nextShiftBoId = nextActualShiftBoId != null ? nextActualShiftBoId : nextPlanShiftBoId;
        // Sets the roster date on the current version object first, because
        // isShiftPeriodIntersection builds its timeline from getRosterDate.
        if (currentShiftInfoVo != null && nextShiftBoId != null) {
            currentShiftInfoVo.setRosterDate(currentDate);
            ShiftInfoVo nextShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(nextShiftBoId), nextDate);
            if (nextShiftInfoVo == null || nextShiftInfoVo.isOffNonPlan()) {
                return intersectionList;
            }
            // Passing false means the other shift is treated as the next day's shift.
            if (isShiftPeriodIntersection(currentShiftInfoVo, nextShiftInfoVo, false)) {
                intersectionList.add(nextActualKey);
                intersectionList.add(nextPlanKey);
                return intersectionList;
            }
            return intersectionList;
        }
        return intersectionList;
    }

    /**
     * 排班并发校验
     *
     * @param result             排班校验结果集
     * @param attFileBaseBoIdSet 选中的排班信息
     */
    private void validRosterConcurrent(RosterValidateResult result, Set<Long> attFileBaseBoIdSet,
                                       long logBillId, boolean isSyncRoster) {
        // Logs whether the sync shortcut applies.
        LOG.info("RosterValidateService.validRosterConcurrent ...start,isSyncRoster={}", isSyncRoster);
        //同步排班不需要校验并发
        if (isSyncRoster) {
            return;
        }
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList) || CollectionUtils.isEmpty(attFileBaseBoIdSet)) {
            return;
        }
        List<FailMsgVo> failList = result.getFailList();
        // Asks RosterLogService which of these archives are still under a roster operation,
        // passing this log bill id along.
        List<Long> underRosterAttFile = RosterLogService.getInstance().queryUnderRosterInfos(new ArrayList<>(attFileBaseBoIdSet), logBillId);
        if (CollectionUtils.isEmpty(underRosterAttFile)) {
            return;
        }
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            // Builds the fail entry from the record's own fields; it is used only when the archive
            // is busy.
            FailMsgVo failMsgVo = getFailMsgVoByDy(dynamicObject);
            if (underRosterAttFile.contains(failMsgVo.getAttFileBaseBoId())) {
                failMsgVo.setFailMsg(ResManager.loadKDString(
                        "有正在进行中的排班操作。", "RosterValidateService_12",
                        "wtc-wts-business"));
                failMsgVo.setValidateType(RosterValidTypeEnum.CONCURRENT_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
        LOG.info("RosterValidateService.validRosterConcurrent ...end");
    }

    /**
     * 班次最早生效日期校验
     *
     * @param result 排班校验结果集
     */
    private void validShiftEarliestEffDate(RosterValidateResult result) {
        // Fails records dated before their shift's first effective date.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validShiftEarliestEffDate ...start, successList.size:{}", successList.size());
        // Includes shift id 0 from stops; the loop skips those.
        Set<Long> shiftBoIdSet = successList.stream().map(this::getShiftId).collect(Collectors.toSet());
        LOG.info("RosterValidateService.validShiftEarliestEffDate  shiftBoIdSet:{}", shiftBoIdSet);
        Map<Long, Tuple<Date, String>> earliestEffDateMap =
                RosterDataService.getInstance().getShiftEarliestEffDate(shiftBoIdSet);

        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            FailMsgVo failMsgVo = getFailMsgVoByDy(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            Long shiftBoId = getShiftId(dynamicObject);
            if (shiftBoId == 0) {
                //停班排班不需要校验
                continue;
            }
            // A shift with no first-date entry is not checked.
            Tuple<Date, String> tuple = earliestEffDateMap.get(shiftBoId);
            if (tuple == null) {
                continue;
            }
            Date firstBsed = tuple.getKey();
            // The comparison is strict: for a shift first effective on day 10, a roster on day 9
            // fails and a roster on day 10 passes. The message shows the roster date and the
            // tuple's text value.
            if (rosterDate.before(firstBsed)) {
                String failMsg = MessageFormat.format(RosterKDString.EFF_FIRST_START_DATE_STRING.loadKDString(),
                        WTSDateUtils.userDate2Str(rosterDate), tuple.getValue());
                failMsgVo.setFailMsg(failMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * Checks shift rights in two layers. The operator must have the shift among the shifts
     * authorised in any admin org. When shift-group auth is on, the rostered person's archive
     * version on that day must also belong to an admin org whose authorised shifts include it.
     */
    private void validShiftPerm(RosterValidateResult result, boolean isSyncRosterOpType, RosterAddLogParam addLogParam) {
        if (isSyncRosterOpType) {
            return;
        }

        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        // System setting that switches the second layer, the check of the rostered person's admin
        // org, on or off.
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        Map<String,String> paramMap = Maps.newHashMap();
        paramMap.put("checkRightAppId",addLogParam.getCheckRightAppId());
        // Authorised shifts per admin org for the app id in the param. The union of all these sets
        // is what the operator check uses.
        Map<Long, Set<Long>> shiftIdOfHasRightMap = ShiftGroupService.getInstance().getAuthShiftOfAdminOrg(paramMap);
        Set<Long> shiftIdOfHasRightSet = shiftIdOfHasRightMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        LOG.info("RosterValidateService.validShiftPerm ...start, successList.size:{}", successList.size());

        List<FailMsgVo> failMsgVos = Lists.newArrayList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            //停班不校验
            if (shiftBoId == 0) {
                continue;
            }
            // The operator layer can be switched off through the ignore set. The person layer
            // still runs when shift-group auth is on.
            if (!addLogParam.getIgnoreValidaTypes().contains(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType()) && (
                    CollectionUtils.isEmpty(shiftIdOfHasRightSet) ||
                    !shiftIdOfHasRightSet.contains(shiftBoId))) {
                //用户无班次权限
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
                failMsgVos.add(failMsgVo);
                iterator.remove();
            } else if (shiftGrpAuth) {
                // Looks up the archive version in force on the roster date in the context. If
                // there is no version, or its admin org has no authorised set, the person check
                // fails.
                DynamicObject attFileVersionDy = RosterContext.get()
                        .getAttFileVersionDy(attFileBaseBoId, rosterDate, rosterDate, false);
                Set<Long> shiftIds = attFileVersionDy == null ? null
                        : shiftIdOfHasRightMap.get(WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy,
                        "affiliateadminorg"));
                if (shiftIds == null || !shiftIds.contains(shiftBoId)) {
                    //被操作人无班次权限
                    FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType());
                    failMsgVos.add(failMsgVo);
                    iterator.remove();
                }
            }
        }
        // Shift numbers and names are loaded in one query after the loop. A shift with no entry
        // shows as an empty label.
        if (!failMsgVos.isEmpty()) {
            Set<Long> shiftBoIdSet = failMsgVos.stream().map(FailMsgVo::getShiftBoId).collect(Collectors.toSet());
            Map<Long, Tuple<String, String>> shiftInfoMap = WTCDynamicObjectUtils.queryIdNumberMap("wtbd_shift", shiftBoIdSet);
            for (FailMsgVo failMsgVo : failMsgVos) {
                Tuple<String, String> shiftInfo = shiftInfoMap.get(failMsgVo.getShiftBoId());
                if (RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType().equals(failMsgVo.getValidateType())) {
                    failMsgVo.setFailMsg(String.format(ResManager.loadKDString(
                            "%1$s: 您未有该班次使用权限，不可%2$s。",
                            "RosterValidateService_05",
                            "wtc-wts-business"), shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue()),
                            addLogParam.operateType.getOperateName().loadKDString()));
                } else {
                    failMsgVo.setFailMsg(ResManager.loadKDString(
                            "%1$s: 被排班人未有该班次使用权限，请先将该班次添加至班次组并分配给该人员所属挂靠行政组织后再重新操作。",
                            "RosterValidateService_18",
                            "wtc-wts-business", shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue())));
                }
            }
        }

        result.getFailList().addAll(failMsgVos);
    }

    private void validIsExistDateTypeAndDateAttr(RosterValidateResult result, RosterOpTypeEnum opTypeEnum) {
        // Fails records missing a date type or date property. In an admin-org batch, such records
        // without a shift are dropped silently, with no fail entry.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validIsExistDateTypeAndDateAttr ...start , successList.size:{}", successList.size());
        // The message is built once, with the operation name filled in.
        String failMsg = String.format(ResManager.loadKDString(
                "当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。",
                "RosterValidateService_07",
                "wtc-wts-business"), opTypeEnum.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);

            long dateType = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "datetype");
            long dateProperty = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "dateproperty");
            // A zero id means the field is empty.
            if (dateType == 0 || dateProperty == 0) {
                if ((shiftBoId != null && shiftBoId != 0)
                        || opTypeEnum != RosterOpTypeEnum.BATCH_ROSTER_ADMINORG) {
                    // 当日未存在日期属性与日期类型，不可 操作，请确认当日是否已关联工作日程表。
                    // 批量排班需要忽略停班的人员
                    FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
                    failMsgVo.setFailMsg(failMsg);
                    failList.add(failMsgVo);
                    dynamicObjectIterator.remove();
                }else {
                    // Admin-org batch with no shift: the record simply leaves the success list.
                    dynamicObjectIterator.remove();
                }
            }
        }
    }

    private DynamicObject[] validSelfRosterInfo(RosterValidateResult result, Date startDate, Date endDate,
                                                RosterAddLogParam addLogParam, boolean isSyncRosterOpType) {
        // Checks each record against its stored roster of the same archive, day and type index:
        // lock first, then completed plan, then the copy-roster replace rule.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return new DynamicObject[0];
        }

        LOG.info("RosterValidateService.validSelfRosterInfo ...start , successList.size:{}", successList.size());

        List<FailMsgVo> failList = result.getFailList();
        CycleRosterBO cycleRosterBO = null;
        CopyRosterBO copyRosterBO = null;

        String completeFailMsg = null;
        // A locked stored roster blocks the record unless this is a person batch operation and the
        // submitted record itself has islock set.
        boolean isBatchOpera = RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode()
                .equals(addLogParam.operateType.getDetailCode());
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);

            // Stored rosters of the day from the context. Type 0 reads index 0; any other type
            // reads index 1.
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject personRoster = rosterDys["0".equals(rosterType) ? 0 : 1];

            //提前返回，避免后续逻辑出现空指针
            if (personRoster == null) {
                continue;
            }
            // Lock state of the stored roster; the submitted record's own islock matters only for
            // person batch operations.
            boolean isLocked = personRoster.getBoolean("islock");
            boolean isLockOperate = isBatchOpera && dynamicObject.getBoolean("islock");
            FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);

            // 锁定状态不可使用得生命周期操作
            if (isLocked && !isLockOperate) {
                failMsgVo.setFailMsg(String.format(ResManager.loadKDString(
                        "%1$s排班已锁定，不可%2$s。",
                        "RosterValidateService_06",
                        "wtc-wts-business"), RosterTypeEnum.getDesc(rosterType),
                        addLogParam.operateType.getOperateName().loadKDString()));
                failMsgVo.setValidateType(RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            } else if (personRoster.getBoolean("plancomplete") && RosterTypeEnum.PLAN.getValue().equalsIgnoreCase(rosterType)) {
                // 已完成计划排班，不可进行排班。
                if (completeFailMsg == null) {
                    // The completion message is built on first use and reused for every record
                    // after that.
                    completeFailMsg = String.format(ResManager.loadKDString(
                            "已完成计划排班，不可%1$s。",
                            "RosterValidateService_10",
                            "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
                }
                failMsgVo.setFailMsg(completeFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            } else if (isSyncRosterOpType) {
                // Sync operations leave the record in place without the replace check.
                continue;
            } else {
                FailMsgVo replaceFailMsgVo = validShiftReplace(getShiftId(personRoster), cycleRosterBO, copyRosterBO,
                        getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId));

                if (replaceFailMsgVo != null) {
                    failList.add(replaceFailMsgVo);
                    iterator.remove();
                }
            }
        }

        // Returns every stored roster in the context that has a shift, whatever its archive or
        // date, not only those of the records checked above.
        Map<Long, Map<Date, DynamicObject[]>> rosterDyMap = RosterContext.get().getRosterDyMap();
        return rosterDyMap.values().stream().flatMap(map -> map.values().stream())
                .flatMap(Arrays::stream).filter(Objects::nonNull)
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") != 0)
                .toArray(DynamicObject[]::new);
    }

    /**
     * Fails the record with REPLACE_SHIFT_VALID when a stored shift exists and the copy setting is
     * non-empty and not "1". It returns null when there is no stored shift, no copy settings, or
     * replacement is allowed.
     */
    private FailMsgVo validShiftReplace(Long personShiftBoId,
                                        CycleRosterBO cycleRosterBO, CopyRosterBO copyRosterBO, FailMsgVo failMsgVo) {
        if (personShiftBoId == 0 || copyRosterBO == null) {
            return null;
        }
        String replaceExistShift = copyRosterBO.getReplaceExistShift();
        if (HRStringUtils.isNotEmpty(replaceExistShift) &&
                !"1".equalsIgnoreCase(replaceExistShift)) {
            failMsgVo.setFailMsg(ResManager.loadKDString(
                    "当日已存在排班信息，班次不替换。", "RosterValidateService_11",
                    "wtc-wts-business"));
            failMsgVo.setValidateType(RosterValidTypeEnum.REPLACE_SHIFT_VALID.getValidType());
            return failMsgVo;
        }
        return null;
    }


    private Long getShiftId(DynamicObject rosterDy) {
        return WTCDynamicObjectUtils.getBaseDataId(rosterDy, "shift");
    }


    /**
     * 两个班次时间线是否有交叉
     * <p>
     * 被比较的，不应该是计划休息日
     *
     * @param current         当前班次
     * @param previousOrNext  前一个班次或下一个班次,前/后由isPrevious决定
     * @param isPrevious      是否是比较前一个班次
     * @return 两个班次是否有交叉
     */
    private boolean isShiftPeriodIntersection(ShiftInfoVo current, ShiftInfoVo previousOrNext, boolean isPrevious) {
        // Places both shifts on one timeline, with start and end given as seconds added to their
        // day. A next-day shift overlaps when it starts before the current one ends; a
        // previous-day shift overlaps when it ends after the current one starts. Example: the
        // current shift ends at 108000 s (06:00 the next morning). A next-day shift starting at
        // 05:00 overlaps; one starting at 08:00 does not.
        if (current.isOffNonPlan()) {
            return false;
        }
        // The neighbouring shift's day is one day before or after the current version's roster
        // date, which the caller must have set.
        Date date = WTCDateUtils.getCustomDate(current.getRosterDate(), isPrevious ? -1 : 1);
        Date currentStartTime = HRDateTimeUtils.addSecond(current.getRosterDate(), current.getStartTime());
        Date currentEndTime = HRDateTimeUtils.addSecond(current.getRosterDate(), current.getEndTime());
        Date previousOrNextStartTime = HRDateTimeUtils.addSecond(date, previousOrNext.getStartTime());
        Date previousOrNextEndTime = HRDateTimeUtils.addSecond(date, previousOrNext.getEndTime());
        // Both comparisons are strict, so shifts that only touch at the boundary do not overlap.
        return (date.after(current.getRosterDate()) && previousOrNextStartTime.before(currentEndTime))
                || (date.before(current.getRosterDate()) && currentStartTime.before(previousOrNextEndTime));
    }


    /**
     * True when at least one of the given archive versions covers the roster date, using the query
     * service's range filter with the same start and end day.
     */
    public boolean hasRosterDateAttFileBasePerm(List<DynamicObject> fileBaseList,
                                                Date rosterDate) {
        List<DynamicObject> list = AttFileQueryServiceImpl.getInstance().filterAttFileByDateRange(fileBaseList,
                rosterDate, rosterDate);
        return !CollectionUtils.isEmpty(list);
    }


    private Set<Long> getAttFileBoIds(List<DynamicObject> attFileDynamicObjectList) {
        return attFileDynamicObjectList.stream().map(this::getAttFileBoId).collect(Collectors.toSet());
    }


    private Long getAttFileBoId(DynamicObject attFileDy) {
        return WTCDynamicObjectUtils.getBaseDataId(attFileDy, "attfilebase");
    }

    private Long getEmployeeId(DynamicObject attFileDy) {
        return WTCDynamicObjectUtils.getBaseDataId(attFileDy, "employee");
    }

    /**
     * Builds the initial result. When freezing is switched off in the system settings, the input
     * list is handed over as the success list. Otherwise, records dated inside a frozen range of
     * their archive fail.
     */
    private RosterValidateResult validRosterDateFrozenStatus(List<DynamicObject> dynamicObjectList, Set<Long> attFileBaseBoIdSet, RosterOpTypeEnum operateType) {
        LOG.info("RosterValidateService.validRosterDateFrozenStatus ...start, dynamicObjectList.size:{},attFileBaseBoIdSet.size:{}",dynamicObjectList.size(),attFileBaseBoIdSet.size());
        boolean frozenParamStatus = RosterDataService.getInstance().isEnableFrozen();

        List<FailMsgVo> failMsgVoList = new ArrayList<>();
        if (!frozenParamStatus) {
            return new RosterValidateResult(dynamicObjectList, failMsgVoList);
        }
        // Frozen ranges come from a remote wtp service as a map of archive id to (start, end)
        // pairs. The cast depends on that shape.
        Map<Long, Map<Date, Date>> frozenScopeMap = (Map<Long, Map<Date, Date>>)WTCServiceHelper.invokeWtcWtpBizService("IAttStateInfoService",
                "queryFrozenScopeByFileBoId", new Object[]{new ArrayList<>(attFileBaseBoIdSet)});

        List<DynamicObject> successList = new ArrayList<>(dynamicObjectList.size());

        String failMsg = null;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);

            // Archives with no entry are not frozen.
            Map<Date, Date> frozenScope = frozenScopeMap.get(attFileBaseBoId);
            if (frozenScope != null && haveIntersection(rosterDate, frozenScope)) {
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                // The message is built on first use and shared by every frozen record.
                if (failMsg == null) {
                    failMsg = String.format(ResManager.loadKDString("档案已冻结，不可%1$s。", "RosterValidateService_01",
                            "wtc-wts-business"), operateType.getOperateName().loadKDString());
                }
                failMsgVo.setFailMsg(failMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.FROZEN_VALID.getValidType());
                failMsgVoList.add(failMsgVo);
            } else {
                successList.add(dynamicObject);
            }
        }
        return new RosterValidateResult(successList, failMsgVoList);
    }

    /**
     * Both ends are inclusive: a roster date equal to a range's start or end counts as frozen.
     * Ranges with a null bound are ignored.
     */
    private boolean haveIntersection(Date rosterDate, Map<Date, Date> frozenScope) {
        Set<Map.Entry<Date, Date>> entries = frozenScope.entrySet();
        for (Map.Entry<Date, Date> entry : entries) {
            Date start = entry.getKey();
            Date end = entry.getValue();
            if (Objects.nonNull(start) && Objects.nonNull(end)
                    && rosterDate.compareTo(end) <= 0 && rosterDate.compareTo(start) >= 0) {
                return true;
            }
        }
        return false;
    }

    private FailMsgVo getFailMsgVo(Long employeeId, Long attFileBaseBoId, String rosterDateStr, String rosterType,Long shiftBoId) {
        FailMsgVo failMsgVo = new FailMsgVo();
        failMsgVo.setEmployeeId(employeeId);
        failMsgVo.setAttFileBaseBoId(attFileBaseBoId);
        failMsgVo.setRosterDate(rosterDateStr);
        failMsgVo.setRosterType(rosterType);
        failMsgVo.setShiftBoId(shiftBoId);
        return failMsgVo;
    }

    /**
     * Builds a fail entry from the record's employee, archive, date as yyyy-MM-dd, roster type and
     * shift; the caller fills in the message and type.
     */
    public FailMsgVo getFailMsgVoByDy(DynamicObject dynamicObject){
        Long attFileBaseBoId = getAttFileBoId(dynamicObject);
        Long employeeId = getEmployeeId(dynamicObject);
        Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
        String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
        String rosterType = dynamicObject.getString(ROSTER_TYPE);
        Long shiftBoId = getShiftId(dynamicObject);
       return new FailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
    }


    /**
     * Validates admin-org rosters. Only models flagged for saving are converted. Lock, shift
     * validity and overlap then run in that order, each pruning the per-org lists, and the
     * messages go into the result's per-org fail map.
     */
    public RosterOrgValidateResult validateOrgRoster(List<RosterAdminOrgModel> rosterAdminOrgModels, Collection<Long> adminOrgIds, Date startDate, Date endDate) {
        LOG.info("RosterValidateService.validateOrgRoster.start:{},{},{}", adminOrgIds, startDate, endDate);
        List<DynamicObject> newOrgRosterDyList = Lists.newLinkedList();
        for (RosterAdminOrgModel rosterAdminOrgModel : rosterAdminOrgModels) {
            for (RosterInfoModel rosterInfoModel : rosterAdminOrgModel.getAdminOrgRosterList()) {
                if (rosterInfoModel.isNeedSave()) {
                    // The model's string id is parsed as the admin org id, so an id that is not
                    // numeric throws NumberFormatException.
                    newOrgRosterDyList.add(rosterInfoModel.convertModel2OrgDy(Long.parseLong(rosterAdminOrgModel.getId())));
                }
            }
        }
        RosterOrgValidateResult validateResult = new RosterOrgValidateResult();
        // Org number and name per id, used to label every message.
        validateResult.setAdminOrgNameMap(WTCDynamicObjectUtils.queryIdNumberMap("haos_adminorghrf7", adminOrgIds));

        Set<Long> shiftIdSet =
                newOrgRosterDyList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, SHIFT)).collect(Collectors.toSet());

        // Stored rosters and shift versions are loaded from one day before the start to one day
        // after the end, so the edge days can be compared with their stored neighbours.
        Date startDateBeforeOneDay = HRDateTimeUtils.addDay(startDate, -1L);
        Date endDateAfterOneDay = HRDateTimeUtils.addDay(endDate, 1L);
        Map<Long, Map<Date, DynamicObject>> adminOrgRosterData =
                RosterDataService.getInstance().queryOrgRosterData(adminOrgIds, startDateBeforeOneDay, endDateAfterOneDay);
        // Adds the shifts of stored rosters so that neighbouring days' versions are also
        // available.
        shiftIdSet.addAll(adminOrgRosterData.values().stream().flatMap(map -> map.values().stream()).map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, SHIFT)).collect(Collectors.toList()));
        Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap =
                RosterDataService.getInstance().getRosterShiftBOHisVersionMap(shiftIdSet, startDateBeforeOneDay, endDateAfterOneDay);

        // Groups the new records by admin org. Each check below removes entries from these lists.
        Map<Long, List<DynamicObject>> newOrgRosterDyMap =
                newOrgRosterDyList.stream().collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "adminorg")));


        validateOrgRosterLock(newOrgRosterDyMap, adminOrgRosterData, validateResult);
        validateOrgRosterShiftValidDate(newOrgRosterDyMap, rosterShiftBOHisVersionMap, validateResult);
        validateOrgRosterShiftOverLap(newOrgRosterDyMap, adminOrgRosterData, rosterShiftBOHisVersionMap, validateResult);

        // Every converted record is reported as all data. The success list is whatever remains in
        // the per-org lists after pruning.
        validateResult.setAllDataList(newOrgRosterDyList);
        validateResult.setSuccessList(newOrgRosterDyMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        return validateResult;
    }


    /**
     * Returns the version of the record's shift valid on the given date, or null when that shift's
     * history was not loaded.
     */
    private ShiftModel getShiftModel(Date rosterDate, Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap, DynamicObject orgRosterDy) {
        long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, SHIFT);
        ShiftHisModel shiftHisModel = rosterShiftBOHisVersionMap.get(shiftBoId);
        if (shiftHisModel != null) {
            return shiftHisModel.getVersionModelByDate(rosterDate);
        }
        return null;
    }

    private void validateOrgRosterShiftValidDate(Map<Long, List<DynamicObject>> newOrgRosterDyMap,
                                                 Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                                 RosterOrgValidateResult validateResult) {

        // Records whose shift has no version on their roster date. Stops with shift 0 stay.
        List<DynamicObject> failDyList = Lists.newLinkedList();

        Set<Long> shiftIds = Sets.newHashSet();
        for (Map.Entry<Long, List<DynamicObject>> orgRosterDyEntry : newOrgRosterDyMap.entrySet()) {
            List<DynamicObject> orgRosterDyList = orgRosterDyEntry.getValue();
            // Removes invalid records from the org list while collecting their shifts, so the
            // names can be loaded in one query.
            orgRosterDyList.removeIf(orgRosterDy -> {
                Date rosterDate = orgRosterDy.getDate(ROSTER_DATE);
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, SHIFT);
                if (shiftBoId == 0) {
                    //停班
                    return false;
                }
                ShiftHisModel shiftHisModel = rosterShiftBOHisVersionMap.get(shiftBoId);
                if (shiftHisModel != null && shiftHisModel.getVersionModelByDate(rosterDate) != null) {
                    return false;
                } else {
                    shiftIds.add(shiftBoId);
                    failDyList.add(orgRosterDy);
                    return true;
                }
            });
        }
        if (!failDyList.isEmpty()) {
            Map<Long, String> shiftIDNameMap = WTCDynamicObjectUtils.queryIdNameMap(SHIFT_FORMID, shiftIds);
            for (DynamicObject orgRosterDy : failDyList) {
                long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, ADMINORG);
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, SHIFT);
                Date rosterDate = orgRosterDy.getDate(ROSTER_DATE);
                Tuple<String, String> adminTp = validateResult.getAdminOrgNameMap().get(adminOrgId);
                List<String> failMsgs = validateResult.getFailMsgMap().computeIfAbsent(adminOrgId, key -> Lists.newLinkedList());
                // The message arguments are the org name, the roster date in the user's format,
                // and the shift name.
                failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_INVALID_SHIFT.loadKDString(),
                        adminTp != null ? adminTp.getValue() : "", WTSDateUtils.userDate2Str(rosterDate), shiftIDNameMap.get(shiftBoId)));
            }
        }
    }

    /**
     * A record fails only when both the stored org roster of that date and the new record are
     * locked.
     */
    private void validateOrgRosterLock(Map<Long, List<DynamicObject>> orgRosterDyMap,
                                       Map<Long, Map<Date, DynamicObject>> adminOrgRosterData,
                                       RosterOrgValidateResult validateResult) {
        for (Map.Entry<Long, List<DynamicObject>> orgRosterDyEntry : orgRosterDyMap.entrySet()) {
            Long adminOrgId = orgRosterDyEntry.getKey();
            Map<Date, DynamicObject> adminOrgRosterMap = adminOrgRosterData.get(adminOrgId);
            if (adminOrgRosterMap == null) {
                continue;
            }
            orgRosterDyEntry.getValue().removeIf(orgRosterDy -> {
                Date rosterDate = orgRosterDy.getDate(ROSTER_DATE);
                // Stored rosters are looked up by the exact Date key, so the new record's date
                // must equal the stored one to the millisecond.
                DynamicObject oldOrgRoster = adminOrgRosterMap.get(rosterDate);
                if (oldOrgRoster != null && oldOrgRoster.getBoolean("islock") && orgRosterDy.getBoolean("islock")) {
                    Tuple<String, String> adminTp = validateResult.getAdminOrgNameMap().get(adminOrgId);
                    List<String> failMsgs = validateResult.getFailMsgMap().computeIfAbsent(adminOrgId, key -> Lists.newLinkedList());
                    failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_LOCKED.loadKDString(), adminTp != null ? adminTp.getValue() : "", WTSDateUtils.userDate2Str(rosterDate)));
                    return true;
                }
                return false;
            });
        }
    }

    private void validateOrgRosterShiftOverLap(Map<Long, List<DynamicObject>> newOrgRosterDyMap,
                                                Map<Long, Map<Date, DynamicObject>> adminOrgRosterData,
                                                Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                                RosterOrgValidateResult validateResult) {
        for (Map.Entry<Long, List<DynamicObject>> orgRosterDyEntry : newOrgRosterDyMap.entrySet()) {
            long adminOrgId = orgRosterDyEntry.getKey();
            Map<Date, DynamicObject> oldOrgRosterDataMap = adminOrgRosterData.get(adminOrgId);
            List<DynamicObject> orgRosterDyList = orgRosterDyEntry.getValue();

            // First splits the org's list into runs that have no internal overlap.
            List<LinkedList<DynamicObject>> groupNPartList = groupNPartList(orgRosterDyList, rosterShiftBOHisVersionMap, adminOrgId, validateResult);
            // Then trims run ends that overlap stored neighbouring days.
            handleGroupList(rosterShiftBOHisVersionMap, oldOrgRosterDataMap, groupNPartList, adminOrgId, validateResult);
            // Called once per org, after the overlaps found in both steps have been recorded.
            validateResult.addTimeOverLapMsgs();
            // The org's list becomes the flattened runs, without the records that were dropped.
            newOrgRosterDyMap.put(adminOrgId, groupNPartList.stream().flatMap(Collection::stream).collect(Collectors.toList()));
        }
    }

    /**
     * For each run, repeatedly drops the first record while it overlaps the stored roster of the
     * day before, then drops the last record while it overlaps the stored roster of the day after.
     * Each loop stops at the first non-overlap or missing neighbour. The whole step is skipped
     * when the org has no stored rosters.
     */
    private void handleGroupList(Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap, Map<Date, DynamicObject> oldOrgRosterDataMap, List<LinkedList<DynamicObject>> groupNPartList, long adminOrgId, RosterOrgValidateResult validateResult) {
        if (!WTCCollections.isEmpty(oldOrgRosterDataMap)) {
            for (LinkedList<DynamicObject> partList : groupNPartList) {
                while (!partList.isEmpty()) {
                    DynamicObject firstOrgRosterDy = partList.getFirst();
                    Date rosterDate = firstOrgRosterDy.getDate(ROSTER_DATE);
                    Date preOneRosterDate = DateUtils.addDays(rosterDate, -1);
                    // Example: run D2..D4 where stored D1 overlaps D2. D2 is dropped, then D3 is
                    // compared with stored D2, and so on.
                    DynamicObject oldPreOrgRosterDy = oldOrgRosterDataMap.get(preOneRosterDate);
                    if (oldPreOrgRosterDy != null) {
                        ShiftModel firstShiftModel = getShiftModel(rosterDate, rosterShiftBOHisVersionMap, firstOrgRosterDy);
                        ShiftModel preShiftModel = getShiftModel(preOneRosterDate, rosterShiftBOHisVersionMap, oldPreOrgRosterDy);
                        if (ShiftModel.isOverLap(preShiftModel, firstShiftModel)) {
                            validateResult.addTimeOverLap(adminOrgId, rosterDate, preOneRosterDate);
                            // Only the dropped edge record is removed; the rest of the run is
                            // kept.
                            partList.removeFirst();
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // The same trimming from the tail end, comparing with the stored next day.
                while (!partList.isEmpty()) {
                    DynamicObject lastOrgRosterDy = partList.getLast();
                    Date rosterDate = lastOrgRosterDy.getDate(ROSTER_DATE);
                    Date nextOneRosterDate = DateUtils.addDays(rosterDate, 1);
                    DynamicObject oldNextOrgRosterDy = oldOrgRosterDataMap.get(nextOneRosterDate);
                    if (oldNextOrgRosterDy != null) {
                        ShiftModel lastShiftModel = getShiftModel(rosterDate, rosterShiftBOHisVersionMap, lastOrgRosterDy);
                        ShiftModel nextShiftModel = getShiftModel(nextOneRosterDate, rosterShiftBOHisVersionMap, oldNextOrgRosterDy);
                        if (ShiftModel.isOverLap(lastShiftModel, nextShiftModel)) {
                            validateResult.addTimeOverLap(adminOrgId, rosterDate, nextOneRosterDate);
                            partList.removeLast();
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

            }
        }
    }


    /**
     * Walks the records in pairs, in list order. When two records are exactly one day apart and
     * their shifts overlap, both are recorded as overlaps and both are left out, which closes the
     * current run. A gap also closes the run. Only neighbours in the list are compared.
     */
    public List<LinkedList<DynamicObject>> groupNPartList(List<DynamicObject> orgRosterDyList, Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap, long adminOrgId, RosterOrgValidateResult validateResult) {
        List<LinkedList<DynamicObject>> groupList = Lists.newLinkedList();
        Iterator<DynamicObject> iter = orgRosterDyList.iterator();
        // An empty list gives no runs.
        if (!iter.hasNext()) {
            return groupList;
        }

        LinkedList<DynamicObject> list = Lists.newLinkedList();
        DynamicObject firstDy = iter.next();
        while (iter.hasNext() && firstDy != null) {
            DynamicObject secondDy = iter.next();
            Date firstDate = firstDy.getDate(ROSTER_DATE);
            Date secondDate = secondDy.getDate(ROSTER_DATE);

            // 相差正好一天（毫秒）
            if (secondDate.getTime() == firstDate.getTime() + 86400000L) {
                // A missing shift history counts as no overlap, and the first record joins the
                // run.
                ShiftHisModel firstShiftHistModel = rosterShiftBOHisVersionMap.get(WTCDynamicObjectUtils.getBaseDataId(firstDy, SHIFT));
                ShiftHisModel secondShiftHistModel = rosterShiftBOHisVersionMap.get(WTCDynamicObjectUtils.getBaseDataId(secondDy, SHIFT));
                // Also covers stops, whose shift 0 is expected to have no history.
                if (firstShiftHistModel == null || secondShiftHistModel == null) {
                    list.add(firstDy);
                    firstDy = secondDy;
                    continue;
                }
                ShiftModel firstShiftModel = firstShiftHistModel.getVersionModelByDate(firstDate);
                ShiftModel secondShiftModel = secondShiftHistModel.getVersionModelByDate(secondDate);
                // The overlap is recorded in both directions so both dates get a message.
                if (ShiftModel.isOverLap(firstShiftModel, secondShiftModel)) {
                    validateResult.addTimeOverLap(adminOrgId, firstDate, secondDate);
                    validateResult.addTimeOverLap(adminOrgId, secondDate, firstDate);
                    if (!list.isEmpty()) {
                        groupList.add(list);
                        list = Lists.newLinkedList();
                    }
                    // Both overlapping records are left out; the walk restarts from the record
                    // after the second one.
                    firstDy = iter.hasNext() ? iter.next() : null;
                } else {
                    list.add(firstDy);
                    firstDy = secondDy;
                }
            } else {
                // A gap between two records closes the run with the first record in it.
                list.add(firstDy);
                groupList.add(list);
                list = Lists.newLinkedList();
                firstDy = secondDy;
            }
        }
        // The last pending record closes the final run.
        if (firstDy != null) {
            list.add(firstDy);
            groupList.add(list);
        }
        return groupList;
    }

    /**
     * Reuses an active RosterContext, only updating its app id, or else creates one and exits it
     * afterwards. This makes it callable both inside and outside another validation.
     */
    public RosterValidateResult validateRosters(List<DynamicObject> dynamicObjectList, RosterAddLogParam rosterAddLogParam) {
        LOG.info("RosterValidateService.validateRosters ...start, {}}", rosterAddLogParam);
        // Remembered so that only the call that opened the context closes it.
        boolean isInit = RosterContext.isInit();

        if(!isInit) {
            RosterContext.init(rosterAddLogParam);
        } else {
            RosterContext.get().setAppId(rosterAddLogParam.getCheckRightAppId());
        }

        try {
            return doValidateRosters(dynamicObjectList, rosterAddLogParam);
        } finally {
            if(!isInit) {
                RosterContext.exit();
            }
        }
    }

    private RosterValidateResult doValidateRosters(List<DynamicObject> dynamicObjectList,
                                                   RosterAddLogParam rosterAddLogParam) {
        // Lighter chain: frozen, work-schedule link, archive validity and completed plan.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            LOG.info("RosterValidateService.validRosterDy dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        // Archive ids come from the log param, not from the records.
        Set<Long> attFileBaseBoIdSet = new HashSet<>(rosterAddLogParam.attFileBaseIds);
        RosterOpTypeEnum operateType = rosterAddLogParam.operateType;
        // The log service is notified before any check runs.
        RosterLogService.getInstance().beforeBeginRoster(rosterAddLogParam);
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList, attFileBaseBoIdSet, operateType);
        validIsRelateWorkSch(result, operateType);
        validAttFileForRosterDate(result, rosterAddLogParam,null);

        // Only plan records can fail here, and only on days whose stored roster is already marked
        // complete.
        validRosterComplete(result, operateType);
        return result;
    }

    private void validIsRelateWorkSch(RosterValidateResult result, RosterOpTypeEnum operateType) {
        // Fails records whose archive has no work schedule in the context for that date.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        String failMsg = String.format(ResManager.loadKDString(
                "当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。",
                "RosterValidateService_07",
                "wtc-wts-business"), operateType.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            RosterWorkSchVO workSchVO = RosterContext.get().getWorkSchVo(attFileBaseBoId, rosterDate);
            if (workSchVO == null) {
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
                failMsgVo.setFailMsg(failMsg);
                failList.add(failMsgVo);
                dynamicObjectIterator.remove();
            }
        }
    }

    /**
     * Fails plan records whose stored roster (picked by type index) is marked plancomplete; all
     * other records pass.
     */
    private void validRosterComplete(RosterValidateResult result, RosterOpTypeEnum operateType) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }

        LOG.info("RosterValidateService.validRosterComplete ...start , successList.size:{}", successList.size());

        String completeFailMsg = null;
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject personRoster = rosterDys["0".equals(rosterType) ? 0 : 1];
            if (personRoster == null) {
                continue;
            }
            // Completion blocks only plan rosters; actual records pass even when the day's plan is
            // complete.
            if (!(personRoster.getBoolean("plancomplete") && RosterTypeEnum.PLAN.getValue().equalsIgnoreCase(rosterType))) {
                continue;
            }
            FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            if (completeFailMsg == null) {
                completeFailMsg = String.format(ResManager.loadKDString(
                        "已完成计划排班，不可%1$s。",
                        "RosterValidateService_10",
                        "wtc-wts-business"), operateType.getOperateName().loadKDString());
            }
            failMsgVo.setFailMsg(completeFailMsg);
            failMsgVo.setValidateType(RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType());
            failList.add(failMsgVo);
            iterator.remove();
        }
    }



    /**
     * True only for the listed lock, unlock and complete operation keys.
     */
    public boolean isBatchOperate(String operateKey) {
        return StringUtils.equalsAny(operateKey, "lockpersonroster","unlockpersonroster",
                "completepersonroster", "lockorgroster", "unlockorgroster");
    }


    /**
     * Chain for adjustments: frozen, archive validity, date type and property, and archive
     * control. It reads RosterContext without initialising it, so the caller must have one active.
     */
    public RosterValidateResult validRosterForAdjust(List<DynamicObject> dynamicObjectList,
                                                     RosterAddLogParam rosterAddLogParam) {
        LOG.info("RosterValidateService.validRosterForAdjust ...start,{}", rosterAddLogParam);
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            LOG.info("RosterValidateService.validRosterForAdjust dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        // Archive ids come from the log param, as in doValidateRosters.
        Set<Long> attFileBaseBoIdSet = new HashSet<>(rosterAddLogParam.attFileBaseIds);
        RosterOpTypeEnum opTypeEnum = rosterAddLogParam.operateType;
        RosterLogService.getInstance().beforeBeginRoster(rosterAddLogParam);
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList, attFileBaseBoIdSet,
                opTypeEnum);
        validAttFileForRosterDate(result, rosterAddLogParam,null);

        validIsExistDateTypeAndDateAttr(result, opTypeEnum);

        // Honors the param's ignore set, so ARCH_CTRL can be skipped.
        validateArchCtrl(result, rosterAddLogParam,rosterAddLogParam.getIgnoreValidaTypes());
        return result;
    }

    /**
     * Returns an empty map when no plugin is registered; otherwise it returns whatever forbid map
     * the plugin left on the event.
     */
    public Map<Long, Map<String, Map<String, String>>> validateRosterForExt(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
        WTCPluginProxy<RosterValidatorExtPlugin> hrPluginProxy = WTCPluginProxyFactory
                .create(RosterValidatorExtPlugin.class,RosterValidatorExtPlugin.class.getName());
        if(!hrPluginProxy.hasPlugin()){
            return new HashMap<>(0);
        }
        // The event carries the archive ids and the date range the plugin must judge.
        OnRosterForbidEventArgs onRosterForbidEventArgs = new OnRosterForbidEventArgs();
        onRosterForbidEventArgs.setAttFileBoIds(attFileBoIds);
        onRosterForbidEventArgs.setStartDate(startDate);
        onRosterForbidEventArgs.setEndDate(endDate);
        hrPluginProxy.invokeReplace(hrPlugin -> {
            LOG.info("validateRosterForExt:{}",hrPlugin.getClass().getName());
            hrPlugin.onForbidRoster(onRosterForbidEventArgs);
        });
        if(LOG.isDebugEnabled()){
            LOG.debug("validateRosterForExt.result:{}",onRosterForbidEventArgs.getForbidRetMap());
        }
        return onRosterForbidEventArgs.getForbidRetMap();
    }
    /**
     * Validates and prepares one person's import batch. It derives the date range and archive ids
     * from the records and writes them into logParam, fills missing shifts and date types, runs
     * the full chain, copies stored boids onto the records and calls beforeSaveRosterData. Fail
     * and warn entries are returned together.
     */
    public List<FailMsgVo> validateRosterDysForImport(RosterAddLogParam logParam, List<DynamicObject> perPersonRosterList) {
        List<FailMsgVo> failList = new ArrayList<>();
        if(WTCCollections.isEmpty(perPersonRosterList)){
            return failList;
        }
        // The dates are distinct and sorted. For example, records on days 5, 3, 5 and 9 give a
        // range from 3 to 9.
        List<Date> dateList = perPersonRosterList.stream().map(dy -> dy.getDate(ROSTER_DATE)).
                distinct().sorted().collect(Collectors.toList());
        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size() - 1);
        // Archive ids are read through the attfilebase.id property path and deduplicated.
        logParam.attFileBaseIds = perPersonRosterList.stream().map(dy -> dy.getLong("attfilebase.id")).distinct()
                .collect(Collectors.toList());
        LOG.info("validateRosterDys.validate.import:{}",logParam.attFileBaseIds);
        logParam.startDate = startDate;
        logParam.endDate = endDate;
        // The context must be bound before validateShiftId and validateHolidayAndSetDateType,
        // which read stored rosters and work schedules from it.
        RosterContext.init(logParam);
        try {
            // Order matters: the shift and date-type fills remove or fix records before the main
            // chain sees them.
            failList.addAll(validateShiftId(perPersonRosterList, logParam));
            failList.addAll(validateHolidayAndSetDateType(perPersonRosterList));
            // Import records are marked as changed before validation.
            handleRosterDataBeforeValidate(perPersonRosterList,logParam);
            // 校验数据并做保存前处理
            RosterValidateResult result = RosterValidateService.getInstance().validRosterDy(perPersonRosterList, startDate, endDate, logParam,0L);
            // Warn entries from the archive checks are returned alongside the real failures.
            failList.addAll(result.getFailList());
            failList.addAll(result.getWarnList());
            // Boids are copied after validation, and only onto records the chain left in the batch
            // list.
            setBoId(perPersonRosterList);
            RosterDataService.getInstance().beforeSaveRosterData(result, logParam);
        } finally {
            RosterContext.exit();
        }

        return failList;
    }

    //校验班次id是否为空，如果为空则填充为数据库的数据
    private List<FailMsgVo> validateShiftId(List<DynamicObject> rosterDys, RosterAddLogParam logParam) {
        List<FailMsgVo> failMsgVos = new LinkedList<>();
        // Only table import of persons fills missing shifts; other operations get an empty list
        // back.
        if(logParam.operateType == RosterOpTypeEnum.TABLE_IMPORT_PERSON) {
            Iterator<DynamicObject> iterator = rosterDys.iterator();
            while(iterator.hasNext()) {
                DynamicObject rosterDy = iterator.next();
                long shiftId = getShiftId(rosterDy);
                if(shiftId == 0) {
                    Date rosterDate = rosterDy.getDate(ROSTER_DATE);
                    Long attFileBoId = getAttFileBoId(rosterDy);
                    String rosterType = rosterDy.getString(ROSTER_TYPE);

                    // A stored roster picked by type index provides the shift when the import row
                    // has none.
                    DynamicObject[] rosterDysFromDb = RosterContext.get().getRosterDys(attFileBoId, rosterDate);
                    DynamicObject rosterDyFromDb = rosterDysFromDb["0".equals(rosterType) ? 0 : 1];
                    if(rosterDyFromDb != null && getShiftId(rosterDyFromDb) != 0) {
                        rosterDy.set(SHIFT, rosterDyFromDb.get(SHIFT));
                    }
                    shiftId = getShiftId(rosterDy);
                    // Still having no shift after the fill means neither the import row nor the
                    // stored data has one, so the record fails with NO_ROSTER_INFO.
                    if(shiftId == 0) {
                        FailMsgVo failMsgVo = new FailMsgVo(getEmployeeId(rosterDy), attFileBoId,
                                WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), rosterType,
                                WTCDynamicObjectUtils.getBaseDataId(rosterDy, SHIFT));
                        failMsgVo.setFailMsg(ResManager.loadKDString("排班信息为空，请先排班后再操作。",
                                "RosterKDString_61", "wtc-wts-common"));
                        failMsgVo.setValidateType(RosterValidTypeEnum.NO_ROSTER_INFO.getValidType());
                        failMsgVos.add(failMsgVo);
                        iterator.remove();
                    }
                }
            }
        }
        return failMsgVos;
    }

    private void handleRosterDataBeforeValidate(List<DynamicObject> rosterDys,RosterAddLogParam addLogParam) {
        // Both table and list imports mark every record as changed; other operations leave the
        // flag alone.
        if(StringUtils.equalsAny(addLogParam.operateType.getDetailCode(),
                RosterOpTypeEnum.TABLE_IMPORT_PERSON.getDetailCode(),
                RosterOpTypeEnum.LIST_IMPORT_PERSON.getDetailCode())) {
            for(DynamicObject rosterDy : rosterDys) {
                rosterDy.set("ischange", true);
            }
        }
    }

    /**
     * Gives each record the boid of the stored roster with the same archive, day and type index.
     * It copies that roster's primary-key snapshot and sets the record's id to the stored boid.
     * Records with no stored roster are left unchanged.
     */
    private void setBoId(List<DynamicObject> perPersonRosterList) {
        for(DynamicObject rosterDy : perPersonRosterList){
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate(ROSTER_DATE);
            String rosterType = rosterDy.getString(ROSTER_TYPE);
            DynamicObject[] oldRosterDys = RosterContext.get().getRosterDys(attFileBoId, rosterDate);
            DynamicObject oldRosterDy = oldRosterDys["0".equals(rosterType) ? 0 : 1];
            if(oldRosterDy == null){
                continue;
            }
            rosterDy.set("boid",oldRosterDy.getLong("boid"));

            // The snapshot is copied before id is set, so the record's entity state and its id
            // both point at the stored row.
            rosterDy.getDataEntityState().setPkSnapshotSet(oldRosterDy.getDataEntityState().getPkSnapshotSet());
            rosterDy.set("id",oldRosterDy.getLong("boid"));
        }
    }


    /**
     * Aligns each record's date type, date property and holiday with the real work schedule. No
     * schedule clears the date fields. A record with its own date type keeps it, but a
     * holiday-type one must match the schedule's date type or it fails. A record without one takes
     * type, property, holiday and original values from the schedule.
     */
    private List<FailMsgVo> validateHolidayAndSetDateType(List<DynamicObject> perPersonRosterList) {
        List<FailMsgVo> failMsgVos = Lists.newArrayList();
        Iterator<DynamicObject> iterator = perPersonRosterList.iterator();
        while (iterator.hasNext()) {
            DynamicObject rosterDy = iterator.next();
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate(ROSTER_DATE);
            String rosterType = rosterDy.getString(ROSTER_TYPE);
            DynamicObject dateTypeDy = rosterDy.getDynamicObject("datetype");

            // The schedule actually in force for the archive and date, taken from the context.
            RosterWorkSchVO workSchVo = RosterContext.get().getRealWorkSch(attFileBoId, rosterDate);

            // Without a schedule, both the object and the _id forms of the date fields are
            // cleared, and the record stays in the batch.
            if (workSchVo == null) {
                rosterDy.set("datetype", null);
                rosterDy.set("dateproperty", null);
                rosterDy.set("datetype_id", null);
                rosterDy.set("dateproperty_id", null);
                continue;
            }
            if (dateTypeDy != null) {
                // Only a date type whose property is holiday is compared with the schedule.
                if (WTCDynamicObjectUtils.getBaseDataId(dateTypeDy, "dateproperty") == DateAttribute.HOLIDAY.getId()) {
                    // Compares the schedule's date type id with the record's date type id; they
                    // must be equal.
                    if (!HRObjectUtils.equals(workSchVo.getDateType().getId(), dateTypeDy.getLong("id"))) {
                        FailMsgVo failMsgVo = new FailMsgVo(getEmployeeId(rosterDy), attFileBoId,
                                WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), rosterType,
                                WTCDynamicObjectUtils.getBaseDataId(rosterDy, SHIFT));
                        failMsgVo.setFailMsg(ResManager.loadKDString("节假日的日期类型与系统当天的日期类型不一致，请先调整后再操作。",
                                "RosterKDString_60", "wtc-wts-common"));
                        failMsgVo.setValidateType(RosterValidTypeEnum.HOLIDAY_VALID.getValidType());
                        failMsgVos.add(failMsgVo);
                        iterator.remove();
                    }else {
                        rosterDy.set("holiday",workSchVo.getHoliday());
                    }
                } else {
                    // A date type whose property is not holiday gets an empty holiday value.
                    rosterDy.set("holiday","");
                }
                // The date property always follows the record's own date type.
                rosterDy.set("dateproperty", dateTypeDy.get("dateproperty"));
                rosterDy.set("dateproperty_id", WTCDynamicObjectUtils.getBaseDataId(dateTypeDy, "dateproperty"));
            } else {
                // Fills both the object and _id forms from the schedule.
                rosterDy.set("datetype", workSchVo.getDateType().getId());
                rosterDy.set("datetype_id", workSchVo.getDateType().getId());
                rosterDy.set("dateproperty", workSchVo.getDateProp().getId());
                rosterDy.set("dateproperty_id", workSchVo.getDateProp().getId());
                rosterDy.set("holiday",workSchVo.getHoliday());
                // Original values are copied only when the schedule has them.
                if (workSchVo.getOriginDateType() != null) {
                    rosterDy.set("orgindatetype", workSchVo.getOriginDateType().getId());
                    rosterDy.set("orgindatetype_id",  workSchVo.getOriginDateType().getId());

                }
                if(workSchVo.getOriginDateProp() != null){
                    rosterDy.set("orgindateproperty", workSchVo.getOriginDateProp().getId());
                    rosterDy.set("orgindateproperty_id", workSchVo.getOriginDateProp().getId());
                }
            }
        }
        return failMsgVos;
    }


    /**
     * Archive checks in priority order: discarded, before the start date, after the end date, and
     * no permitted archive version. The first one that applies moves the record to the warn list
     * with message level 1, not to the fail list. A null validTypes turns every check on.
     */
    private void validAttFileForRosterDate(RosterValidateResult result,RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validAttFileForRosterDate ...start, successList.size:{}", successList.size());

        // Failures from this step go to the warn list.
        List<FailMsgVo> warnList = result.getWarnList();
        Map<Long, DynamicObject> attFileBoDyMap = RosterContext.get().getAttFileDyMap();
        String attFilePermFailMsg = String.format(ResManager.loadKDString(
                "未有人员档案权限，不可%1$s。",
                "RosterValidateService_02",
                "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
        String attFileEffFailMsg = String.format(ResManager.loadKDString(
                "未有生效的考勤档案，不可%1$s。",
                "RosterValidateService_04",
                "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
        String attendStatusFailMsg = String.format(ResManager.loadKDString(
                "档案已停止考勤，不可%1$s。",
                "RosterValidateService_03",
                "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
        // Built on first use, like the other shared messages.
        String attFileDiscardFailMsg = null;
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject attFileBoDy = attFileBoDyMap.get(attFileBaseBoId);
            if (isValidate(validTypes, RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD.getValidType())
                    && attFileBoDy != null && ATTFILEUSABLESTATUS_VALUE.equals(attFileBoDy.getString("usablestatus"))) {
                // 档案已废弃
                if (attFileDiscardFailMsg == null) {
                    attFileDiscardFailMsg = String.format(ResManager.loadKDString(
                            "档案已废弃，不可%1$s。",
                            "RosterValidateService_19",
                            "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
                }

                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setFailMsg(attFileDiscardFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
            } else {
                // A missing archive or start date counts as before the start.
                boolean isBeforeEffStartDate =
                        attFileBoDy == null || attFileBoDy.getDate("startdate") == null
                                || rosterDate.before(attFileBoDy.getDate("startdate"));
                if (isValidate(validTypes, RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType()) && isBeforeEffStartDate) {
                    // 当前排班日小于档案有效的开始日期
                    FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setFailMsg(attFileEffFailMsg);
                    failMsgVo.setValidateType(RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType());
                    failMsgVo.setMsgLevel("1");
                    warnList.add(failMsgVo);
                    iterator.remove();
                } else {
                    // A missing archive or end date counts as after the end.
                    boolean attStop =
                            attFileBoDy == null || attFileBoDy.getDate("enddate") == null
                                    || rosterDate.after(attFileBoDy.getDate("enddate"));
                    if (isValidate(validTypes, RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType()) && attStop) {
                        // 当前排班日大于档案结束的日期
                        FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                        failMsgVo.setFailMsg(attendStatusFailMsg);
                        failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType());
                        failMsgVo.setMsgLevel("1");
                        warnList.add(failMsgVo);
                        iterator.remove();
                    } else {
                        // Permission is checked only when the log param controls archive version
                        // rights and the type is neither disabled nor ignored.
                        if (isValidate(validTypes, RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType()) && addLogParam.isControlFileVersionRight()
                                && !addLogParam.getIgnoreValidaTypes().contains(RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType())) {
                            // The record needs at least one permitted archive version covering its
                            // roster date.
                            List<DynamicObject> attFileBaseList =
                                    RosterContext.get().getAttFileHasRightVersionsDyMap().get(attFileBaseBoId);
                            if (CollectionUtils.isEmpty(attFileBaseList)
                                    || !hasRosterDateAttFileBasePerm(attFileBaseList, rosterDate)) {
                                // 排班日无有权限的档案版本
                                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType,
                                        shiftBoId);
                                failMsgVo.setFailMsg(attFilePermFailMsg);
                                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType());
                                failMsgVo.setMsgLevel("1");
                                warnList.add(failMsgVo);
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stricter variant used by validateInTypes. It also fails when the stored roster at index 0 is
     * missing. With HOLIDAY_VALID active, a holiday-property record whose date type differs from
     * that stored roster's date type fails.
     */
    private void validIsRelateWorkSch(RosterValidateResult result, RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        String failMsg = String.format(ResManager.loadKDString(
                "当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。",
                "RosterValidateService_07",
                "wtc-wts-business"), addLogParam.operateType.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            // Index 0 of the day's stored rosters is the reference for both the existence check
            // and the holiday date-type comparison.
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject planRoster = rosterDys[0];
            RosterWorkSchVO workSchVO = RosterContext.get().getWorkSchVo(attFileBaseBoId, rosterDate);
            // A missing schedule or missing index-0 roster gives the same date-type and
            // date-property message.
            if (workSchVO == null || planRoster == null) {
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
                failMsgVo.setFailMsg(failMsg);
                failList.add(failMsgVo);
                dynamicObjectIterator.remove();
            } else {
                // A disabled holiday check leaves the record in place.
                if (!isValidate(validTypes, RosterValidTypeEnum.HOLIDAY_VALID.getValidType())) {
                    continue;
                }
                long newDatePropId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "dateproperty");
                if (newDatePropId == DateAttribute.HOLIDAY.getId()) {
                    long dateTypeId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "datetype");
                    long oldDateTypeId = WTCDynamicObjectUtils.getBaseDataId(planRoster, "datetype");
                    // The date type ids are compared only for records whose new date property is
                    // holiday.
                    if (oldDateTypeId != dateTypeId) {
                        FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                        failMsgVo.setValidateType(RosterValidTypeEnum.HOLIDAY_VALID.getValidType());
                        failMsgVo.setFailMsg(ResManager.loadKDString("节假日的日期类型与系统当天的日期类型不一致，请先调整后再操作。",
                                "RosterKDString_60", "wtc-wts-common"));
                        failList.add(failMsgVo);
                        dynamicObjectIterator.remove();
                    }
                }
            }
        }
    }

    private void validRosterLock(RosterValidateResult result, RosterAddLogParam addLogParam) {
        // Lock check for validateInTypes. A shift-swap bill may act on a locked roster when the
        // allowSwInLock parameter is on. Person batch operations may do so when the record itself
        // carries islock.
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validRosterComplete ...start , successList.size:{}", successList.size());

        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        // Same batch-lock exception as in validSelfRosterInfo.
        boolean isBatchOpera = RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode()
                .equals(addLogParam.operateType.getDetailCode());
        boolean isRosterSws = RosterOpTypeEnum.SW_SHIFT_BILL.getDetailCode().equals(addLogParam.operateType.getDetailCode());
        // Already false unless the operation is a shift-swap bill.
        boolean isAllowRosterInSws = isRosterSws && RosterSysParamQueryUtil.allowSwInLock();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);

            // The stored roster is picked by type index; a day with none passes.
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject personRoster = rosterDys["0".equals(rosterType) ? 0 : 1];

            //提前返回，避免后续逻辑出现空指针
            if (personRoster == null) {
                continue;
            }

            boolean isLocked = personRoster.getBoolean("islock");
            boolean isLockOperate = isBatchOpera && dynamicObject
                    .getBoolean("islock");
            // Blocked when the roster is locked, the operation is not a batch lock operation, and
            // it is not a shift-swap bill allowed in lock.
            FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);

            // 锁定状态不可使用得生命周期操作
            if (isLocked && !isLockOperate && (!isRosterSws || !isAllowRosterInSws)) {
                failMsgVo.setFailMsg(String.format(ResManager.loadKDString(
                        "%1$s排班已锁定，不可%2$s。",
                        "RosterValidateService_06",
                        "wtc-wts-business"), RosterTypeEnum.getDesc(rosterType),
                        addLogParam.operateType.getOperateName().loadKDString()));
                failMsgVo.setValidateType(RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * Variant used by validateInTypes. With the operator check on, authorised shifts come from the
     * operator's rights. Otherwise they are built from the admin orgs of all archive versions in
     * the context, and only the person check can fail.
     */
    private void validShiftPerm(RosterValidateResult result, RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        // True when SHIFT_GROUP_PERM_VALID is enabled, or when every check is enabled.
        boolean isValidateOperator = isValidate(validTypes, RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
        Map<String,String> paramMap = Maps.newHashMap();
        paramMap.put("checkRightAppId",addLogParam.getCheckRightAppId());
        Map<Long, Set<Long>> shiftIdOfHasRightMap;
        if (isValidateOperator) {
            shiftIdOfHasRightMap = ShiftGroupService.getInstance().getAuthShiftOfAdminOrg(paramMap);
        } else {
            // Admin orgs of every archive version held in the context.
            Map<Long, List<DynamicObject>> attFileVersionsDyMap = RosterContext.get().getAttFileVersionsDyMap();
            Set<Long> adminOrgIds = attFileVersionsDyMap.values().stream().flatMap(Collection::stream)
                    .map(attFileVersionDy -> WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy, "affiliateadminorg"))
                    .collect(Collectors.toSet());
            shiftIdOfHasRightMap = ShiftGroupService.getInstance().getShiftIdsByAdminOrgIds(adminOrgIds);
        }
        Set<Long> shiftIdOfHasRightSet = shiftIdOfHasRightMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        LOG.info("RosterValidateService.validShiftPerm ...start, successList.size:{}", successList.size());

        List<FailMsgVo> failMsgVos = Lists.newArrayList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long employeeId = getEmployeeId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate(ROSTER_DATE);
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString(ROSTER_TYPE);
            Long shiftBoId = getShiftId(dynamicObject);
            //停班不校验
            if (shiftBoId == 0) {
                continue;
            }
            // The operator check applies only when enabled; an empty authorised set fails every
            // shifted record.
            if (isValidateOperator
                    && (CollectionUtils.isEmpty(shiftIdOfHasRightSet) ||
                    !shiftIdOfHasRightSet.contains(shiftBoId))) {
                //用户无班次权限
                FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
                failMsgVos.add(failMsgVo);
                iterator.remove();
            } else if (shiftGrpAuth && isValidate(validTypes, RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType())) {
                // For a shift-swap bill, a record that keeps the stored shift of that day skips
                // the person check. The stored roster is picked with type 1 at index 1 and any
                // other type at index 0.
                if (addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL) {
                    DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
                    DynamicObject oldRosterDy = rosterDys["1".equals(rosterType) ? 1 : 0];
                    if (oldRosterDy != null && HRObjectUtils.equals(getShiftId(oldRosterDy), shiftBoId)) {
                        continue;
                    }
                }
                // The archive version in force on the roster date decides which admin org's shifts
                // apply.
                DynamicObject attFileVersionDy = RosterContext.get()
                        .getAttFileVersionDy(attFileBaseBoId, rosterDate, rosterDate, false);
                Set<Long> shiftIds = attFileVersionDy == null ? null
                        : shiftIdOfHasRightMap.get(WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy,
                        "affiliateadminorg"));
                if (shiftIds == null || !shiftIds.contains(shiftBoId)) {
                    //被操作人无班次权限
                    FailMsgVo failMsgVo = getFailMsgVo(employeeId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType());
                    failMsgVos.add(failMsgVo);
                    iterator.remove();
                }
            }
        }
        // Fills the messages in one pass after a single shift lookup, as in the other overload.
        if (!failMsgVos.isEmpty()) {
            Set<Long> shiftBoIdSet = failMsgVos.stream().map(FailMsgVo::getShiftBoId).collect(Collectors.toSet());
            Map<Long, Tuple<String, String>> shiftInfoMap = WTCDynamicObjectUtils.queryIdNumberMap("wtbd_shift", shiftBoIdSet);
            for (FailMsgVo failMsgVo : failMsgVos) {
                Tuple<String, String> shiftInfo = shiftInfoMap.get(failMsgVo.getShiftBoId());
                if (RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType().equals(failMsgVo.getValidateType())) {
                    failMsgVo.setFailMsg(String.format(ResManager.loadKDString(
                            "%1$s: 您未有该班次使用权限，不可%2$s。",
                            "RosterValidateService_05",
                            "wtc-wts-business"), shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue()),
                            addLogParam.operateType.getOperateName().loadKDString()));
                } else {
                    failMsgVo.setFailMsg(ResManager.loadKDString(
                            "%1$s: 被排班人未有该班次使用权限，请先将该班次添加至班次组并分配给该人员所属挂靠行政组织后再重新操作。",
                            "RosterValidateService_18",
                            "wtc-wts-business", shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue())));
                }
            }
        }

        result.getFailList().addAll(failMsgVos);
    }


    /**
     * Configurable chain. Each check runs only when its type is in validTypes, and null turns on
     * all of them. The archive, work-schedule and permission steps always run but check the types
     * internally. RosterContext must be active.
     */
    public RosterValidateResult validateInTypes(List<DynamicObject> rosterDyList, RosterAddLogParam addLogParam, Set<String> validTypes) {
        if (CollectionUtils.isEmpty(rosterDyList)) {
            LOG.info("RosterValidateService.validateInTypes dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        LOG.info("RosterValidateService.validateInTypes.start:{}", addLogParam.operateType);
        RosterValidateResult result;
        // Without the frozen check, the input list becomes the success list directly.
        if (isValidate(validTypes, RosterValidTypeEnum.FROZEN_VALID.getValidType())) {
            Set<Long> attFileBaseBoIdSet = getAttFileBoIds(rosterDyList);
            result = validRosterDateFrozenStatus(rosterDyList, attFileBaseBoIdSet, addLogParam.operateType);
        } else {
            result = new RosterValidateResult(rosterDyList, new ArrayList<>(10));
        }
        // Passes validTypes so each archive sub-check can be switched off.
        validAttFileForRosterDate(result,addLogParam,validTypes);
        // Always runs; only its holiday part depends on HOLIDAY_VALID.
        validIsRelateWorkSch(result, addLogParam, validTypes);
        if (isValidate(validTypes, RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType())) {
            validRosterComplete(result, addLogParam.operateType);
        }
        if (isValidate(validTypes, RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType())) {
            validRosterLock(result, addLogParam);
        }
        if (isValidate(validTypes, RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID.getValidType())) {
            validShiftEarliestEffDate(result);
        }

        // Always runs; which layers apply depends on validTypes and on the shift-group auth
        // setting.
        validShiftPerm(result, addLogParam, validTypes);

        if (isValidate(validTypes, RosterValidTypeEnum.ARCH_CTRL.getValidType())) {
            validateArchCtrl(result, addLogParam, addLogParam.getIgnoreValidaTypes());
        }
        if (isValidate(validTypes, RosterValidTypeEnum.VALIDATE_EXT.getValidType())) {
            validateRosterForExt(result, addLogParam);
        }
        // Every stored roster in the context that has a shift, used by both the plugin step and
        // the overlap step.
        Map<Long, Map<Date, DynamicObject[]>> rosterDyMap = RosterContext.get().getRosterDyMap();
        DynamicObject[] alreadyExistPersonRosterData = rosterDyMap.values().stream().flatMap(map -> map.values().stream())
                .flatMap(Arrays::stream).filter(Objects::nonNull)
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") != 0).toArray(DynamicObject[]::new);
        if (isValidate(validTypes, RosterValidTypeEnum.VALIDATE_HOURS_EXT.getValidType())) {
            validateRosterExtPlugin(result, alreadyExistPersonRosterData, addLogParam,rosterDyList);
        }

        // The overlap check here gets no set-aside stop records, and it drops stored rosters
        // outside their archive's validity.
        if (isValidate(validTypes, RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType())) {
            validShiftIntersection(result, alreadyExistPersonRosterData,new ArrayList<>(0));
        }
        return result;
    }

    /**
     * Shift-swap bills run every type in this list except those the log param ignores. Concurrency
     * is not among them, and neither is SHIFT_GROUP_PERM_VALID, so only the person-side permission
     * check can fail.
     */
    private RosterValidateResult validateForSws(List<DynamicObject> rosterDyList, RosterAddLogParam addLogParam) {
        RosterValidTypeEnum[] validTypeEnums = new RosterValidTypeEnum[]{
                RosterValidTypeEnum.FROZEN_VALID,
                RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD,
                RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID,
                RosterValidTypeEnum.ATTFILE_STATUS_VALID,
                RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID,
                RosterValidTypeEnum.HOLIDAY_VALID,
                RosterValidTypeEnum.COMPLETE_STATUS_VALID,
                RosterValidTypeEnum.LOCK_STATUS_VALID,
                RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID,
                RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID,
                RosterValidTypeEnum.VALIDATE_EXT,
                RosterValidTypeEnum.VALIDATE_HOURS_EXT,
                RosterValidTypeEnum.SHIFT_OVERLAP_VALID,
                RosterValidTypeEnum.ARCH_CTRL
        };
        // The ignore set must not be null here, because contains is called on it.
        Set<String> ignoreValidaTypes = addLogParam.getIgnoreValidaTypes();
        Set<String> validTypes = Arrays.stream(validTypeEnums).map(RosterValidTypeEnum::getValidType)
                .filter(validType -> !ignoreValidaTypes.contains(validType)).collect(Collectors.toSet());
        // Stored boids are copied onto the records before validation.
        setBoId(rosterDyList);
        return validateInTypes(rosterDyList, addLogParam, validTypes);
    }

    /**
     * A null set means every check is enabled.
     */
    private boolean isValidate(Set<String> validTypes, String validateType) {
        return validTypes == null || validTypes.contains(validateType);
    }

    /**
     * True for failures from the before-start or after-end archive checks; null gives false.
     */
    public boolean isUnEffectFileMsg(FailMsgVo failMsgVo) {
        if (failMsgVo == null) {
            return false;
        }
        return RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType()
                .equals(failMsgVo.getValidateType())
                || RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType().equals(failMsgVo.getValidateType());
    }
}
