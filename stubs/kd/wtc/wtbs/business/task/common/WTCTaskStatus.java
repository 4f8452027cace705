/* Stand-in for the base service's distributed-task status: the states a task (and its wtc_task row) can be in. */
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskStatus {
    ALL_FINISHED, PART_FAILED, TERMINATED
}
