/*
 * Shift-swap bill service: turns a bill entry into the detail rows it books (one per file and day it
 * changes) and those into the roster rows they imply, and reads the days held by bills in audit.
 */
package kd.wtc.wts.business.web.swshift;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.util.WTSDateUtils;

public class SwShiftBillService {

    private static final String DETAIL_ENTITY = "wts_swshiftbilldetail";

    private static final SwShiftBillService INS = WTCAppContextHelper.getBean(SwShiftBillService.class);

    public static SwShiftBillService getInstance() {
        return INS;
    }

    /**
     * Detail rows of one entry: the from side (from file, swdate) gets the after shift and date type;
     * for swap types other than "1" the to side (to file, todate) gets what it takes over from the from
     * side (scope "A": shift, "B": date type), else keeps its own. billStatus null takes the bill's.
     */
    public List<DynamicObject> genDetailDys(DynamicObject billDy, DynamicObject billEntryDy, String billStatus) {
        List<DynamicObject> detailDys = new ArrayList<>(2);
        String status = billStatus == null ? billDy.getString("billstatus") : billStatus;
        String scope = billEntryDy.getString("swapscope");
        addDetail(detailDys, billDy, billEntryDy, status, "fromattfilebo", "swdate", "fromrostertype",
                id(billEntryDy, "aftershift"), id(billEntryDy, "afterdatetype"));
        if (!"1".equals(billEntryDy.getString("swtype"))) {
            boolean a = scope != null && scope.contains("A");
            boolean b = scope != null && scope.contains("B");
            addDetail(detailDys, billDy, billEntryDy, status, "toattfilebo", "todate", "torostertype",
                    id(billEntryDy, a ? "beforeshift" : "toshift"), id(billEntryDy, b ? "beforedatetype" : "todatetype"));
        }
        return detailDys;
    }

    private void addDetail(List<DynamicObject> detailDys, DynamicObject billDy, DynamicObject enDy, String status,
                           String fileKey, String dateKey, String typeKey, long shiftId, long dateTypeId) {
        long fileBoId = id(enDy, fileKey);
        Date date = enDy.getDate(dateKey);
        if (fileBoId == 0L || date == null) {
            return;
        }
        DynamicObject dy = new HRBaseServiceHelper(DETAIL_ENTITY).generateEmptyDynamicObject();
        dy.set("billid", billDy.getLong("id"));
        dy.set("entryid", enDy.getLong("id"));
        dy.set("billstatus", status);
        dy.set("attfilebo", fileBoId);
        dy.set("swdate", date);
        dy.set("rostertype", enDy.getString(typeKey));
        dy.set("shift", shiftId);
        dy.set("datetype", dateTypeId);
        dy.set("swapscope", enDy.getString("swapscope"));
        detailDys.add(dy);
    }

    /** One roster row per detail row, for the file's employee, as the bill would book it. */
    public List<DynamicObject> genRosterDys(SwShiftBillContext context, List<DynamicObject> detailDys) {
        List<DynamicObject> rosterDys = new ArrayList<>(detailDys.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(RosterDataService.ROSTER_ENTITY);
        for (DynamicObject detailDy : detailDys) {
            long fileBoId = id(detailDy, "attfilebo");
            DynamicObject fileDy = context.getAttFileBoDyMap().get(fileBoId);
            DynamicObject rosterDy = helper.generateEmptyDynamicObject();
            rosterDy.set("attfilebase", fileBoId);
            rosterDy.set("employee", fileDy == null ? 0L : id(fileDy, "employee"));
            rosterDy.set("rosterdate", detailDy.getDate("swdate"));
            rosterDy.set("rostertype", detailDy.getString("rostertype"));
            rosterDy.set("shift", id(detailDy, "shift"));
            rosterDy.set("datetype", id(detailDy, "datetype"));
            rosterDys.add(rosterDy);
        }
        return rosterDys;
    }

    /** Per file boid, the day keys (WTSDateUtils.defaultDate2Str) held by swap bills in audit between the dates. */
    public Map<Long, Set<String>> getSwsDataInAuditing(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
        Map<Long, Set<String>> retMap = new HashMap<>(16);
        for (DynamicObject dy : SwShiftBillDataService.getInstance().queryInAuditWayInfo(attFileBoIds, startDate, endDate)) {
            retMap.computeIfAbsent(id(dy, "attfilebo"), k -> new HashSet<>()).add(WTSDateUtils.defaultDate2Str(dy.getDate("swdate")));
        }
        return retMap;
    }

    private static long id(DynamicObject dy, String key) {
        return WTCDynamicObjectUtils.getBaseDataId(dy, key);
    }
}
