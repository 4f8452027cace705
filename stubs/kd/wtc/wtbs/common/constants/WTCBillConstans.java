/* Stand-in for the base service's bill status groups (billstatus: A saved, B submitted/in audit, C audited). */
package kd.wtc.wtbs.common.constants;

import java.util.Arrays;
import java.util.List;

public final class WTCBillConstans {
    /** Statuses of a bill under review. */
    public static final List<String> AUDITING_STATUS = Arrays.asList("B");
    /** Statuses of a bill in audit or audited. */
    public static final List<String> AUDIT_IN_WAY_STATUS = Arrays.asList("B", "C");

    private WTCBillConstans() {
    }
}
