/* Stand-in for the base service's attendance-file schedule kinds; the name is stored in wtp_attfileschedule.config. */
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleConfig {
    SWSHIFT
}
