/*
 * Builds the localized tip texts used when a shift-swap bill is checked. Every public method calls
 * load with a default text, its resource key and, where the text has {n} placeholders, the
 * arguments in placeholder order. load adds the fixed project name and hands everything to
 * ResManager.loadKDString. workExperience and quoteMark return patterns whose placeholders are
 * still open for the caller to fill. buildUnitInfoByBaseSet makes the quantity phrase that
 * advance, maxAdvance and after embed, so it is built first and then passed in.
 */
package kd.wtc.wts.common.constants.swshift;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;

/**
 * 换班单的多语言提示。
 */
public class SwShiftBillKDString {
    /**
     * Every key in this class is looked up under this one project name.
     */
    private static final String PROJECT = "wtc-wts-common";

    /**
     * Private, so the class is used only through its static methods.
     */
    private SwShiftBillKDString() {
    }

    /**
     * args fill {0}, {1} and so on in the order given; methods without arguments pass an empty
     * array.
     */
    private static String load(String text, String key, Object... args) {
        return ResManager.loadKDString(text, key, PROJECT, args);
    }

    /**
     * Both arguments arrive as ready text; the caller formats startDate before calling.
     */
    public static String periodIsStoraged(String fieldName, String startDate) {
        return load("{0}所在考勤期间（{1}起）已封存，不可提交。", "SwShiftBillKDString_0", fieldName, startDate);
    }

    public static String exceedDeadLine(String fieldName, String deadline) {
        return load("{0}已晚于截止时间{1}，不可提交。", "SwShiftBillKDString_1", fieldName, deadline);
    }

    public static String otherChangeSamePersonTip() {
        return load("与他人换班时，换班双方不能是同一人。", "SwShiftBillKDString_2");
    }

    public static String minEntryNumTip() {
        return load("请至少填写一行换班明细。", "SwShiftBillKDString_3");
    }

    public static String fillFieldTip(String fieldName) {
        return load("请填写“{0}”。", "SwShiftBillKDString_4", fieldName);
    }

    /** 限制数量与单位的文本，如“3天”。 */
    public static String buildUnitInfoByBaseSet(int limitNum, String limitUnit) {
        // Only a unit equal to the HOUR code gives the hour form; any other code, null included,
        // falls through to days. Example: limitNum 3 with the HOUR code gives "3小时", and with null
        // gives "3天". The number is passed as the decimal text from String.valueOf.
        if (BaseSetUnitTypeEnum.HOUR.getCode().equals(limitUnit)) {
            return load("{0}小时", "SwShiftBillKDString_5", String.valueOf(limitNum));
        }
        return load("{0}天", "SwShiftBillKDString_6", String.valueOf(limitNum));
    }

    /**
     * unitInfo is the phrase from buildUnitInfoByBaseSet, e.g. "3天" yields "需至少提前3天提交。".
     */
    public static String advance(String unitInfo) {
        return load("需至少提前{0}提交。", "SwShiftBillKDString_7", unitInfo);
    }

    public static String maxAdvance(String unitInfo) {
        return load("最多只能提前{0}提交。", "SwShiftBillKDString_8", unitInfo);
    }

    public static String after(String unitInfo) {
        return load("已超过补提交期限{0}，不可提交。", "SwShiftBillKDString_9", unitInfo);
    }

    public static String attachmentMustTip() {
        return load("请上传附件。", "SwShiftBillKDString_10");
    }

    /** MessageFormat 模式：{0} 为缺少任职经历的时间段。 */
    public static String workExperience() {
        // No argument is passed, so {0} stays in the result and the caller must format it with the
        // period that lacks a work record.
        return load("{0}没有任职经历，不可换班。", "SwShiftBillKDString_11");
    }

    public static String reasonMustTip() {
        return load("请填写换班原因。", "SwShiftBillKDString_12");
    }

    public static String unAllowDateTypeAdjInHolidayTip(String date) {
        return load("{0}为节假日，不允许调整日期类型。", "SwShiftBillKDString_13", date);
    }

    public static String unAllowDateTypeAdjTip() {
        return load("不允许调整日期类型。", "SwShiftBillKDString_14");
    }

    public static String modRosterNoChangeTip() {
        return load("调整后的班次和日期类型与调整前相同，无需换班。", "SwShiftBillKDString_15");
    }

    public static String shiftNoRightTip(String personName, String shiftName) {
        return load("{0}没有班次“{1}”的使用权限。", "SwShiftBillKDString_16", personName, shiftName);
    }

    public static String shiftUnEffectiveTip(String shiftName, String date) {
        return load("班次“{0}”在{1}尚未生效。", "SwShiftBillKDString_17", shiftName, date);
    }

    public static String notSameAdminOrgTip(String personName, String otherName) {
        return load("{0}与{1}不属于同一行政组织，不可换班。", "SwShiftBillKDString_18", personName, otherName);
    }

    public static String lockRosterTip(String personName, String date) {
        return load("{0}在{1}的排班已锁定，不可换班。", "SwShiftBillKDString_19", personName, date);
    }

    public static String planCompleteTip(String personName, String date) {
        return load("{0}在{1}已完成计划排班，不可换班。", "SwShiftBillKDString_20", personName, date);
    }

    public static String unAllowSwShiftTypeTip(String personName, String date, String rosterTypeName) {
        return load("{0}在{1}不允许对{2}换班。", "SwShiftBillKDString_21", personName, date, rosterTypeName);
    }

    public static String noRosterDataTip(String personName, String date) {
        return load("{0}在{1}没有排班数据，不可换班。", "SwShiftBillKDString_22", personName, date);
    }

    public static String inAuditRepeatDateTip(String personName, String date) {
        return load("{0}在{1}已存在审核中的换班单，不可重复换班。", "SwShiftBillKDString_23", personName, date);
    }

    public static String currBillRepeatDateTip(String personName, String date) {
        return load("{0}在{1}的换班在本单中重复。", "SwShiftBillKDString_24", personName, date);
    }

    public static String selfRepeatDateTip() {
        return load("换班日期与被换班日期不能相同。", "SwShiftBillKDString_25");
    }

    public static String fileUnEffectiveTip(String personName, String fileNumber, String date) {
        return load("{0}（{1}）的考勤档案在{2}尚未生效。", "SwShiftBillKDString_26", personName, fileNumber, date);
    }

    public static String fileStopAttTip(String personName, String fileNumber, String date) {
        return load("{0}（{1}）的考勤档案在{2}已停止考勤。", "SwShiftBillKDString_27", personName, fileNumber, date);
    }

    public static String fileNoHasVersionRightTip(String personName, String date) {
        return load("没有{0}在{1}的考勤档案权限。", "SwShiftBillKDString_28", personName, date);
    }

    /**
     * Two date texts, start then end, in that order.
     */
    public static String fileFrozenTip(String startDate, String endDate) {
        return load("考勤档案在{0}至{1}已冻结，不可换班。", "SwShiftBillKDString_29", startDate, endDate);
    }

    /** String.format 模式，为文本加引号。 */
    public static String quoteMark() {
        // Unlike the rest of this class, this pattern uses %s, so it is filled with String.format
        // rather than MessageFormat.
        return load("“%s”", "SwShiftBillKDString_30");
    }

    /**
     * supportTypes is one text that already holds every allowed type.
     */
    public static String noMatchSwShiftTypeTip2(String personName, String date, String supportTypes) {
        return load("{0}在{1}只允许以下换班类型：{2}。", "SwShiftBillKDString_31", personName, date, supportTypes);
    }

    public static String noMatchPlanTip(String personName, String date) {
        return load("{0}在{1}没有匹配的换班方案。", "SwShiftBillKDString_32", personName, date);
    }

    public static String noMatchRuleTip(String personName, String date) {
        return load("{0}在{1}没有匹配的换班规则。", "SwShiftBillKDString_33", personName, date);
    }

    public static String noMatchBaseSetTip(String personName, String date) {
        return load("{0}在{1}没有匹配的换班基础设置。", "SwShiftBillKDString_34", personName, date);
    }

    /**
     * Takes no argument and names no person or date.
     */
    public static String otherEntryErrTip() {
        return load("同一单据的其他分录校验未通过。", "SwShiftBillKDString_35");
    }
}
