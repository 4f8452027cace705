/*
 * Groups one person, a date range and the reasons the change was not carried out. All fields start
 * null and are set only through setters, which do no checks.
 */
package kd.wtc.wts.common.model;

import java.util.Date;
import java.util.List;

import kd.wtc.wts.common.model.roster.FailMsgVo;

/**
 * 一个被排班人在日期范围内的排班变更，及未执行时的原因。
 */
public class RosterShiftModel {
    private RosterPersonModel rosterPerson;
    private Date startDate;
    private Date endDate;
    /**
     * Stays null until set; there is no default empty list, so readers must check for null.
     */
    private List<FailMsgVo> unExeFailMsgVo;

    public RosterPersonModel getRosterPerson() { return rosterPerson; }
    public void setRosterPerson(RosterPersonModel rosterPerson) { this.rosterPerson = rosterPerson; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public List<FailMsgVo> getUnExeFailMsgVo() { return unExeFailMsgVo; }
    public void setUnExeFailMsgVo(List<FailMsgVo> unExeFailMsgVo) { this.unExeFailMsgVo = unExeFailMsgVo; }
}
