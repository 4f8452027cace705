package kd.wtc.wts.common.model;

/**
 * 被排班人（考勤档案）。
 */
public class RosterPersonModel {
    private long attFileBaseBoId;

    public RosterPersonModel() {
    }

    public RosterPersonModel(long attFileBaseBoId) {
        this.attFileBaseBoId = attFileBaseBoId;
    }

    public long getAttFileBaseBoId() { return attFileBaseBoId; }
    public void setAttFileBaseBoId(long attFileBaseBoId) { this.attFileBaseBoId = attFileBaseBoId; }
}
