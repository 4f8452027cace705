/*
 * Holds one failure or warning from a roster check for a person, day, type and shift. The
 * five-argument constructor sets the identifying fields, and failMsg, validateType and msgLevel
 * are set afterwards through setters. Every field is boxed or a String, so any of them may be
 * null.
 */
package kd.wtc.wts.common.model.roster;

/**
 * 一条排班校验失败/警告信息（按 JSON 存入日志明细 failresult）。
 */
public class FailMsgVo {
    /**
     * Long rather than long, so an unknown person or file can be left null.
     */
    private Long employeeId;
    private Long attFileBaseBoId;
    /** 排班日期 yyyy-MM-dd */
    private String rosterDate;
    private String rosterType;
    private Long shiftBoId;
    private String failMsg;
    /** RosterValidTypeEnum 的 validType */
    private String validateType;
    /** "1" 为警告 */
    private String msgLevel;

    /**
     * Leaves every field null until the setters fill it.
     */
    public FailMsgVo() {
    }

    /**
     * Stores the values as given with no checks; a null rosterDate or shiftBoId is kept as null.
     */
    public FailMsgVo(Long employeeId, Long attFileBaseBoId, String rosterDate, String rosterType, Long shiftBoId) {
        this.employeeId = employeeId;
        this.attFileBaseBoId = attFileBaseBoId;
        this.rosterDate = rosterDate;
        this.rosterType = rosterType;
        this.shiftBoId = shiftBoId;
    }

    public Long getEmployeeId() { return employeeId; }
    public void setEmployeeId(Long employeeId) { this.employeeId = employeeId; }
    public Long getAttFileBaseBoId() { return attFileBaseBoId; }
    public void setAttFileBaseBoId(Long attFileBaseBoId) { this.attFileBaseBoId = attFileBaseBoId; }
    public String getRosterDate() { return rosterDate; }
    public void setRosterDate(String rosterDate) { this.rosterDate = rosterDate; }
    public String getRosterType() { return rosterType; }
    public void setRosterType(String rosterType) { this.rosterType = rosterType; }
    public Long getShiftBoId() { return shiftBoId; }
    public void setShiftBoId(Long shiftBoId) { this.shiftBoId = shiftBoId; }
    public String getFailMsg() { return failMsg; }
    public void setFailMsg(String failMsg) { this.failMsg = failMsg; }
    public String getValidateType() { return validateType; }
    public void setValidateType(String validateType) { this.validateType = validateType; }
    public String getMsgLevel() { return msgLevel; }
    public void setMsgLevel(String msgLevel) { this.msgLevel = msgLevel; }
}
