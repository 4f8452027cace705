/* Stand-in for the base service's shared bill messages. */
package kd.wtc.wtbs.common.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillCommonKDString {
    private BillCommonKDString() {
    }

    public static String notInAttFileWorkExp() {
        return ResManager.loadKDString("日期不在考勤档案的任职经历内。", "BillCommonKDString_0", "wtc-wtbs-common");
    }
}
