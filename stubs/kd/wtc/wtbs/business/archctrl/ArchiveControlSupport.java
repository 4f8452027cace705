/* Stand-in for the base service's archive control: checks item days against stored sealed periods and deadlines (wtp_archctrl). */
package kd.wtc.wtbs.business.archctrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

public class ArchiveControlSupport {
    /**
     * Control rows: attfilebo (0 = every file), itemkey (empty = every item key), startdate, enddate, deadline
     * (null = the period is sealed; otherwise changes after the deadline are refused).
     */
    public static final String ARCH_CTRL_ENTITY = "wtp_archctrl";
    private static final ArchiveControlSupport INSTANCE = new ArchiveControlSupport();

    public static ArchiveControlSupport getInstance() {
        return INSTANCE;
    }

    /**
     * One failure per item that meets a control row of its file overlapping its days: validate type 0 for a sealed
     * period, 1 when the operation time is after the deadline (not checked when only storage is checked).
     */
    public ArchiveControlValidateResponse validateDateRange(ArchiveControlValidateRequest request) {
        ArchiveControlValidateResponse response = new ArchiveControlValidateResponse();
        List<ArchiveControlItem> items = request.getItems();
        if (items == null || items.isEmpty()) {
            return response;
        }
        Set<Long> fileBoIds = new HashSet<>();
        fileBoIds.add(0L);
        for (ArchiveControlItem item : items) {
            fileBoIds.add(item.getAttFileBoId());
        }
        DynamicObject[] rows = new HRBaseServiceHelper(ARCH_CTRL_ENTITY).loadDynamicObjectArray(
                new QFilter[]{new QFilter("attfilebo", "in", new ArrayList<>(fileBoIds))});
        List<ArchiveControlValidateResult> fails = new ArrayList<>();
        for (ArchiveControlItem item : items) {
            for (DynamicObject row : rows) {
                ArchiveControlValidateResult result = check(request, item, row);
                if (result != null) {
                    fails.add(result);
                    break;
                }
            }
        }
        response.setFailArchiveControlValidateResults(fails);
        response.setSuccess(fails.isEmpty());
        return response;
    }

    private ArchiveControlValidateResult check(ArchiveControlValidateRequest request, ArchiveControlItem item, DynamicObject row) {
        long rowFileBoId = WTCDynamicObjectUtils.getBaseDataId(row, "attfilebo");
        String itemKey = row.getString("itemkey");
        Date start = row.getDate("startdate");
        Date end = row.getDate("enddate");
        if ((rowFileBoId != 0 && rowFileBoId != item.getAttFileBoId())
                || (itemKey != null && !itemKey.isEmpty() && !itemKey.equals(request.getItemKey()))
                || (start != null && item.getEndDate().before(start)) || (end != null && item.getStartDate().after(end))) {
            return null;
        }
        Date deadline = row.getDate("deadline");
        ArchiveControlValidateResult result = new ArchiveControlValidateResult();
        if (deadline == null) {
            result.setValidateType(0);
            result.setMessage(ResManager.loadKDString("所在考勤周期已封存。", "ArchiveControlSupport_0", "wtc-wtbs-business"));
        } else if (!request.isOnlyCheckStorage() && request.getOperateDate() != null && request.getOperateDate().after(deadline)) {
            result.setValidateType(1);
            result.setDeadline(deadline);
            result.setMessage(ResManager.loadKDString("已晚于截止时间。", "ArchiveControlSupport_1", "wtc-wtbs-business"));
        } else {
            return null;
        }
        result.setDataIndex(item.getDataIndex());
        result.setAttFileBoId(item.getAttFileBoId());
        result.setStartDate(item.getStartDate());
        result.setEndDate(item.getEndDate());
        return result;
    }
}
