/*
 * Holds the rows that passed, the failures and the warnings of a roster check, plus the log bill
 * id. The no-argument constructor starts with two empty lists, and the other constructor keeps the
 * lists it is given. The warning list is always created fresh.
 */
package kd.wtc.wts.common.model.roster;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 排班校验结果：通过的排班数据、失败信息、警告信息（不阻断，如档案无效）及日志单据ID。
 */
public class RosterValidateResult {
    private List<DynamicObject> successList;
    /**
     * Final but filled in place through getFailList; there is no setter.
     */
    private final List<FailMsgVo> failList;
    private final List<FailMsgVo> warnList = new ArrayList<>();
    private long logBillId;

    public RosterValidateResult() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public RosterValidateResult(List<DynamicObject> successList, List<FailMsgVo> failList) {
        this.successList = successList;
        this.failList = failList;
    }

    public List<DynamicObject> getSuccessList() { return successList; }
    public void setSuccessList(List<DynamicObject> successList) { this.successList = successList; }
    public List<FailMsgVo> getFailList() { return failList; }
    public List<FailMsgVo> getWarnList() { return warnList; }
    public long getLogBillId() { return logBillId; }
    public void setLogBillId(long logBillId) { this.logBillId = logBillId; }
}
