package kd.wtc.wts.business.web.roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

/**
 * Shift groups: the shifts granted to admin orgs, stored as wtbd_shiftgroup rows (adminorg, shift).
 */
public class ShiftGroupService {
    public static final String SHIFT_GROUP_ENTITY = "wtbd_shiftgroup";
    private static final String PERM_ITEM = "view";
    private static final ShiftGroupService INSTANCE = new ShiftGroupService();

    public static ShiftGroupService getInstance() {
        return INSTANCE;
    }

    /**
     * Shifts per admin org that the current user may use in the app named by "checkRightAppId": the shift
     * groups of the admin orgs the user holds permission for.
     */
    public Map<Long, Set<Long>> getAuthShiftOfAdminOrg(Map<String, String> paramMap) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                paramMap.get("checkRightAppId"), SHIFT_GROUP_ENTITY, PERM_ITEM);
        QFilter filter = new QFilter("1", "=", 1);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filter = permOrgs.getHasPermOrgs() == null ? new QFilter("1", "<>", 1)
                    : new QFilter("adminorg", "in", new ArrayList<>(permOrgs.getHasPermOrgs()));
        }
        return query(filter);
    }

    /** Shifts granted to each of the given admin orgs. */
    public Map<Long, Set<Long>> getShiftIdsByAdminOrgIds(Collection<Long> adminOrgIds) {
        return query(new QFilter("adminorg", "in", new ArrayList<>(adminOrgIds)));
    }

    private Map<Long, Set<Long>> query(QFilter filter) {
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject dy : new HRBaseServiceHelper(SHIFT_GROUP_ENTITY).query("adminorg,shift", new QFilter[]{filter})) {
            map.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "adminorg"), k -> new HashSet<>())
                    .add(WTCDynamicObjectUtils.getBaseDataId(dy, "shift"));
        }
        return map;
    }
}
