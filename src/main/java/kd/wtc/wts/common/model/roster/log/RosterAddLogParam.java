/*
 * Carries the settings of one roster operation into the task log and its checks. The constructor
 * fixes the operation type, files, info, operator, date range and ignore set. The other public
 * fields are assigned directly afterwards, while paramMap and controlFileVersionRight go through
 * accessors. getCheckRightAppId reads one entry out of paramMap.
 */
package kd.wtc.wts.common.model.roster.log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.roster.FailMsgVo;

/**
 * 排班任务日志参数：一次排班操作的类型、考勤档案、日期范围、操作人和附加参数。
 */
public class RosterAddLogParam {
    public RosterOpTypeEnum operateType;
    /** 操作的考勤档案 boid */
    public List<Long> attFileBaseIds;
    /** 操作信息，以 JSON 存入日志 operateinfo */
    public Object operateInfo;
    public long operatorId;
    public Date startDate;
    public Date endDate;
    /** 考勤组织 */
    public long orgId;
    public String desc;
    /** 日志来源 */
    public String source;
    /** 排班日志ID */
    public Long rosterLogId;
    /** 考勤档案 boid -> 日志记录的档案版本ID */
    public Map<Long, Long> attFileBoIdMap;
    /** 考勤档案 boid -> 未执行原因 */
    public Map<Long, List<FailMsgVo>> unExeFailMsgMap;

    /** 忽略的校验类型（RosterValidTypeEnum 的 validType） */
    private final Set<String> ignoreValidaTypes;
    /** 页面参数：pageId、checkRightAppId 等 */
    private Map<String, Object> paramMap = new HashMap<>(4);
    /** 是否校验考勤档案版本权限 */
    private boolean controlFileVersionRight;

    public RosterAddLogParam(RosterOpTypeEnum operateType, List<Long> attFileBaseIds, Object operateInfo, long operatorId,
                             Date startDate, Date endDate, Set<String> ignoreValidaTypes) {
        this.operateType = operateType;
        this.attFileBaseIds = attFileBaseIds;
        this.operateInfo = operateInfo;
        this.operatorId = operatorId;
        this.startDate = startDate;
        this.endDate = endDate;
        // A null set becomes an empty one, so getIgnoreValidaTypes never returns null and callers
        // can test membership directly.
        this.ignoreValidaTypes = ignoreValidaTypes == null ? new HashSet<>(0) : ignoreValidaTypes;
    }

    public Set<String> getIgnoreValidaTypes() { return ignoreValidaTypes; }
    public Map<String, Object> getParamMap() { return paramMap; }
    /**
     * The default is an empty map; null is accepted here, and getCheckRightAppId allows for it.
     */
    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
    public boolean isControlFileVersionRight() { return controlFileVersionRight; }
    public void setControlFileVersionRight(boolean controlFileVersionRight) { this.controlFileVersionRight = controlFileVersionRight; }

    /** 权限校验的应用ID（paramMap 的 checkRightAppId） */
    public String getCheckRightAppId() {
        Object appId = paramMap == null ? null : paramMap.get("checkRightAppId");
        // Any value type is turned into text, e.g. a Long 10 becomes "10"; an absent key gives
        // null.
        return appId == null ? null : appId.toString();
    }

    @Override
    public String toString() {
        // Prints the type, files, date range and log id only; the info, operator, maps and flags
        // are left out.
        return "RosterAddLogParam{operateType=" + operateType + ", attFileBaseIds=" + attFileBaseIds
                + ", startDate=" + startDate + ", endDate=" + endDate + ", rosterLogId=" + rosterLogId + "}";
    }
}
