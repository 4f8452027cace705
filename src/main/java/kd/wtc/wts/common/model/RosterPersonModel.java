/*
 * Wraps one attendance file boid, fixed at construction and exposed only through a getter, so it
 * cannot change afterwards.
 */
package kd.wtc.wts.common.model;

/**
 * 被排班人（考勤档案）。
 */
public class RosterPersonModel {
    private final long attFileBaseBoId;

    public RosterPersonModel(long attFileBaseBoId) {
        this.attFileBaseBoId = attFileBaseBoId;
    }

    public long getAttFileBaseBoId() { return attFileBaseBoId; }
}
