/* Stand-in for the base service's attendance status codes of an attendance tag (wtp_atttag.attendstatus). */
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {
    ATT_NORMAL("1"), ATT_STOP("0");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
