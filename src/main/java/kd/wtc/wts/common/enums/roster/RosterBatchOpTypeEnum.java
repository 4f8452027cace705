/*
 * Maps an operation code to the name shown for it. Person and organization locking share one
 * RosterKDString, and so does unlocking, so both codes give the same name.
 */
package kd.wtc.wts.common.enums.roster;

import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * 排班批量操作（操作标识 -> 名称），用于批量操作结果弹窗。
 */
public enum RosterBatchOpTypeEnum {
    LOCK_PERSON_ROSTER("lockpersonroster", RosterKDString.OP_LOCK_ROSTER),
    UNLOCK_PERSON_ROSTER("unlockpersonroster", RosterKDString.OP_UNLOCK_ROSTER),
    COMPLETE_PERSON_ROSTER("completepersonroster", RosterKDString.OP_COMPLETE_ROSTER),
    LOCK_ORG_ROSTER("lockorgroster", RosterKDString.OP_LOCK_ROSTER),
    UNLOCK_ORG_ROSTER("unlockorgroster", RosterKDString.OP_UNLOCK_ROSTER);

    private final String code;
    private final RosterKDString name;

    RosterBatchOpTypeEnum(String code, RosterKDString name) {
        this.code = code;
        this.name = name;
    }

    /** 操作标识的名称；未知标识返回空串。 */
    public static String getName(String code) {
        // Linear search over the five constants; equals is called on the stored code, so a null
        // code matches nothing and gives "".
        for (RosterBatchOpTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.name.loadKDString();
            }
        }
        return "";
    }
}
