/* Stand-in for the base service's data-permission service: the user's data rule on an entity (stored rule rows, via HRCSMServiceImpl). */
package kd.wtc.wtbs.business.auth;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;

public class WTCDataPermissionServiceImpl {

    private static final WTCDataPermissionServiceImpl INS = new WTCDataPermissionServiceImpl();

    public static WTCDataPermissionServiceImpl getInstance() {
        return INS;
    }

    /** The stored data rule of the user on the entity for the permission item, or null; orgs are not limited here. */
    public QFilter getDataRule(Long userId, String appNumber, String entityNumber, String orgKey, String perm,
                               Map<String, Object> customParam) {
        return HRCSMServiceImpl.getInstance().getDataRule(userId, appNumber, entityNumber, perm, customParam);
    }
}
