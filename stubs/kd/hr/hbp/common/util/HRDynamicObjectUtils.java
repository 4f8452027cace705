/* Stand-in for the HR platform's row helpers: copy every property of one row into another. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class HRDynamicObjectUtils {
    /** Entry collections and held rows are copied, not shared. */
    public static void copy(DynamicObject src, DynamicObject dst) {
        MemoryStore.copyInto(src, dst);
    }
}
