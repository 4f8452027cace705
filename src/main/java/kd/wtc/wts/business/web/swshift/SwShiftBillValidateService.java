/*
 * Runs a chain of validation checks over shift-swap bills held in a SwShiftBillContext. Every
 * problem becomes a SwValidateMsgVo tagged with the bill id, entry id, entry seq and a validation
 * type code. Each SwShiftValidateEnum constant binds a type code to one check method on the shared
 * INS bean, and validate walks the caller's list of constants in order. Checks read entries,
 * attendance files, rosters, base settings and shifts that the context loads in fillBillEntryInfo.
 * Most of them examine a from side (fromattfilebo with swdate) and a to side (toattfilebo with
 * todate). Messages also accumulate in the context, so the shift-overlap and other-entry checks
 * depend on which checks ran before them.
 */
package kd.wtc.wts.business.web.swshift;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.billservice.baseset.BillBaseStateLessService;
import kd.wtc.wtbs.common.bill.BillCommonKDString;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterFieldEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.billservice.BillAttFileAndJobDetail;
import kd.wtc.wtbs.common.model.billservice.BillPeriodInfoResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceAdvAfterResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceBaseNewSetInfo;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableMap;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.DateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.RosterService;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.swshift.model.SwValidateMsgVo;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.swshift.SwShiftBillKDString;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;

/**
 * 换班单校验服务
 *
 */
public class SwShiftBillValidateService {

    /**
     * Shared logger; validate uses it to record its parameters and any exception before that
     * exception is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(SwShiftBillValidateService.class);

    /**
     * The enum lambdas call their check methods on this container bean, not on whatever instance
     * the caller holds, so every check runs on the object getInstance returns.
     */
    private static final SwShiftBillValidateService INS = WTCAppContextHelper.getBean(SwShiftBillValidateService.class);
    /**
     * Tells checkAdvanceAfter which base-setting fields hold the switch, the amount and the unit
     * of each submit-time rule. For ADVANCE the switch is read from "isahead", the amount from
     * "maxaheadtime" and the unit from "aheadperiod". MAX_ADVANCE and AFTER use their own field
     * triples. The keys must match the field names on the base-setting object returned by
     * getSwShiftBaseSetDy.
     */
    private static final Map<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> SW_ADVANCE_MAP = ImmutableMapUtil.of(
            BillAdvanceAfterEnum.ADVANCE, ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isahead",
                    BillAdvanceAfterFieldEnum.OFFSET, "maxaheadtime",
                    BillAdvanceAfterFieldEnum.UNIT, "aheadperiod"),
            BillAdvanceAfterEnum.MAX_ADVANCE, ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isaheadmax",
                    BillAdvanceAfterFieldEnum.OFFSET, "aheadmaxval",
                    BillAdvanceAfterFieldEnum.UNIT, "aheadmaxunit"),
            BillAdvanceAfterEnum.AFTER, ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isrepair",
                    BillAdvanceAfterFieldEnum.OFFSET, "maxrepairtime",
                    BillAdvanceAfterFieldEnum.UNIT, "repairperiod")
    );
    /**
     * Constants left out of COMMON_VALIDATE_ENUM. Five of them carry no check and only serve as
     * type codes on messages raised by other checks. OTHER_ENTRY_ERR does have a check, but it
     * reads messages already gathered in the context, so a caller has to request it explicitly,
     * after the other checks.
     */
    private static final Set<SwShiftValidateEnum> SINGLE_VALIDATE_ENUM_SET = ImmutableSetUtil.of(
            SwShiftValidateEnum.EARLIEST_PRE_SUBMIT,
            SwShiftValidateEnum.LATEST_PRE_SUBMIT,
            SwShiftValidateEnum.REPAIR_SUBMIT,
            SwShiftValidateEnum.MATCH_RULE,
            SwShiftValidateEnum.MATCH_PLAN,
            SwShiftValidateEnum.OTHER_ENTRY_ERR
    );

    /**
     * Every constant not in SINGLE_VALIDATE_ENUM_SET, in the order values() returns, which is
     * declaration order. Declaration order, not the numeric-looking code, therefore decides run
     * order. It also decides which earlier messages validateShiftOverLap can see when it skips
     * bills that already failed.
     */
    public static final List<SwShiftValidateEnum> COMMON_VALIDATE_ENUM =
            Collections.unmodifiableList(Arrays.stream(SwShiftValidateEnum.values())
                    .filter(em -> !SINGLE_VALIDATE_ENUM_SET.contains(em)).collect(Collectors.toList()));

    /**
     * Returns the container bean held in INS, the same object the enum lambdas call.
     */
    public static SwShiftBillValidateService getInstance() {
        return INS;
    }

    /**
     * Each constant pairs a string type code with the check that produces messages under it. A
     * null check marks a code-only constant that validateInTypes skips.
     */
    public enum SwShiftValidateEnum {
        DATA_COMPLETE("10", (context) -> INS.validateDataComplete(context)),
        MATCH_BASESET("20", (context) -> INS.validateConfig(context)),
        MATCH_RULE("21", null),
        MATCH_PLAN("22", null),
        MATCH_SW_SHIFT_TYPE("30", (context) -> INS.validateSwShiftType(context)),
        FROM_FILE("40", (context) -> INS.validateAttFile(context, true)),
        TO_FILE("50", (context) -> INS.validateAttFile(context, false)),
        REPEAT_BILL("60", (context) -> INS.validateRepeat(context)),
        ROSTER_DATA("70", (context) -> INS.validateRosterData(context)),
        PRE_AFTER_SUBMIT("80", (context) -> INS.validatePreOrRepairSubmit(context)),
        EARLIEST_PRE_SUBMIT("801", null),
        LATEST_PRE_SUBMIT("802", null),
        REPAIR_SUBMIT("803", null),
        ALLOWROSTERTYPE("90", (context) -> INS.validateAllowRosterType(context)),
        PLAN_ROSTER_COMPLETE("100", (context) -> INS.validateRosterPlanComplete(context)),
        ROSTER_LOCK("110", (context) -> INS.validateRosterLock(context)),
        SAME_ADMINORG("120", (context) -> INS.validateAffiliationAdminOrg(context)),
        SHIFT_EFFECTIVE("130", (context) -> INS.validateShiftEffective(context)),
        SHIFT_USE_RIGHT("140", (context) -> INS.validateShiftRight(context)),
        ALLOW_DATETYPE_ADJ("150", (context) -> INS.validateAllowAdjDateType(context)),
        HOLIDAY_EX("160", (context) -> INS.validateHoliday(context)),
        REASON_MUST("170", (context) -> INS.validateReasonMust(context)),
        SHIFT_OVERLAP("180", (context) -> INS.validateShiftOverLap(context)),
        ATTACH_MUST("190", (context) -> INS.validateAttachmentMust(context)),
        OTHER_ENTRY_ERR("210", (context) -> INS.validateOtherBillErr(context)),
        WORK_EXPERIENCE("200", (context) -> INS.validateWorkExperience(context)),
        NOTIN_WORK_EXPERIENCE("220", context -> INS.validateNotInWorkExperience(context)),
        ARCH_CTRL("230", context -> INS.validateArchCtrl(context));
        /**
         * Code written onto every message raised by this check. validateInTypes also compares it
         * with the context's ignore list.
         */
        private final String validateType;

        /**
         * May be null; see the code-only constants above.
         */
        private final SwShiftBillValidate swShiftBillValidate;

        SwShiftValidateEnum(String validateType, SwShiftBillValidate swShiftBillValidate) {
            this.validateType = validateType;
            this.swShiftBillValidate = swShiftBillValidate;
        }

        public String getValidateType() {
            return validateType;
        }

    }

    /**
     * Contract for one check: take the shared context and return its messages. An empty list means
     * the check passed. validateInTypes calls isEmpty on the result, so a check must never return
     * null.
     */
    public interface SwShiftBillValidate {
        List<SwValidateMsgVo> validate(SwShiftBillContext context);
    }

    /**
     * Builds one day-level archive-control item for each non-null date on an entry: the from file
     * on swdate and the to file on todate. That gives up to two items per entry, hence the
     * capacity of size times two. All items go out in a single request. Failures come back keyed
     * by entry id and are turned into entry messages by convertArchResult2SwMsgs.
     */
    private List<SwValidateMsgVo> validateArchCtrl(SwShiftBillContext context) {
        List<ArchiveControlItem> archiveControlItems = new ArrayList<>(context.getBillEntryDys().size() * 2);
        for (DynamicObject billEntryDy : context.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            if (swDate != null) {
                // The from-side item carries the entry id as its index, the from file's id and
                // swdate. The whole owning bill is attached as its data object.
                ArchiveControlItem item = ArchiveControlItem.ofDay(billEntryDy.getLong("id"), WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo"), swDate);
                item.setDataObj(billEntryDy.getParent());
                // An entry whose parent is not a DynamicObject leaves the item's bill id unset.
                if (billEntryDy.getParent() instanceof DynamicObject) {
                    item.setBillId(((DynamicObject) billEntryDy.getParent()).getLong("id"));
                }
                item.setSeq(billEntryDy.getInt("seq"));
                archiveControlItems.add(item);
            }
            // The to-side item reuses the same entry id. Failures for one entry can therefore only
            // be told apart by date and file, which convertArchResult2SwMsgs does.
            long toAttFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            if (toDate != null) {
                ArchiveControlItem item = ArchiveControlItem.ofDay(billEntryDy.getLong("id"), toAttFileBoId, toDate);
                item.setDataObj(billEntryDy.getParent());
                if (billEntryDy.getParent() instanceof DynamicObject) {
                    item.setBillId(((DynamicObject) billEntryDy.getParent()).getLong("id"));
                }
                item.setSeq(billEntryDy.getInt("seq"));
                archiveControlItems.add(item);
            }
        }
        ArchiveControlValidateRequest request = ArchiveControlValidateRequest.of("acsw", new Date(), archiveControlItems);
        // For the operate keys wtcreaudit, audit and archivectrlcheck, the request is flagged to
        // check storage only. Every other operation gets the flag set to false.
        request.setOnlyCheckStorage(StringUtils.equalsAny(context.getOperateKey(), "wtcreaudit", "audit", "archivectrlcheck"));
        if (context != null) {
            // The archive service receives the form id, app id and operate key through the
            // request's parameter map.
            request.getParamMap().put("entityId", context.getMainFormId());
            request.getParamMap().put("appId", context.getAppId());
            request.getParamMap().put("operateKey", context.getOperateKey());
        }
        ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
        // Only a failed response that also lists failure results produces messages. A failed
        // response with an empty list, or a successful one, returns an empty list.
        if (!response.isSuccess() && WTCCollections.isNotEmpty(response.getFailArchiveControlValidateResults())) {
            List<SwValidateMsgVo> failMsgVos = new ArrayList<>(response.getFailArchiveControlValidateResults().size());
            // Groups failures by data index, which holds the entry id given to
            // ArchiveControlItem.ofDay. Results for an entry's from and to sides land in the same
            // group.
            Map<Long, List<ArchiveControlValidateResult>> failMsgMap = response.getFailArchiveControlValidateResults()
                    .stream().collect(Collectors.groupingBy(ArchiveControlValidateResult::getDataIndex));
            for (DynamicObject billEntryDy : context.getBillEntryDys()) {
                // An entry with no failures gets a null list, which convertArchResult2SwMsgs turns
                // into an empty list.
                List<ArchiveControlValidateResult> failMsgs = failMsgMap.get(billEntryDy.getLong("id"));
                failMsgVos.addAll(convertArchResult2SwMsgs(billEntryDy, failMsgs));
            }
            return failMsgVos;
        }
        return new ArrayList<>(0);
    }

    /**
     * Assigns each failure to the from side or the to side of the entry. A failure is matched by
     * its start date falling on the same calendar day as swdate or todate, and by its
     * attendance-file id being equal to that side's file. The from side is tested first, so a
     * failure matching both sides is reported against swdate. A failure matching neither side, or
     * one whose message comes back empty, is dropped.
     */
    private List<SwValidateMsgVo> convertArchResult2SwMsgs(DynamicObject billEntryDy, List<ArchiveControlValidateResult> failMsgs) {

        if (WTCCollections.isEmpty(failMsgs)) {
            return new ArrayList<>(0);
        }
        List<SwValidateMsgVo> failMsgVos = new ArrayList<>(failMsgs.size());
        Date swDate = billEntryDy.getDate("swdate");
        long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
        Date toDate = billEntryDy.getDate("todate");
        long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
        for (ArchiveControlValidateResult failMsg : failMsgs) {
            String tipMsg = null;
            if (failMsg.getStartDate() != null && swDate != null
                    && DateUtils.isSameDay(swDate, failMsg.getStartDate())
                    && HRObjectUtils.equals(fromFileBoId, failMsg.getAttFileBoId())) {
                tipMsg = getArchCtrlTipMsg(billEntryDy, failMsg, "swdate");
            } else if (failMsg.getStartDate() != null && toDate != null
                    && DateUtils.isSameDay(toDate, failMsg.getStartDate())
                    && HRObjectUtils.equals(toFileBoId, failMsg.getAttFileBoId())) {
                tipMsg = getArchCtrlTipMsg(billEntryDy, failMsg, "todate");
            }
            if (HRStringUtils.isNotEmpty(tipMsg)) {
                failMsgVos.add(getFailMsgVo(billEntryDy, tipMsg, SwShiftValidateEnum.ARCH_CTRL.getValidateType()));
            }
        }
        return failMsgVos;

    }

    /**
     * Validate type 0 gives the stored-period text with the failure's start date. Validate type 1
     * gives the deadline-exceeded text with the deadline formatted in the user's time zone and
     * format. Any other type returns null, and the caller drops it. The field label is the
     * localized name of dateFieldKey on the entry.
     */
    private String getArchCtrlTipMsg(DynamicObject billEntryDy, ArchiveControlValidateResult failMsg, String dateFieldKey) {
        String tipMsg = null;
        if (0 == failMsg.getValidateType()) {
            tipMsg = SwShiftBillKDString.periodIsStoraged(
                    WTCDynamicObjectUtils.getPropertyLocaleName(billEntryDy, dateFieldKey),
                    WTSDateUtils.userDate2Str(failMsg.getStartDate()));
        } else if (1 == failMsg.getValidateType()) {
            tipMsg = SwShiftBillKDString.exceedDeadLine(
                    WTCDynamicObjectUtils.getPropertyLocaleName(billEntryDy, dateFieldKey),
                    WTCInteDateUtil.formatByUserTzAndFmt(failMsg.getDeadline()));
        }
        return tipMsg;
    }

    /**
     * 校验数据
     *
     * @param swShiftBillContext   单据上下文
     * @param isInterrupt true-中断，false-不中断
     * @return List<SwValidateMsgVo>
     */
    public List<SwValidateMsgVo> validate(SwShiftBillContext swShiftBillContext, List<SwShiftValidateEnum> validateEnums,
                                          boolean isInterrupt) {
        // Logs the bill primary keys, the requested checks and the interrupt flag. The id list is
        // only built when info logging is enabled.
        if (LOG.isInfoEnabled()) {
            LOG.info("SwShiftBillValidateService.validate.params:{},{},{}", swShiftBillContext.getBillDys().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()), validateEnums, isInterrupt);
        }
        // Any exception thrown by a check, a KDBizException included, is logged with its stack and
        // rethrown as a new KDBizException carrying only its message text.
        try {
            return validateInTypes(swShiftBillContext, validateEnums, isInterrupt);
        } catch (Exception ex) {
            LOG.warn("SwShiftBillValidateService.validate.warn", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Runs the requested checks in list order. With isInterrupt it stops at the first check that
     * reports anything. Without it, it gathers the results of all checks.
     */
    private List<SwValidateMsgVo> validateInTypes(SwShiftBillContext swShiftBillContext, List<SwShiftValidateEnum> validateEnums, boolean isInterrupt) {
        // With no bills, the method returns at once, without loading entry data.
        if (swShiftBillContext.getBillDys().isEmpty()) {
            return new ArrayList<>(0);
        }
        // Must run before any check, because every check reads getBillEntryDys and the lookup maps
        // this call fills.
        swShiftBillContext.fillBillEntryInfo();
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (SwShiftValidateEnum validateEnum : validateEnums) {
            // Skips code-only constants and any constant whose type code appears in the context's
            // ignore list. A null ignore list ignores nothing.
            if (validateEnum.swShiftBillValidate == null ||
                    (swShiftBillContext.getIgnoreValidateTypes() != null &&
                            swShiftBillContext.getIgnoreValidateTypes().contains(validateEnum.getValidateType()))) {
                continue;
            }
            List<SwValidateMsgVo> currFailMsgs = validateEnum.swShiftBillValidate.validate(swShiftBillContext);
            // When interrupting, returns only the current check's messages. Those messages are not
            // added to the context list, but messages from earlier, passing checks are never
            // present, since those checks returned empty lists. Example: DATA_COMPLETE passes and
            // MATCH_BASESET reports two entries, so the caller gets exactly those two messages.
            if (!currFailMsgs.isEmpty() && isInterrupt) {
                return currFailMsgs;
            }
            failMsgs.addAll(currFailMsgs);
            // Also recorded in the context, where validateShiftOverLap and validateOtherBillErr
            // read the messages of checks that ran earlier.
            swShiftBillContext.getSwValidateMsgVos().addAll(currFailMsgs);
        }
        return failMsgs;
    }

    /**
     * For every bill not already failed, generates the detail rows and roster rows the bill would
     * create. It then runs the roster overlap check against the existing normal rosters of the
     * attendance files the bill touches. Conflicts from all bills are pooled and mapped back to
     * every entry whose from or to side matches a conflict's file and date.
     */
    public List<SwValidateMsgVo> validateShiftOverLap(SwShiftBillContext context) {
        // Any earlier message on a bill, warnings included, excludes that bill from this check.
        // The result therefore depends on which checks ran before this one.
        Set<Long> alreadyFailBillIdSet = context.getSwValidateMsgVos().stream()
                .map(SwValidateMsgVo::getBillId).collect(Collectors.toSet());
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        Map<Long, List<DynamicObject>> groupByBillMap = context.getGroupByBillMap();
        List<DynamicObject> normalAttRosterDys = context.getNormalAttRosterDys();
        Map<Long, DynamicObject> billDyMap = context.getBillDyMap();
        List<ShiftInfoVo> shiftInfoVos = null;
        List<FailMsgVo> failList = new ArrayList<>(0);
        for (Map.Entry<Long, List<DynamicObject>> billEntry : groupByBillMap.entrySet()) {
            // Entry groups whose bill id is missing from the bill map are skipped as well.
            if (alreadyFailBillIdSet.contains(billEntry.getKey())
                    || !billDyMap.containsKey(billEntry.getKey())) {
                continue;
            }
            // Shift history for every shift known to the context is loaded once, and only if at
            // least one bill reaches this point.
            if (shiftInfoVos == null) {
                shiftInfoVos = RosterDataService.getInstance().queryShiftHisInfoByBoId(context.getShiftDyMap().keySet());
            }
            // Detail rows of all entries of one bill are combined, so the overlap check sees the
            // whole bill at once.
            List<DynamicObject> detailDys = new ArrayList<>(billEntry.getValue().size() * 2);
            for (DynamicObject billEntryDy : billEntry.getValue()) {
                detailDys.addAll(SwShiftBillService.getInstance().genDetailDys(billDyMap.get(billEntry.getKey()), billEntryDy, null));
            }
            // Collects both the from and the to attendance file of each entry in the bill. Only
            // existing rosters of these files are compared.
            Set<Long> attFileBoIds = billEntry.getValue().stream().flatMap(dy ->
                            Stream.of(WTCDynamicObjectUtils.getBaseDataId(dy, "fromattfilebo"),
                                    WTCDynamicObjectUtils.getBaseDataId(dy, "toattfilebo"))).collect(Collectors.toSet());
            // Existing rosters are filtered by their attfilebase id. Null rows in the context list
            // are dropped first.
            DynamicObject[] existRosterDys = normalAttRosterDys.stream()
                    .filter(Objects::nonNull).filter(dy -> attFileBoIds.contains(WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")))
                    .toArray(DynamicObject[]::new);
            // The generated rosters go in as the success list. validShiftOverLap fills the fail
            // list with the conflicts it finds.
            List<DynamicObject> rosterDys = SwShiftBillService.getInstance().genRosterDys(context, detailDys);
            RosterValidateResult rosterValidateResult = new RosterValidateResult();
            rosterValidateResult.setSuccessList(rosterDys);
            RosterValidateService.getInstance().validShiftOverLap(rosterValidateResult, existRosterDys, new ArrayList<>(0), shiftInfoVos);
            failList.addAll(rosterValidateResult.getFailList());
        }
        if (!failList.isEmpty()) {
            // Keys are file id, underscore, roster date. addShiftOverLapMsg builds its lookup key
            // with WTSDateUtils.defaultDate2Str, so a conflict is found only when its roster date
            // renders in that same form.
            Map<String, List<FailMsgVo>> failMsgMap = failList.stream().collect(Collectors.
                    groupingBy(msg -> msg.getAttFileBaseBoId() + "_" + msg.getRosterDate()));
            // Loops over all entries in the context, not just the checked bills. A conflict on a
            // file and date is therefore reported on every entry using that pair.
            for (DynamicObject billEntryDy : context.getBillEntryDys()) {
                Date swDate = billEntryDy.getDate("swdate");
                long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                addShiftOverLapMsg(failMsgs, failMsgMap, billEntryDy, swDate, fromFileBoId);
                Date toDate = billEntryDy.getDate("todate");
                long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                addShiftOverLapMsg(failMsgs, failMsgMap, billEntryDy, toDate, toFileBoId);
            }
        }
        return failMsgs;
    }

    /**
     * Adds one SHIFT_OVERLAP message per conflict on the given side. It does nothing when the date
     * is missing or the file id is zero.
     */
    private void addShiftOverLapMsg(List<SwValidateMsgVo> failMsgs, Map<String, List<FailMsgVo>> failMsgMap,
                                    DynamicObject billEntryDy, Date toDate, long toFileBoId) {
        if (toDate == null || toFileBoId == 0L) {
            return;
        }
        List<FailMsgVo> failMsgVos = failMsgMap.get(toFileBoId + "_" + WTSDateUtils.defaultDate2Str(toDate));
        if (failMsgVos != null) {
            for (FailMsgVo failMsgVo : failMsgVos) {
                failMsgs.add(getFailMsgVo(billEntryDy, failMsgVo.getFailMsg(), SwShiftValidateEnum.SHIFT_OVERLAP.getValidateType()));
            }
        }
    }

    /**
     * Required-field check, driven by swtype. Every entry needs swdate, fromrostertype and swtype.
     * Type "1" then needs only aftershift and afterdatetype. Other types need todate, a to
     * attendance file and a swapscope holding "A" or "B". They also need toshift and todatetype
     * when a roster of the same type exists on the to side. Type "3" additionally rejects the same
     * employee on both sides. Finally, bills without entries are reported.
     */
    public List<SwValidateMsgVo> validateDataComplete(SwShiftBillContext context) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : context.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            if (null == swDate) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swdate");
            }
            String fromRosterType = billEntryDy.getString("fromrostertype");
            if (HRStringUtils.isEmpty(fromRosterType)) {
                addEmptyFieldTip(failMsgs, billEntryDy, "fromrostertype");
            }
            String swType = billEntryDy.getString("swtype");
            if (HRStringUtils.isEmpty(swType)) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swtype");
                // Without swtype, the remaining required fields cannot be chosen, so the rest of
                // this entry is skipped.
                continue;
            }
            if ("1".equals(swType)) {
                Object afterShift = billEntryDy.get("aftershift");
                Object afterDateType = billEntryDy.get("afterdatetype");
                if (afterShift == null) {
                    addEmptyFieldTip(failMsgs, billEntryDy, "aftershift");
                }
                if (afterDateType == null) {
                    addEmptyFieldTip(failMsgs, billEntryDy, "afterdatetype");
                }
                // Type "1" entries stop here, because none of the to-side fields are required for
                // them.
                continue;
            }
            long fromAttFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            if (null == toDate) {
                addEmptyFieldTip(failMsgs, billEntryDy, "todate");
            }
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (toFileBoId == 0L) {
                // The label is looked up under "toattfilebase", although the id is read from
                // "toattfilebo".
                addEmptyFieldTip(failMsgs, billEntryDy, "toattfilebase");
            }
            String swapScope = billEntryDy.getString("swapscope");
            // Passes when the scope contains either letter. For example "AB" or "B" passes, while
            // "C" or an empty value fails.
            if (HRStringUtils.isEmpty(swapScope)
                    || (!swapScope.contains("A") && !swapScope.contains("B"))) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swapscope");
            }
            // toshift and todatetype are only required when the context holds a roster for the to
            // file on todate of the same type as fromrostertype.
            if (toDate != null && toFileBoId != 0L) {
                DynamicObject rosterDy = context.getRosterDy(toFileBoId, toDate, fromRosterType);
                if (rosterDy != null) {
                    Object toShift = billEntryDy.get("toshift");
                    Object toDateType = billEntryDy.get("todatetype");
                    if (toShift == null) {
                        addEmptyFieldTip(failMsgs, billEntryDy, "toshift");
                    }
                    if (toDateType == null) {
                        addEmptyFieldTip(failMsgs, billEntryDy, "todatetype");
                    }
                }
            }
            // Compares the employee ids of both attendance files, and only when both files were
            // loaded into the context.
            if ("3".equals(swType)) {
                DynamicObject fromAttFileDy = context.getAttFileBoDyMap().get(fromAttFileBoId);
                DynamicObject toAttFileDy = context.getAttFileBoDyMap().get(toFileBoId);
                if (fromAttFileDy != null && toAttFileDy != null) {
                    long fromPersonId = WTCDynamicObjectUtils.getBaseDataId(fromAttFileDy, "employee");
                    long toPersonId = WTCDynamicObjectUtils.getBaseDataId(toAttFileDy, "employee");
                    if (fromPersonId == toPersonId) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.otherChangeSamePersonTip(),
                                SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
                    }
                }

            }
        }
        // A bill with no entries in the grouped map gets a bill-level message, without entry id or
        // seq.
        Map<Long, List<DynamicObject>> groupByBillMap = context.getGroupByBillMap();
        for (DynamicObject billDy : context.getBillDys()) {
            long billId = billDy.getLong("id");
            if (!groupByBillMap.containsKey(billId)) {
                failMsgs.add(SwValidateMsgVo.of(billId, SwShiftBillKDString.minEntryNumTip(),
                        SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * The named field must be a property of the entry type, because its display name is read
     * directly. A missing display name gives an empty label.
     */
    private void addEmptyFieldTip(List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, String field) {
        IDataEntityProperty property = billEntryDy.getDataEntityType().getProperties().get(field);
        String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.fillFieldTip(displayName),
                SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
    }

    /**
     * Checks the earliest-submit, latest-submit and repair-submit rules of each entry's base
     * setting against swdate. One request item is built per entry that has a base setting, and
     * billEntryDys keeps the matching entries in the same order. The i-th response of each rule is
     * then paired with the i-th kept entry.
     */
    public List<SwValidateMsgVo> validatePreOrRepairSubmit(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        // 提前及补提交校验
        List<BillServiceBaseNewSetInfo> baseSetInfos = new ArrayList<>(swShiftBillContext.getBillEntryDys().size());
        List<DynamicObject> billEntryDys = new ArrayList<>(swShiftBillContext.getBillEntryDys().size());
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Map<Long, DynamicObject> attFileBoDyMap = swShiftBillContext.getAttFileBoDyMap();
            // Stays 0 when the from attendance file was not loaded; the case is only logged.
            long personId = 0;
            if (attFileBoDyMap != null && attFileBoDyMap.get(fromFileBoId) != null) {
                DynamicObject attFileBoDy = attFileBoDyMap.get(fromFileBoId);
                personId = WTCDynamicObjectUtils.getBaseDataId(attFileBoDy, "employee");
            } else {
                LOG.info("SwShiftBillValidateService_validatePreOrRepairSubmit fromFileBoId = {}，档案为空。", fromFileBoId);
            }
            // Entries with no base setting for the from file and swdate are left out of both
            // parallel lists.
            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (baseSetDy != null) {
                BillServiceBaseNewSetInfo baseSetInfo = new BillServiceBaseNewSetInfo();
                baseSetInfo.setAttFileBoId(fromFileBoId);
                baseSetInfo.setBaseSetDy(baseSetDy);
                baseSetInfo.setEmployeeBoId(personId);
                // Only swdate is submitted for checking; todate plays no part in these rules.
                LinkedHashSet<LocalDate> checkDate = new LinkedHashSet<>(16);
                checkDate.add(WTCDateUtils.toLocalDate(swDate));
                baseSetInfo.setCheckDates(checkDate);
                baseSetInfos.add(baseSetInfo);
                billEntryDys.add(billEntryDy);
            }
        }
        // Returns one response list per rule, each expected in the same order as baseSetInfos.
        Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> resMap = BillBaseStateLessService.getInstance()
                .checkAdvanceAfter(baseSetInfos, SW_ADVANCE_MAP);
        List<BillServiceAdvAfterResp> advanceReps = resMap.get(BillAdvanceAfterEnum.ADVANCE);
        // Responses are used only when the list is exactly as long as the kept entries. Otherwise
        // the rule's results are ignored. Example: three kept entries and three ADVANCE responses,
        // so response 1 belongs to the second kept entry.
        if (advanceReps != null && advanceReps.size() == billEntryDys.size()) {
            for (int i = 0; i < advanceReps.size(); i++) {
                BillServiceAdvAfterResp resp = advanceReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.EARLIEST_PRE_SUBMIT);
                }
            }
        }
        // Same pairing for the MAX_ADVANCE rule, reported under the LATEST_PRE_SUBMIT code.
        List<BillServiceAdvAfterResp> maxAdvanceReps = resMap.get(BillAdvanceAfterEnum.MAX_ADVANCE);
        if (maxAdvanceReps != null && maxAdvanceReps.size() == billEntryDys.size()) {
            for (int i = 0; i < maxAdvanceReps.size(); i++) {
                BillServiceAdvAfterResp resp = maxAdvanceReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.LATEST_PRE_SUBMIT);
                }
            }
        }
        // Same pairing for the AFTER rule, reported under the REPAIR_SUBMIT code.
        List<BillServiceAdvAfterResp> afterReps = resMap.get(BillAdvanceAfterEnum.AFTER);
        if (afterReps != null && afterReps.size() == billEntryDys.size()) {
            for (int i = 0; i < afterReps.size(); i++) {
                BillServiceAdvAfterResp resp = afterReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.REPAIR_SUBMIT);
                }
            }
        }

        return failMsgs;
    }


    /**
     * For a PERIOD limit unit, the message comes from the attendance-period info in the response.
     * For any other unit, a text is built from the limit number and unit. A thrown KDBizException
     * stops the whole validation through the catch in validate.
     */
    private void addRespIntoFailMsgs(DynamicObject billEntryDy, List<SwValidateMsgVo> failMsgs,
                                     BillServiceAdvAfterResp resp, SwShiftValidateEnum swShiftValidateEnum) {
        String tip;
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(resp.getLimitUnit())) {
            BillPeriodInfoResp billPeriodInfoResp = resp.getBillPeriodInfoResp();
            // Missing period info for a PERIOD limit is treated as an error, not as a pass.
            if (billPeriodInfoResp == null) {
                throw new KDBizException(ResManager.loadKDString("考勤期间信息返回为空，请联系管理员。", "SwShiftBillValidateService_0", "wtc-wts-business"));
            }
            tip = billPeriodInfoResp.getTipInfo();
            // 来源于最迟填单 期间不存在的情况下，没有返回 billPeriodInfoResp.tipInfo
            if (swShiftValidateEnum == SwShiftValidateEnum.LATEST_PRE_SUBMIT && !billPeriodInfoResp.isPassPeriodExistCheck() &&
                    HRStringUtils.isEmpty(tip)) {
                return;
            }
            // Any other empty period tip is an error.
            if (HRStringUtils.isEmpty(tip)) {
                throw new KDBizException(ResManager.loadKDString("考勤期间信息返回为空，请联系管理员。", "SwShiftBillValidateService_0", "wtc-wts-business"));
            }
        } else {
            tip = getDefaultPreSubmitTip(resp, swShiftValidateEnum);
        }
        failMsgs.add(getFailMsgVo(billEntryDy, tip, swShiftValidateEnum.getValidateType()));
    }

    /**
     * EARLIEST_PRE_SUBMIT uses the advance text and LATEST_PRE_SUBMIT uses the max-advance text.
     * REPAIR_SUBMIT, and any other constant, falls through to the after text.
     */
    private String getDefaultPreSubmitTip(BillServiceAdvAfterResp resp, SwShiftValidateEnum swShiftValidateEnum) {
        String tip;
        if (SwShiftValidateEnum.EARLIEST_PRE_SUBMIT == swShiftValidateEnum) {
            tip = SwShiftBillKDString.advance(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        } else if (SwShiftValidateEnum.LATEST_PRE_SUBMIT == swShiftValidateEnum) {
            tip = SwShiftBillKDString.maxAdvance(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        } else {
            tip = SwShiftBillKDString.after(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        }
        return tip;
    }


    /**
     * Bill-level check. A bill needs an attachment when any of its entries has a base setting with
     * attachmentmust set. It then fails when the attachment data map holds nothing for its id.
     * Entries are read from the bill's "entryentity" collection, not from the context's entry
     * list.
     */
    public List<SwValidateMsgVo> validateAttachmentMust(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billDy : swShiftBillContext.getBillDys()) {
            DynamicObjectCollection dyColl = billDy.getDynamicObjectCollection("entryentity");
            boolean isMust = false;
            for (DynamicObject billEntryDy : dyColl) {
                Date swDate = billEntryDy.getDate("swdate");
                long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
                // 基础规则是否要求附件必传，有一个要求即为true
                isMust |= baseSetDy != null && baseSetDy.getBoolean("attachmentmust");
            }
            // 非必传
            if (!isMust) {
                continue;
            }

            long pkId = billDy.getLong("id");
            // The bill named by "PkId" in the current operation's attachment map is compared as a
            // string with the bill id and, when equal, is not checked.
            Object pkIdObj = swShiftBillContext.getCurrOpAttachmentMap().get("PkId");
            if (pkIdObj != null && HRStringUtils.equals(Long.toString(pkId), pkIdObj.toString())) {
                // 当前操作已带附件的单据不再校验
                continue;
            }
            // A missing or empty attachment list gives a message carrying only the bill id.
            List<Map<String, Object>> maps = swShiftBillContext.getAttachmentDataMap().get(pkId);
            if (maps == null || maps.isEmpty()) {
                failMsgs.add(SwValidateMsgVo.of(pkId, SwShiftBillKDString.attachmentMustTip(),
                        SwShiftValidateEnum.ATTACH_MUST.getValidateType()));
            }
        }

        return failMsgs;
    }

    /**
     * For each entry with a swdate, asks missJobDetail for any gap in the from file's versions and
     * job details over the single-day range from swdate to swdate. Any gap yields a
     * WORK_EXPERIENCE message listing the uncovered ranges.
     */
    public List<SwValidateMsgVo> validateWorkExperience(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        Map<Long, List<DynamicObject>> attFileVersionDyMap = swShiftBillContext.getAttFileVersionDyMap();
        Map<Long, List<BillAttFileAndJobDetail>> attFileBoAndJobDetailMap = swShiftBillContext.getAttFileBoAndJobDetailMap();
        // When no version data was loaded, an immutable empty list is returned; validateInTypes
        // only reads it.
        if (WTCCollections.isEmpty(attFileVersionDyMap)) {
            return Collections.emptyList();
        }
        BillAttFileService attFileService = BillAttFileService.getInstance();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            //只校验换班日期
            if (swDate == null) {
                continue;
            }
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            List<DynamicObject> dynamicObjects = attFileVersionDyMap.get(fromFileBoId);
            // Job details may be absent for the file and are passed through as null.
            List<BillAttFileAndJobDetail> jobDetails = attFileBoAndJobDetailMap.get(fromFileBoId);
            if (WTCCollections.isEmpty(dynamicObjects)) {
                continue;
            }
            List<Tuples.Tuple2<LocalDate, LocalDate>> missWorkExperience = attFileService
                    .missJobDetail(WTCDateUtils.toLocalDate(swDate), WTCDateUtils.toLocalDate(swDate), dynamicObjects, jobDetails);
            if (WTCCollections.isEmpty(missWorkExperience)) {
                continue;
            }
            // The workExperience text is used as a MessageFormat pattern, with the rendered gap
            // ranges as its argument.
            String info = MessageFormat.format(SwShiftBillKDString.workExperience(),
                    BillCommonService.getInstance().handleTimePariInfo(missWorkExperience));
            failMsgs.add(getFailMsgVo(billEntryDy, info, SwShiftValidateEnum.WORK_EXPERIENCE
                    .getValidateType()));
        }
        return failMsgs;
    }


    /**
     * Runs only when the context asks for warnings. Flags entries whose swdate falls outside the
     * timeline built from the from file's job details. Entries without job details or without
     * swdate are skipped.
     */
    public List<SwValidateMsgVo> validateNotInWorkExperience(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        if (!swShiftBillContext.isCheckWarning()) {
            return failMsgs;
        }
        Map<Long, List<BillAttFileAndJobDetail>> attFileBoAndAttFileWorkExp = swShiftBillContext.getAttFileBoAndJobDetailMap();
        BillAttFileService attFileService = BillAttFileService.getInstance();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            List<BillAttFileAndJobDetail> fileEmpPosOrgRelDtos = attFileBoAndAttFileWorkExp.get(fromFileBoId);
            if (WTCCollections.isEmpty(fileEmpPosOrgRelDtos)) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            if (swDate == null) {
                continue;
            }
            List<Tuples.Tuple2<LocalDate, LocalDate>> jobDetailToTimeLine = attFileService.convertJobDetailToTimeLine(fileEmpPosOrgRelDtos);
            if (!attFileService.inJobDetailInfo(jobDetailToTimeLine, Sets.newHashSet(swDate))) {
                SwValidateMsgVo failMsgVo = getFailMsgVo(billEntryDy, BillCommonKDString.notInAttFileWorkExp(),
                        SwShiftValidateEnum.NOTIN_WORK_EXPERIENCE.getValidateType());
                // The message is set to Warning level. It still counts as a result for interrupt
                // mode and for the failed-bill set in validateShiftOverLap.
                failMsgVo.setErrorLevel(ErrorLevel.Warning);
                failMsgs.add(failMsgVo);
            }
        }
        return failMsgs;
    }


    /**
     * An entry with an empty reason fails when the base setting for its from file and swdate has
     * reasonmust set. An entry that has a reason is never checked.
     */
    public List<SwValidateMsgVo> validateReasonMust(SwShiftBillContext swShiftBillContext) {


        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String reason = billEntryDy.getString("reason");
            if (HRStringUtils.isNotEmpty(reason)) {
                continue;
            }

            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (baseSetDy != null && baseSetDy.getBoolean("reasonmust")) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.reasonMustTip(),
                        SwShiftValidateEnum.REASON_MUST.getValidateType()));

            }
        }

        return failMsgs;
    }


    /**
     * Applies only to entries whose swapscope contains "B" and whose before and after date types
     * differ. If the before type is a holiday, the message names swdate. Otherwise, if the after
     * type is a holiday, it names todate. The before side is tested first, so an entry gets at
     * most one message.
     */
    public List<SwValidateMsgVo> validateHoliday(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("B")) {
                continue;
            }
            long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
            long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");
            // Equal ids, including both being zero, mean no date-type change, so nothing is
            // checked.
            if (beforeDateTypeId == afterDateTypeId) {
                continue;
            }
            // Date types missing from the context map are treated as not a holiday.
            DateType beforeDateType = swShiftBillContext.getDateTypeMap().get(beforeDateTypeId);
            DateType afterDateType = swShiftBillContext.getDateTypeMap().get(afterDateTypeId);
            if (beforeDateType != null && beforeDateType.getDateAttribute() == DateAttribute.HOLIDAY) {
                Date date = billEntryDy.getDate("swdate");
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.
                                unAllowDateTypeAdjInHolidayTip(WTSDateUtils.userDate2Str(date)),
                        SwShiftValidateEnum.HOLIDAY_EX.getValidateType()));

            } else if (afterDateType != null && afterDateType.getDateAttribute() == DateAttribute.HOLIDAY) {
                Date date = billEntryDy.getDate("todate");
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.
                                unAllowDateTypeAdjInHolidayTip(WTSDateUtils.userDate2Str(date)),
                        SwShiftValidateEnum.HOLIDAY_EX.getValidateType()));

            }
        }


        return failMsgs;
    }


    /**
     * Two passes. The first flags date-type changes on "B"-scope entries when the base setting
     * disallows them. The second flags type "1" entries that change nothing at all. Both passes
     * use the ALLOW_DATETYPE_ADJ code.
     */
    public List<SwValidateMsgVo> validateAllowAdjDateType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("B")) {
                //没有日期参与换班
                continue;
            }

            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            // Only entries with a base setting whose allowdatetypeadj flag is false are checked.
            // Without a base setting the entry passes.
            if (baseSetDy != null && !baseSetDy.getBoolean("allowdatetypeadj")) {

                // Type "1" entries are reported only when the date type actually changes. Every
                // other type is reported as soon as adjustment is disallowed.
                if ("1".equals(billEntryDy.getString("swtype"))) {
                    //调班排除不调整日期类型
                    long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
                    long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");
                    // Example: before 5 and after 5 gives no message; after 0 or after 6 gives a
                    // message.
                    if (afterDateTypeId == 0L || beforeDateTypeId != afterDateTypeId) {
                        // 日期类型有调整
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowDateTypeAdjTip(),
                                SwShiftValidateEnum.ALLOW_DATETYPE_ADJ.getValidateType()));
                    }
                } else {
                    // 互换直接提示
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowDateTypeAdjTip(),
                            SwShiftValidateEnum.ALLOW_DATETYPE_ADJ.getValidateType()));

                }


            }
        }

        // Independent of swapscope and base settings. A type "1" entry with an equal date type and
        // the same non-zero shift before and after is reported. Example: beforeshift 7, aftershift
        // 7, equal date types gives a message; both shifts 0 gives none.
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swType = billEntryDy.getString("swtype");
            if ("1".equals(swType)) {
                long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
                long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");
                long beforeShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
                long afterShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
                if (beforeDateTypeId == afterDateTypeId && beforeShiftId == afterShiftId && beforeShiftId != 0L) {
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.modRosterNoChangeTip(),
                            SwShiftValidateEnum.ALLOW_DATETYPE_ADJ.getValidateType()));
                }
            }
        }
        return failMsgs;
    }


    /**
     * Runs only when shift-group authorization is enabled. For "A"-scope entries, the from person
     * must be allowed the aftershift and the to person must be allowed the beforeshift. That is,
     * each side is checked against the shift it receives.
     */
    public List<SwValidateMsgVo> validateShiftRight(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        if (!shiftGrpAuth) {
            return failMsgs;
        }
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("A")) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (swDate != null || fromFileBoId != 0L) {
                // The shift the from person takes on is aftershift, checked against the from
                // file's version on swdate.
                long toShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
                DynamicObject fileVersion = swShiftBillContext.getFileVersion(fromFileBoId, swDate);
                addNoShiftRightMsg(swShiftBillContext, failMsgs, billEntryDy, toShiftId, fileVersion);
            }
            if (toDate != null && toFileBoId != 0L) {
                // The to side receives beforeshift, checked against the to file's version on
                // todate.
                long shiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
                DynamicObject toFileVersion = swShiftBillContext.getFileVersion(toFileBoId, toDate);
                addNoShiftRightMsg(swShiftBillContext, failMsgs, billEntryDy, shiftId, toFileVersion);
            }

        }

        return failMsgs;
    }

    /**
     * A zero shift id or a missing file version gives no message. Otherwise the version's
     * affiliated admin org selects a set of allowed shift ids. A missing set, or a set without the
     * shift, gives a message. The shift name falls back to empty when the shift is not in the
     * context.
     */
    private void addNoShiftRightMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, long toShiftId, DynamicObject fileVersion) {
        if (toShiftId == 0) {
            return;
        }
        if (fileVersion != null) {
            long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(fileVersion, "affiliateadminorg");
            Set<Long> shiftIdSet = swShiftBillContext.getShiftGrpMap().get(adminOrgId);
            if (shiftIdSet == null || !shiftIdSet.contains(toShiftId)) {
                DynamicObject shiftDy = swShiftBillContext.getShiftDyMap().get(toShiftId);
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.shiftNoRightTip(fileVersion.getString("employee.name"), shiftDy == null ? "" : shiftDy.getString("name")),
                        SwShiftValidateEnum.SHIFT_USE_RIGHT.getValidateType()));
            }
        }
    }


    /**
     * For "A"-scope entries, checks that the shift each side receives is already effective on that
     * side's date. The from side uses aftershift on swdate, and the to side uses beforeshift on
     * todate.
     */
    public List<SwValidateMsgVo> validateShiftEffective(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("A")) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            long toShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
            if (swDate != null && fromFileBoId != 0L) {
                addUnEffectiveMsgs(swShiftBillContext, failMsgs, billEntryDy, swDate, toShiftId);
            }
            long shiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (toDate != null && toFileBoId != 0L) {
                addUnEffectiveMsgs(swShiftBillContext, failMsgs, billEntryDy, toDate, shiftId);
            }
        }
        return failMsgs;
    }

    /**
     * Shifts not in the context map are ignored. The test is strictly after, so a shift first
     * effective on the swap date passes. Example: firstbsed on the 10th and a swap on the 9th
     * gives a message; a swap on the 10th does not, provided both carry the same time of day.
     */
    private void addUnEffectiveMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
                                    DynamicObject billEntryDy, Date swDate, long toShiftId) {
        DynamicObject toShiftDy = swShiftBillContext.getShiftDyMap().get(toShiftId);
        if (toShiftDy != null) {
            Date firstBsed = toShiftDy.getDate("firstbsed");
            if (firstBsed != null && firstBsed.after(swDate)) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.shiftUnEffectiveTip(toShiftDy.getString("name"), WTSDateUtils.userDate2Str(swDate)),
                        SwShiftValidateEnum.SHIFT_EFFECTIVE.getValidateType()));
            }
        }
    }


    /**
     * Needs both sides complete and both file versions found. Otherwise the entry is skipped here
     * and left to other checks. It then reports when the from version and the to version name
     * different affiliated admin orgs.
     */
    public List<SwValidateMsgVo> validateAffiliationAdminOrg(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (swDate == null || fromFileBoId == 0L || toDate == null || toFileBoId == 0L) {
                continue;
            }

            DynamicObject fileVersion = swShiftBillContext.getFileVersion(fromFileBoId, swDate);
            DynamicObject toFileVersion = swShiftBillContext.getFileVersion(toFileBoId, toDate);
            if (fileVersion == null || toFileVersion == null) {
                continue;
            }
            long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(fileVersion, "affiliateadminorg");
            long toAdminOrgId = WTCDynamicObjectUtils.getBaseDataId(toFileVersion, "affiliateadminorg");
            if (adminOrgId != toAdminOrgId) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.notSameAdminOrgTip(fileVersion.getString("employee.name"), toFileVersion.getString("employee.name")),
                        SwShiftValidateEnum.SAME_ADMINORG.getValidateType()));

            }
        }


        return failMsgs;

    }

    /**
     * The whole check is turned off when the context allows swaps on locked rosters.
     */
    public List<SwValidateMsgVo> validateRosterLock(SwShiftBillContext swShiftBillContext) {
        if (swShiftBillContext.isAllowSwInLock()) {
            return new LinkedList<>();
        }
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String rosterType = billEntryDy.getString("fromrostertype");
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            // Both sides use the entry's fromrostertype to pick the roster slot.
            addRosterLockMsg(swShiftBillContext, failMsgs, billEntryDy, rosterType, swDate, fromFileBoId);
            addRosterLockMsg(swShiftBillContext, failMsgs, billEntryDy, rosterType, toDate, toFileBoId);
        }
        return failMsgs;
    }


    /**
     * Roster type "0" reads slot 0 of the day's roster pair. Any other value, null included, reads
     * slot 1. A locked roster in that slot gives a ROSTER_LOCK message naming the employee and
     * date.
     */
    private void addRosterLockMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, String rosterType, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }
        DynamicObject[] rosterDys = swShiftBillContext.getRosterDys(fromFileBoId, swDate);
        int index = "0".equals(rosterType) ? 0 : 1;
        if (rosterDys != null && rosterDys[index] != null && rosterDys[index].getBoolean("islock")) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.lockRosterTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.ROSTER_LOCK.getValidateType()));
        }
    }

    /**
     * Only entries whose fromrostertype is "0" are checked, on both the from and the to side.
     */
    public List<SwValidateMsgVo> validateRosterPlanComplete(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (!"0".equals(billEntryDy.getString("fromrostertype"))) {
                continue;
            }

            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            addRosterPlanCompleteMsg(swShiftBillContext, failMsgs, billEntryDy, swDate, fromFileBoId);
            addRosterPlanCompleteMsg(swShiftBillContext, failMsgs, billEntryDy, toDate, toFileBoId);
        }
        return failMsgs;
    }

    /**
     * Reads the file's rosters by the defaultDate2Str form of the date. A plancomplete flag on
     * slot 0 gives a PLAN_ROSTER_COMPLETE message.
     */
    private void addRosterPlanCompleteMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }
        Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap = swShiftBillContext.getFileRosterDyMap();
        Map<String, DynamicObject[]> rosterDyMap = fileRosterDyMap.get(fromFileBoId);
        if (rosterDyMap == null) {
            return;
        }

        DynamicObject[] rosterDys = rosterDyMap.get(WTSDateUtils.defaultDate2Str(swDate));
        if (rosterDys != null && rosterDys[0] != null && rosterDys[0].getBoolean("plancomplete")) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.planCompleteTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.PLAN_ROSTER_COMPLETE.getValidateType()));
        }
    }

    /**
     * Entries with a base setting are checked. Roster type "0" is illegal when allowplan is false,
     * and type "1" is illegal when allowactual is false. Any other value is never illegal.
     */
    public List<SwValidateMsgVo> validateAllowRosterType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String rosterType = billEntryDy.getString("fromrostertype");
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            DynamicObject swShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (swShiftBaseSetDy == null) {
                continue;
            }
            boolean isIllegal = (!swShiftBaseSetDy.getBoolean("allowplan") && "0".equals(rosterType))
                    || (!swShiftBaseSetDy.getBoolean("allowactual") && "1".equals(rosterType));
            if (isIllegal) {
                String typeName = "";
                IDataEntityProperty rosterTypeProp = billEntryDy.getDataEntityType().
                        getProperties().get("fromrostertype");
                // The message shows the combo item name of the roster type. It falls back to empty
                // when the property is not a ComboProp.
                if (rosterTypeProp instanceof ComboProp) {
                    typeName = ((ComboProp) rosterTypeProp).getItemByName(rosterType);
                }
                DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowSwShiftTypeTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate), typeName),
                        SwShiftValidateEnum.ALLOWROSTERTYPE.getValidateType()));
            }

        }

        return failMsgs;
    }


    /**
     * Both the from side and the to side must have roster data on their dates.
     */
    public List<SwValidateMsgVo> validateRosterData(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            addNoRosterDataTipMsg(swShiftBillContext, failMsgs, billEntryDy, swDate, fromFileBoId);
            addNoRosterDataTipMsg(swShiftBillContext, failMsgs, billEntryDy, toDate, toFileBoId);

        }
        return failMsgs;
    }

    /**
     * Counts as no roster when the day's array is null, slot 0 is null, or slot 0 has a zero shift
     * id. Only slot 0 is inspected, whatever the entry's roster type.
     */
    private void addNoRosterDataTipMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }
        DynamicObject[] rosterDys = swShiftBillContext.getRosterDys(fromFileBoId, swDate);
        boolean noHasRoster = rosterDys == null || rosterDys[0] == null ||
                WTCDynamicObjectUtils.getBaseDataId(rosterDys[0], "shift") == 0L;
        if (noHasRoster) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noRosterDataTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.ROSTER_DATA.getValidateType()));
        }
    }


    /**
     * All three sub-checks write into one list, and every message uses the REPEAT_BILL code.
     */
    public List<SwValidateMsgVo> validateRepeat(SwShiftBillContext swShiftBillContext) {

        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        // 本身重复日期校验
        validateSelfRepeat(swShiftBillContext, failMsgs);
        // 当前单据重复日期校验
        validateCurrRepeatDate(swShiftBillContext, failMsgs);
        // 流程审批中重复日期校验
        validateInAuditWayRepeatDate(swShiftBillContext, failMsgs);
        return failMsgs;
    }

    /**
     * Reports each side whose file and date already appear in the context's map of dates held by
     * bills in approval.
     */
    private void validateInAuditWayRepeatDate(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            Map<Long, Set<String>> inAuditWayMap = swShiftBillContext.getInAuditWayMap();

            // Pairs each side's date with its file id, so one helper handles both sides.
            Stream.of(Tuple.of(swDate, fromFileBoId), Tuple.of(toDate, toFileBoId)).forEach(dateFileTp -> {
                addInAuditWayMsgs(swShiftBillContext, failMsgs, billEntryDy, inAuditWayMap, dateFileTp);
            });

        }
    }

    /**
     * Skips a side with no date or a zero file. The match is on the defaultDate2Str form of the
     * date.
     */
    private void addInAuditWayMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
                                   DynamicObject billEntryDy, Map<Long, Set<String>> inAuditWayMap, Tuple<Date, Long> dateFileTp) {
        if (dateFileTp.getKey() == null || dateFileTp.getValue() == 0L) {
            return;
        }
        Set<String> dateStrs = inAuditWayMap.get(dateFileTp.getValue());
        String dateStr = WTSDateUtils.defaultDate2Str(dateFileTp.getKey());
        if (dateStrs != null && !dateStrs.isEmpty() && dateStrs.contains(dateStr)) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(dateFileTp.getValue());
            failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.
                            inAuditRepeatDateTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(dateFileTp.getKey())),
                    SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
        }
    }


    /**
     * Counts every file-and-date use across this batch's entries and the other current-bill
     * entries in the context. Any pair used more than once flags each entry of this batch that
     * uses it. Type "1" entries contribute and are checked only on their from side.
     */
    private void validateCurrRepeatDate(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        Map<Long, Map<String, List<DynamicObject>>> countMap = Maps.newHashMapWithExpectedSize(swShiftBillContext.getBillEntryDys().size() * 2);
        Stream.concat(swShiftBillContext.getBillEntryDys().stream(), swShiftBillContext.getOtherCurrBillEntryDys().stream())
                .forEach(billEntryDy -> {
                    Date swDate = billEntryDy.getDate("swdate");
                    long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                    addCountMap(countMap, billEntryDy, swDate, fromFileBoId);
                    String swType = billEntryDy.getString("swtype");
                    if (!"1".equals(swType)) {
                        Date toDate = billEntryDy.getDate("todate");
                        long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                        addCountMap(countMap, billEntryDy, toDate, toFileBoId);
                    }
                });
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            String swType = billEntryDy.getString("swtype");
            // A type "2" entry whose swdate equals its todate skips this check entirely, because
            // validateSelfRepeat reports it. When both sides name the same file, the entry would
            // otherwise count itself twice.
            if ("2".equals(billEntryDy.getString("swtype"))) {
                Date toDate = billEntryDy.getDate("todate");
                if (swDate != null && swDate.equals(toDate)) {
                    continue;
                }
            }
            addCountRepeatFailMsgs(swShiftBillContext, failMsgs, countMap, billEntryDy, swDate, fromFileBoId);
            if (!"1".equals(swType)) {
                Date toDate = billEntryDy.getDate("todate");
                long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                addCountRepeatFailMsgs(swShiftBillContext, failMsgs, countMap, billEntryDy, toDate, toFileBoId);
            }
        }
    }

    /**
     * Reports when the list for this file and date holds more than one entry. Example: two entries
     * both using file 1001 on the same date each get a message; a single use gets none.
     */
    private void addCountRepeatFailMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
                                        Map<Long, Map<String, List<DynamicObject>>> countMap, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (fromFileBoId == 0L || swDate == null) {
            return;
        }
        Map<String, List<DynamicObject>> dateCountMap = countMap.get(fromFileBoId);
        if (dateCountMap != null) {
            List<DynamicObject> dys = dateCountMap.get(WTSDateUtils.defaultDate2Str(swDate));
            if (dys != null && dys.size() > 1) {
                DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.
                                currBillRepeatDateTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate)),
                        SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
            }
        }
    }

    /**
     * Nested map from file id to date string to the entries using that pair. Missing dates or zero
     * files are not counted.
     */
    private void addCountMap(Map<Long, Map<String, List<DynamicObject>>> countMap, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (fromFileBoId == 0L || swDate == null) {
            return;
        }
        Map<String, List<DynamicObject>> dateCountMap = countMap.computeIfAbsent(fromFileBoId, key -> new HashMap<>());

        List<DynamicObject> lists = dateCountMap.computeIfAbsent(WTSDateUtils.defaultDate2Str(swDate), dateStr -> new LinkedList<>());
        lists.add(billEntryDy);
    }


    /**
     * Flags type "2" entries whose swdate and todate are equal under Date.equals, which compares
     * exact time values.
     */
    private void validateSelfRepeat(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (!"2".equals(billEntryDy.getString("swtype"))) {
                continue;

            }
            Date swDate = billEntryDy.getDate("swdate");
            Date toDate = billEntryDy.getDate("todate");
            if (swDate != null && swDate.equals(toDate)) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.selfRepeatDateTip(),
                        SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
            }
        }
    }


    /**
     * isFrom selects the from file with swdate, or the to file with todate, and sets the type code
     * to match. Every message returned by the helper becomes one entry message.
     */
    public List<SwValidateMsgVo> validateAttFile(SwShiftBillContext swShiftBillContext, boolean isFrom) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (isFrom) {
                long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                Date swDate = billEntryDy.getDate("swdate");
                List<String> selfMsgs = validateAttFile(attFileBoId, swDate, swShiftBillContext, false);
                if (null == selfMsgs || selfMsgs.isEmpty()) {
                    continue;
                }
                failMsgs.addAll(selfMsgs.stream().map(msg -> getFailMsgVo(billEntryDy, msg,
                        SwShiftValidateEnum.FROM_FILE.getValidateType())).collect(Collectors.toList()));
            } else {
                long toAttFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                Date toDate = billEntryDy.getDate("todate");
                List<String> otherMsgs = validateAttFile(toAttFileBoId, toDate, swShiftBillContext, false);
                if (null == otherMsgs || otherMsgs.isEmpty()) {
                    continue;
                }
                failMsgs.addAll(otherMsgs.stream().map(msg -> getFailMsgVo(billEntryDy, msg,
                        SwShiftValidateEnum.TO_FILE.getValidateType())).collect(Collectors.toList()));
            }
        }

        return failMsgs;
    }


    /**
     * Returns null for a zero file, a missing date or an unloaded file. A date before the file's
     * start date, or after its end date, returns only that one message. Otherwise, the strict
     * permission check and the frozen-range check may each add a message.
     */
    private List<String> validateAttFile(long attFileBoId, Date swDate, SwShiftBillContext swShiftBillContext,
                                         boolean isSelf) {
        if (attFileBoId == 0L || swDate == null) {
            return null;
        }
        Map<Long, DynamicObject> attFileBoDyMap = swShiftBillContext.getAttFileBoDyMap();
        DynamicObject attFileBoDy = attFileBoDyMap.get(attFileBoId);
        if (null == attFileBoDy) {
            return null;
        }
        List<String> failMsgs = new LinkedList<>();
        // getZeroDate drops the time part, so a date on the start day is not before it even when
        // the stored start has a time. Example: start at 10:00 on the 1st and a swap on the 1st at
        // 00:00 passes.
        Date startDate = WTCDateUtils.getZeroDate(attFileBoDy.getDate("startdate"));
        if (swDate.before(startDate)) {
            failMsgs.add(SwShiftBillKDString.fileUnEffectiveTip(attFileBoDy.getString("employee.name"),
                    attFileBoDy.getString("number"), WTSDateUtils.userDate2Str(swDate)));
            return failMsgs;
        }
        Date endDate = WTCDateUtils.getZeroDate(attFileBoDy.getDate("enddate"));
        if (swDate.after(endDate)) {
            failMsgs.add(SwShiftBillKDString.fileStopAttTip(attFileBoDy.getString("employee.name"),
                    attFileBoDy.getString("number"), WTSDateUtils.userDate2Str(swDate)));
            return failMsgs;
        }

        boolean billCheckIsStrict = BillCommonService.billAuthCheckIsStrict();
        // Applies only when not isSelf and strict bill permission checking is on. Callers here
        // always pass false. A version the user may see must then cover the date.
        if (!isSelf && billCheckIsStrict) {
            Map<Long, List<DynamicObject>> attFileHasRightVersionDyMap = swShiftBillContext.getAttFileHasRightVersionDyMap();
            List<DynamicObject> attFileVersionDys = attFileHasRightVersionDyMap.get(attFileBoId);
            if (attFileVersionDys == null || BillAttFileService.getInstance().getAttFileVersionByDate(attFileVersionDys, swDate) == null) {
                failMsgs.add(SwShiftBillKDString.
                        fileNoHasVersionRightTip(attFileBoDy.getString("employee.name"), WTSDateUtils.userDate2Str(swDate)));
            }
        }

        Map<Long, Map<Date, Date>> frozenInfoMap = swShiftBillContext.getFrozenInfoMap();
        Map<Date, Date> frozenRangeMap = frozenInfoMap.get(attFileBoId);
        if (frozenRangeMap != null && !frozenRangeMap.isEmpty()) {
            // Only the first frozen range of the file is used. A date equal to either end counts
            // as inside the range.
            Map.Entry<Date, Date> frozenRangeEntry = frozenRangeMap.entrySet().stream().findFirst().get();
            Date frozenStartDate = frozenRangeEntry.getKey();
            Date frozenEndDate = frozenRangeEntry.getValue();
            if (frozenStartDate != null && frozenEndDate != null
                    && !swDate.before(frozenStartDate) && !swDate.after(frozenEndDate)) {
                failMsgs.add(SwShiftBillKDString.fileFrozenTip(WTSDateUtils.userDate2Str(frozenStartDate),
                        WTSDateUtils.userDate2Str(frozenEndDate)));
            }
        }
        return failMsgs;
    }

    /**
     * The base setting's modifyroster, selfexchange and otherexchange flags enable swap types "1",
     * "2" and "3". A disallowed type gives a message listing the combo labels of the allowed
     * types.
     */
    public List<SwValidateMsgVo> validateSwShiftType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        String quoteMark = null;
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swType = billEntryDy.getString("swtype");
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date date = billEntryDy.getDate("swdate");
            if (date != null && attFileBoId != 0L && !WTCStringUtils.isEmpty(swType)) {
                DynamicObject swShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(attFileBoId, date);
                if (swShiftBaseSetDy == null) {
                    continue;
                }
                boolean modifyRoster = swShiftBaseSetDy.getBoolean("modifyroster");
                boolean selfExchange = swShiftBaseSetDy.getBoolean("selfexchange");
                boolean otherExchange = swShiftBaseSetDy.getBoolean("otherexchange");

                boolean isUnAllowSwType = (!modifyRoster && "1".equals(swType)) || (!selfExchange && "2".equals(swType))
                        || (!otherExchange && "3".equals(swType));
                if (isUnAllowSwType) {
                    // The quote format is fetched once, on the first failing entry.
                    if (quoteMark == null) {
                        quoteMark = SwShiftBillKDString.quoteMark();
                    }
                    // Reads the swtype property as a ComboProp to get the display labels of the
                    // three types.
                    ComboProp prop = (ComboProp) billEntryDy.getDataEntityType().
                            getProperties().get("swtype");
                    List<String> supportTypeNames = new ArrayList<>(3);
                    if (modifyRoster) {
                        supportTypeNames.add(prop.getItemByName("1"));
                    }
                    if (selfExchange) {
                        supportTypeNames.add(prop.getItemByName("2"));
                    }
                    if (otherExchange) {
                        supportTypeNames.add(prop.getItemByName("3"));
                    }
                    String finalQuoteMark = quoteMark;
                    // Each label is wrapped with the quote format and joined with "、". For
                    // example, with modifyroster and otherexchange allowed, the list holds two
                    // quoted labels.
                    String supportTypes = supportTypeNames.stream()
                            .map(name -> String.format(finalQuoteMark, name)).collect(Collectors.joining("、"));

                    DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(attFileBoId);
                    String personName = attFileBoDy == null ? "" : attFileBoDy.getString("employee.name");
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchSwShiftTypeTip2(personName, WTSDateUtils.userDate2Str(date), supportTypes),
                            SwShiftValidateEnum.MATCH_SW_SHIFT_TYPE.getValidateType()));

                }
            }
        }
        return failMsgs;
    }

    /**
     * 校验是否匹配到换班方案、换班规则及基础规则
     */
    public List<SwValidateMsgVo> validateConfig(SwShiftBillContext swShiftBillContext) {

        // Only entries with a from file and swdate but no base setting are reported, and each gets
        // one message naming the first missing level. A missing plan gives MATCH_PLAN. Otherwise a
        // missing rule gives MATCH_RULE. Otherwise MATCH_BASESET is used. The person name here
        // comes from the file's "textname".
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date date = billEntryDy.getDate("swdate");
            if (date != null && attFileBoId != 0L) {
                DynamicObject swShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(attFileBoId, date);
                if (swShiftBaseSetDy == null) {
                    DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(attFileBoId);
                    String personName = attFileBoDy == null ? "" : attFileBoDy.getString("textname");
                    DynamicObject swShiftPlanDy = swShiftBillContext.getSwShiftPlanDy(attFileBoId, date);
                    if (swShiftPlanDy == null) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchPlanTip(personName, WTSDateUtils.defaultDate2Str(date)),
                                SwShiftValidateEnum.MATCH_PLAN.getValidateType()));
                        continue;
                    }
                    DynamicObject swShiftRuleDy = swShiftBillContext.getSwShiftRuleDy(attFileBoId, date);
                    if (swShiftRuleDy == null) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchRuleTip(personName, WTSDateUtils.defaultDate2Str(date)),
                                SwShiftValidateEnum.MATCH_RULE.getValidateType()));
                        continue;
                    }
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchBaseSetTip(personName, WTSDateUtils.userDate2Str(date)),
                            SwShiftValidateEnum.MATCH_BASESET.getValidateType()));

                }
            }
        }

        return failMsgs;
    }

    /**
     * Reads the messages already gathered in the context, so it must run after the other checks.
     * An entry whose bill has messages, none of them on this entry's seq, gets an OTHER_ENTRY_ERR
     * message. Example: a bill with entries seq 1 and 2 and a message on seq 1, so seq 2 gets one.
     */
    public List<SwValidateMsgVo> validateOtherBillErr(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        List<SwValidateMsgVo> swValidateMsgVos = swShiftBillContext.getSwValidateMsgVos();
        Map<Long, List<SwValidateMsgVo>> failMsgMap = swValidateMsgVos.stream().collect(Collectors.groupingBy(SwValidateMsgVo::getBillId));
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (!(billEntryDy.getParent() instanceof DynamicObject)) {
                continue;
            }
            long billId = ((DynamicObject) billEntryDy.getParent()).getLong("id");
            List<SwValidateMsgVo> entryFailMsgs = failMsgMap.get(billId);
            int seq = billEntryDy.getInt("seq");
            if (entryFailMsgs != null && !entryFailMsgs.isEmpty() && entryFailMsgs.stream().noneMatch(msg -> msg.getEntrySeq() == seq)) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.otherEntryErrTip(),
                        SwShiftValidateEnum.OTHER_ENTRY_ERR.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * Builds an entry message. The bill id comes from the entry's parent when that is a
     * DynamicObject and is 0 otherwise. The entry id and seq are always set.
     */
    private SwValidateMsgVo getFailMsgVo(DynamicObject billEntryDy, String failMsg, String validateType) {
        long billId = 0L;
        if (billEntryDy.getParent() instanceof DynamicObject) {
            billId = ((DynamicObject) billEntryDy.getParent()).getLong("id");
        }
        SwValidateMsgVo vo = SwValidateMsgVo.of(billId, failMsg, validateType);
        vo.setEntryId(billEntryDy.getLong("id"));
        vo.setEntrySeq(billEntryDy.getInt("seq"));
        return vo;
    }


}
