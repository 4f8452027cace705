/*
 * Each constant ties a log value, a detail code and a RosterKDString name together; codes run "1"
 * to "9" in declaration order. The getters only read. getOperateName hands back the constant, so
 * the caller loads the text itself.
 */
package kd.wtc.wts.common.enums.roster;

import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * 排班操作类型。code 是排班日志 wts_rosterlog 下拉字段 operatetype 的值，detailCode 是 operatedetailtype
 * 的值（也传给扩展插件），operateName 是提示里的操作名称。
 */
public enum RosterOpTypeEnum {
    /**
     * Example: BATCH_ROSTER_PERSON writes "1" and "batchrosterperson" to the log and shows the
     * loaded text of OP_BATCH_ROSTER_PERSON.
     */
    BATCH_ROSTER_PERSON("1", "batchrosterperson", RosterKDString.OP_BATCH_ROSTER_PERSON),
    BATCH_ROSTER_ADMINORG("2", "batchrosteradminorg", RosterKDString.OP_BATCH_ROSTER_ADMINORG),
    TABLE_IMPORT_PERSON("3", "tableimportperson", RosterKDString.OP_TABLE_IMPORT_PERSON),
    LIST_IMPORT_PERSON("4", "listimportperson", RosterKDString.OP_LIST_IMPORT_PERSON),
    SYNC_ROSTER_FROM_ATTFILE("5", "syncrosterfromattfile", RosterKDString.OP_SYNC_ROSTER_FROM_ATTFILE),
    SYNC_ROSTER_FROM_ATTFILE_AUTO("6", "syncrosterfromattfileauto", RosterKDString.OP_SYNC_ROSTER_FROM_ATTFILE_AUTO),
    SYNC_ROSTER_FROM_ROSTERVIEW("7", "syncrosterfromrosterview", RosterKDString.OP_SYNC_ROSTER_FROM_ROSTERVIEW),
    SYNC_ROSTER_FROM_WORKSCH("8", "syncrosterfromworksch", RosterKDString.OP_SYNC_ROSTER_FROM_WORKSCH),
    SW_SHIFT_BILL("9", "swshiftbill", RosterKDString.OP_SW_SHIFT_BILL);

    private final String code;
    private final String detailCode;
    private final RosterKDString operateName;

    RosterOpTypeEnum(String code, String detailCode, RosterKDString operateName) {
        this.code = code;
        this.detailCode = detailCode;
        this.operateName = operateName;
    }

    public String getCode() {
        return code;
    }

    public String getDetailCode() {
        return detailCode;
    }

    /**
     * Returns the RosterKDString, not text; call loadKDString on it to get the text for the
     * current language.
     */
    public RosterKDString getOperateName() {
        return operateName;
    }
}
