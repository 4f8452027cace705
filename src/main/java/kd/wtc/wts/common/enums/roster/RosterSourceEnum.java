/*
 * One constant whose code "RM" is read through getCode; this enum has no lookup from code back to
 * constant.
 */
package kd.wtc.wts.common.enums.roster;

/**
 * 排班来源（排班字段 rostersource 的值）。
 */
public enum RosterSourceEnum {
    /** 由排班管理外部同步而来 */
    RM("RM");

    private final String code;

    RosterSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
