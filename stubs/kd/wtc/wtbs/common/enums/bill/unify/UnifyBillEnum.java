/* Stand-in for the base service's unified bill kinds; SWSHIFT is the shift-swap bill. */
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyBillEnum {
    SWSHIFT
}
