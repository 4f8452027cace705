/*
 * Each check kind carries a fixed text code, "1" to "21" in declaration order, read only through
 * getValidType. Codes are compared as strings, so "1" and "10" are distinct values. Renumbering a
 * constant changes the meaning of stored failure records and ignore sets.
 */
package kd.wtc.wts.common.enums.roster;

/**
 * 排班校验类型；validType 记录在 FailMsgVo.validateType 中，也用于忽略/启用某类校验。
 */
public enum RosterValidTypeEnum {
    FROZEN_VALID("1"),
    CONCURRENT_VALID("2"),
    ATTFILE_PERM_VALID("3"),
    ATTFILE_STATUS_VALID("4"),
    ATTFILE_USE_STATUTS_DISCARD("5"),
    ROSTER_BEFORE_ATTFILE_EFFDATE_VALID("6"),
    DATETYPE_AND_DATEATTR_VALID("7"),
    HOLIDAY_VALID("8"),
    LOCK_STATUS_VALID("9"),
    COMPLETE_STATUS_VALID("10"),
    REPLACE_SHIFT_VALID("11"),
    SHIFT_GROUP_PERM_VALID("12"),
    SHIFT_GROUP_FILE_PERM_VALID("13"),
    SHIFT_FIRST_BSED_VALID("14"),
    SWS_BILL_IN_AUDIT("15"),
    ARCH_CTRL("16"),
    VALIDATE_EXT("17"),
    VALIDATE_HOURS_EXT("18"),
    SHIFT_OVERLAP_VALID("19"),
    NO_ROSTER_INFO("20"),
    VALIDATE_NO_ROSTER_DATA("21");

    private final String validType;

    RosterValidTypeEnum(String validType) {
        this.validType = validType;
    }

    public String getValidType() {
        return validType;
    }
}
