/* Stand-in for the base service's remote-call helper: answers the frozen-scope query of the attendance state service from stored rows. */
package kd.wtc.wtbs.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

public class WTCServiceHelper {
    /** Frozen ranges: attfilebo, startdate, enddate. */
    public static final String FROZEN_SCOPE_ENTITY = "wtp_frozenscope";

    /**
     * Calls a service of the wtp app. Only IAttStateInfoService.queryFrozenScopeByFileBoId(List of file boids) is
     * served: file boid -> (start -> end) of its frozen ranges; files without ranges are absent.
     */
    public static Object invokeWtcWtpBizService(String serviceName, String methodName, Object[] args) {
        if (!"IAttStateInfoService".equals(serviceName) || !"queryFrozenScopeByFileBoId".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        Map<Long, Map<Date, Date>> scopeMap = new HashMap<>(16);
        Collection<?> fileBoIds = (Collection<?>) args[0];
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return scopeMap;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(FROZEN_SCOPE_ENTITY).query("attfilebo,startdate,enddate",
                new QFilter[]{new QFilter("attfilebo", "in", new ArrayList<>(fileBoIds))});
        for (DynamicObject dy : rows) {
            scopeMap.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebo"), k -> new LinkedHashMap<>())
                    .put(dy.getDate("startdate"), dy.getDate("enddate"));
        }
        return scopeMap;
    }
}
