/* Stand-in for the base service's limit units of a bill base setting (stored in its unit fields). */
package kd.wtc.wtbs.common.enums.bill;

public enum BaseSetUnitTypeEnum {
    DAY("D"), HOUR("H"), PERIOD("P");

    private final String code;

    BaseSetUnitTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
