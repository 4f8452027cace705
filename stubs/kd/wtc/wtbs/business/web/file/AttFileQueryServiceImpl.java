/* Stand-in for the base service's attendance-file query: selects stored wtp_attfilebase rows (bo rows or versions) by the query parameter. */
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public class AttFileQueryServiceImpl {
    /** Attendance files, history model (see WTCHisServiceHelper). */
    public static final String ATT_FILE_ENTITY = "wtp_attfilebase";
    private static final String PERM_ITEM = "view";
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Files by the parameter; authCheck keeps the files whose org the user may view. */
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        return query(param, param.isAuthCheck() ? permFilter(null, ATT_FILE_ENTITY, "org") : null);
    }

    /** As queryAttFiles; orgAuthCheck keeps the files whose permField (default org) the user may view in appId/formId. */
    public List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param) {
        if (!param.isOrgAuthCheck()) {
            return queryAttFiles(param);
        }
        return query(param, permFilter(param.getAppId(), param.getFormId() == null ? ATT_FILE_ENTITY : param.getFormId(),
                param.getPermField() == null ? "org" : param.getPermField()));
    }

    /** The versions whose bsed..bsled overlaps startDate..endDate. */
    public List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> attFiles, Date startDate, Date endDate) {
        return attFiles.stream().filter(dy -> WTCHisServiceHelper.overlaps(dy, startDate, endDate)).collect(Collectors.toList());
    }

    /**
     * beCurrent: the bo rows; otherwise every version (a file without version rows gives its bo row). Then boids,
     * employees, usable statuses, the tag's attendance statuses and the permission filter narrow the rows.
     */
    private List<DynamicObject> query(AttFileQueryParam param, QFilter auth) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getSetBoIds() != null) {
            List<Long> ids = new ArrayList<>(param.getSetBoIds());
            filters.add(new QFilter("boid", "in", ids).or(new QFilter("id", "in", ids)));
        }
        if (param.getEmployeeSetIds() != null) {
            filters.add(new QFilter("employee", "in", new ArrayList<>(param.getEmployeeSetIds())));
        }
        if (param.getUsableStatus() != null) {
            filters.add(new QFilter("usablestatus", "in", new ArrayList<>(param.getUsableStatus())));
        }
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("atttag.attendstatus", "in", new ArrayList<>(param.getAttStatus())));
        }
        if (auth != null) {
            filters.add(auth);
        }
        DynamicObject[] rows = new HRBaseServiceHelper(ATT_FILE_ENTITY).loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        List<DynamicObject> boRows = new ArrayList<>();
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject dy : rows) {
            dy.set("boid", WTCHisServiceHelper.getBoId(dy));
            (WTCHisServiceHelper.isBoRow(dy) ? boRows : versions).add(dy);
        }
        if (param.isBeCurrent()) {
            return boRows;
        }
        List<Long> versionBoIds = versions.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        boRows.removeIf(dy -> versionBoIds.contains(dy.getLong("boid")));
        versions.addAll(boRows);
        return versions;
    }

    /** Rows whose field holds an org the current user may view in the app and entity. */
    private QFilter permFilter(String appId, String entity, String field) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entity, PERM_ITEM);
        if (orgs == null || orgs.hasAllOrgPerm()) {
            return null;
        }
        return orgs.getHasPermOrgs() == null ? new QFilter("1", "<>", 1) : new QFilter(field, "in", new ArrayList<>(orgs.getHasPermOrgs()));
    }
}
