/*
 * Carries one shift version with its name and the roster day it is checked on, for comparing shift
 * times. It holds data only; every field is set and read through plain accessors.
 */
package kd.wtc.wts.common.model.roster;

import java.util.Date;

/**
 * 班次的一个历史版本（班次时间以当天 0 点起的秒数表示，可超过 86400 跨到次日），用于班次时间重叠校验。
 */
public class ShiftInfoVo {
    /** 版本ID */
    private long id;
    private long boid;
    private String name;
    private int startTime;
    private int endTime;
    /** 休息班次，不参与重叠比较 */
    private boolean offNonPlan;
    private Date bsed;
    private Date bsled;
    /** 比较时所在的排班日期 */
    private Date rosterDate;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    /**
     * Returns a Long boxed from the primitive field, so it is never null and is 0 when unset.
     */
    public Long getBoid() { return boid; }
    public void setBoid(long boid) { this.boid = boid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getStartTime() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
    public boolean isOffNonPlan() { return offNonPlan; }
    public void setOffNonPlan(boolean offNonPlan) { this.offNonPlan = offNonPlan; }
    public Date getBsed() { return bsed; }
    public void setBsed(Date bsed) { this.bsed = bsed; }
    public Date getBsled() { return bsled; }
    public void setBsled(Date bsled) { this.bsled = bsled; }
    public Date getRosterDate() { return rosterDate; }
    public void setRosterDate(Date rosterDate) { this.rosterDate = rosterDate; }
}
