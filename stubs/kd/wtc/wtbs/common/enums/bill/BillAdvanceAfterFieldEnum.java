/* Stand-in for the base service's roles of the base-setting fields of a submit-time rule: switch, amount, unit. */
package kd.wtc.wtbs.common.enums.bill;

public enum BillAdvanceAfterFieldEnum {
    CTRL, OFFSET, UNIT
}
