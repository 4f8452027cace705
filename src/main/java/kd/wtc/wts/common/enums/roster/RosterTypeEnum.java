/*
 * Maps the two roster type values to their names; getDesc is the only lookup from value to name.
 */
package kd.wtc.wts.common.enums.roster;

import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * 排班类型：计划 "0"，实际 "1"（排班字段 rostertype 的值）。
 */
public enum RosterTypeEnum {
    PLAN("0", RosterKDString.ROSTER_TYPE_PLAN),
    ACTUAL("1", RosterKDString.ROSTER_TYPE_ACTUAL);

    private final String value;
    private final RosterKDString desc;

    RosterTypeEnum(String value, RosterKDString desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /** 排班类型值的名称；未知值返回空串。 */
    public static String getDesc(String value) {
        // Example: "1" matches ACTUAL and loads ROSTER_TYPE_ACTUAL. null or "2" matches nothing,
        // because equals is called on the stored value, and gives "".
        for (RosterTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.desc.loadKDString();
            }
        }
        return "";
    }
}
