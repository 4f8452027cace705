/* Stand-in for the base service's plan scenes; SWS is the shift-swap scene. */
package kd.wtc.wtbs.common.enums.bill;

public enum PlanSceneEnum {
    SWS
}
