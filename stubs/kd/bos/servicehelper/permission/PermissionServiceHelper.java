/* Stand-in for the host platform's permission service: answers from stored "perm_superuser" and "perm_userperm" rows. */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        return !MemoryStore.query("perm_superuser", new QFilter("user", "=", userId).toArray(), null, 1).isEmpty();
    }

    public static boolean checkPermission(long userId, String appNumber, String entityNumber, String permItem) {
        return isSuperUser(userId) || !grants(userId, appNumber, entityNumber, permItem).isEmpty();
    }

    /** All orgs for a super user or a grant with org 0; else the granted org ids. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appNumber, String entityNumber, String permItem) {
        List<DynamicObject> rows = grants(userId, appNumber, entityNumber, permItem);
        boolean all = isSuperUser(userId) || rows.stream().anyMatch(r -> r.getLong("org") == 0);
        return new HasPermOrgResult(all, rows.stream().map(r -> r.getLong("org")).filter(o -> o != 0)
                .distinct().collect(Collectors.toList()));
    }

    private static List<DynamicObject> grants(long userId, String appNumber, String entityNumber, String permItem) {
        return MemoryStore.query("perm_userperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appNumber), new QFilter("entity", "=", entityNumber),
                new QFilter("permitem", "=", permItem)}, "id", 0);
    }
}
