package kd.wtc.wts.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Roster system parameters, read from stored rows of wtc_sysparam (number, value); "true" or "1" is on,
 * a missing row is off.
 */
public class RosterSysParamQueryUtil {
    public static final String SYS_PARAM_ENTITY = "wtc_sysparam";
    public static final String ENABLE_FROZEN = "enablefrozen";
    public static final String ALLOW_ROSTER_IN_SWS = "allowrosterinsws";
    public static final String ALLOW_SW_IN_LOCK = "allowswinlock";
    public static final String SHIFT_GRP_AUTH = "shiftgrpauth";

    /** Whether frozen archive ranges block rostering. */
    public static boolean isEnableFrozen() {
        return isOn(ENABLE_FROZEN);
    }

    /** Whether rostering is allowed on days held by an in-audit shift-swap bill. */
    public static boolean allowRosterInSws() {
        return isOn(ALLOW_ROSTER_IN_SWS);
    }

    /** Whether a shift-swap bill may change a locked roster. */
    public static boolean allowSwInLock() {
        return isOn(ALLOW_SW_IN_LOCK);
    }

    public static boolean isOn(String number) {
        DynamicObject dy = new HRBaseServiceHelper(SYS_PARAM_ENTITY).queryOne("number,value",
                new QFilter[]{new QFilter("number", "=", number)});
        if (dy == null) {
            return false;
        }
        String value = dy.getString("value");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
