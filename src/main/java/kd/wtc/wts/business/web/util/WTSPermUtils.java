/*
 * Builds a QFilter that limits a query on one entity to the rows a user may see. Super users get a
 * filter that matches everything. For other users it adds the data-rule filter returned by
 * HRCSMServiceImpl, then the set of organizations the user holds the permission for, matched
 * against the orgKey field.
 */
package kd.wtc.wts.business.web.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;

public class WTSPermUtils {

    private static final Log LOG = LogFactory.getLog(WTSPermUtils.class);

    public static QFilter getDataRule(long userId, String appNumber, String entityNumber, String orgKey, String perm,
                                         Map<String, Object> customParam) {
        // The 1 = 1 base matches every row, so later and-calls always have a filter to join and
        // the method never returns null.
        QFilter qFilter = new QFilter("1","=", 1);

        if (PermissionServiceHelper.isSuperUser(userId)){
            return qFilter;
        }

        // The data-rule service takes the app id, while the org lookup below takes the app number.
        String appId = AppMetadataCache.getAppInfo(appNumber).getId();

        // 数据规则过滤
        QFilter dimQfilter = HRCSMServiceImpl.getInstance().getDataRule(userId, appId, entityNumber, perm,
                customParam == null ? Collections.emptyMap() : customParam);
        if (dimQfilter != null) {
            qFilter.and(dimQfilter);
        }

        // 查询当前用户【指定应用下、有权限组织】
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appNumber, entityNumber, perm);
        // A null result or all-org permission adds no org restriction.
        if (allPermOrgs != null && !allPermOrgs.hasAllOrgPerm()) {
            if (allPermOrgs.getHasPermOrgs() == null || allPermOrgs.getHasPermOrgs().isEmpty()) {
                // 1 <> 1 matches no row, so a user with no permitted org sees nothing rather than
                // everything.
                qFilter.and(new QFilter("1","<>", 1));
            } else {
                // For permitted orgs {100, 200} this adds "orgKey in (100, 200)".
                qFilter.and(new QFilter(orgKey, "in", (allPermOrgs.getHasPermOrgs())));
            }

        }
        return qFilter;
    }


}
