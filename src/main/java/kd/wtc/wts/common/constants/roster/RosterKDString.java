/*
 * Each constant pairs a default Chinese text with its resource key, and loadKDString passes both,
 * with the fixed project name "wtc-wts-common", to ResManager.loadKDString. The operation-type,
 * batch-operation and roster-type enums hold these constants and load their names when asked. Tip
 * constants carry placeholders that the caller fills afterwards. The {0} style is filled with
 * MessageFormat and the %s style with String.format, so the formatter used must match the
 * constant.
 */
package kd.wtc.wts.common.constants.roster;

import kd.bos.dataentity.resource.ResManager;

/**
 * 排班模块的多语言文本；loadKDString() 返回当前语言的文本（占位符由调用方填充）。
 */
public enum RosterKDString {
    /** MessageFormat: {0} 排班日期, {1} 班次最早生效日期 */
    EFF_FIRST_START_DATE_STRING("{0}早于班次最早生效日期{1}，不可排班。", "RosterKDString_0"),
    /**
     * Has no placeholders, so the loaded text is used as it is.
     */
    OP_RESULT_POP_CAPTION("操作结果", "RosterKDString_1"),
    /** MessageFormat: {0} 班次名称, {1} 当前日期, {2} 比较的日期 */
    SHIFT_OVERLAP_VALID_STRING("班次“{0}”在{1}的班次时间与{2}的班次时间存在重叠，不可排班。", "RosterKDString_2"),
    SWS_BILL_AUDIT_TIP("当日存在审核中的换班单，不可排班。", "RosterKDString_3"),
    /** String.format: 行政组织, 日期, 班次名称 */
    TIP_ORG_ROSTER_INVALID_SHIFT("%s：%s的班次“%s”未生效，不可排班。", "RosterKDString_4"),
    /** String.format: 行政组织, 日期 */
    TIP_ORG_ROSTER_LOCKED("%s：%s的排班已锁定，不可排班。", "RosterKDString_5"),
    /** String.format: 行政组织, 日期, 相邻日期 */
    TIP_ORG_ROSTER_OVERLAP("%s：%s的班次时间与%s的班次时间存在重叠，不可排班。", "RosterKDString_6"),
    // 排班操作名称（RosterOpTypeEnum）
    OP_BATCH_ROSTER_PERSON("批量排班", "RosterKDString_10"),
    OP_BATCH_ROSTER_ADMINORG("组织排班", "RosterKDString_11"),
    OP_TABLE_IMPORT_PERSON("表格导入排班", "RosterKDString_12"),
    OP_LIST_IMPORT_PERSON("列表导入排班", "RosterKDString_13"),
    OP_SYNC_ROSTER_FROM_ATTFILE("档案同步排班", "RosterKDString_14"),
    OP_SYNC_ROSTER_FROM_ATTFILE_AUTO("档案自动同步排班", "RosterKDString_15"),
    OP_SYNC_ROSTER_FROM_ROSTERVIEW("排班视图同步排班", "RosterKDString_16"),
    OP_SYNC_ROSTER_FROM_WORKSCH("工作日程表同步排班", "RosterKDString_17"),
    OP_SW_SHIFT_BILL("换班", "RosterKDString_18"),
    // 批量操作名称（RosterBatchOpTypeEnum）
    OP_LOCK_ROSTER("锁定排班", "RosterKDString_20"),
    OP_UNLOCK_ROSTER("解锁排班", "RosterKDString_21"),
    OP_COMPLETE_ROSTER("完成计划排班", "RosterKDString_22"),
    // 排班类型（RosterTypeEnum）
    ROSTER_TYPE_PLAN("计划", "RosterKDString_30"),
    ROSTER_TYPE_ACTUAL("实际", "RosterKDString_31");

    private final String text;
    /**
     * Resource key; keys skip numbers between the groups, so a new constant needs a key that no
     * other constant uses.
     */
    private final String key;

    RosterKDString(String text, String key) {
        this.text = text;
        this.key = key;
    }

    /**
     * Placeholders such as {0} or %s come back unfilled.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, key, "wtc-wts-common");
    }
}
