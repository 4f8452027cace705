/*
 * Holds one shift version and decides whether shifts on two adjacent days overlap in time.
 * isOverLap moves the next day's start onto the previous day's clock by adding DAY_SECONDS before
 * comparing.
 */
package kd.wtc.wts.common.model;

import java.util.Date;

/**
 * 班次的一个历史版本，班次时间以所在日 0 点起的秒数表示（可超过 86400 跨到次日）。
 */
public class ShiftModel {
    private static final int DAY_SECONDS = 86400;

    /** 版本ID */
    private long id;
    private long boid;
    private int startTime;
    private int endTime;
    /** 休息班次，不参与重叠比较 */
    private boolean offNonPlan;
    private Date bsed;
    private Date bsled;

    /**
     * 相邻两天的班次时间是否重叠：preShift 在前一天，nextShift 在后一天；任一为空或为休息班次时不重叠。
     */
    public static boolean isOverLap(ShiftModel preShift, ShiftModel nextShift) {
        if (preShift == null || nextShift == null || preShift.offNonPlan || nextShift.offNonPlan) {
            return false;
        }
        // Example: an 08:00 shift ending at 02:00 the next day has endTime 93600. A next-day shift
        // starting at 01:00 has startTime 3600, which shifts to 90000, and 93600 > 90000 means
        // overlap. An end exactly at the next start is not an overlap, because the test is strict.
        return preShift.endTime > nextShift.startTime + DAY_SECONDS;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getBoid() { return boid; }
    public void setBoid(long boid) { this.boid = boid; }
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
}
