/* Stand-in for the base service's submit-time rules of a bill base setting: earliest advance, latest advance, after. */
package kd.wtc.wtbs.common.enums.bill;

public enum BillAdvanceAfterEnum {
    ADVANCE, MAX_ADVANCE, AFTER
}
