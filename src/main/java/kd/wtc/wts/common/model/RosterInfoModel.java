/*
 * Holds one day of an organization roster and turns it into a row that can be stored.
 */
package kd.wtc.wts.common.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 一天的排班（页面模型）：排班日期、班次（0 为停班）、是否锁定、是否需要保存。
 */
public class RosterInfoModel {
    private Date rosterDate;
    private long shiftId;
    private boolean lock;
    private boolean needSave;

    /** 转为行政组织排班 wts_orgroster 的数据行。 */
    public DynamicObject convertModel2OrgDy(long adminOrgId) {
        // Creates a fresh empty wts_orgroster row on every call and sets four fields. needSave is
        // not written, so choosing which models to convert is left to the caller.
        DynamicObject orgRosterDy = new HRBaseServiceHelper("wts_orgroster").generateEmptyDynamicObject();
        orgRosterDy.set("adminorg", adminOrgId);
        orgRosterDy.set("rosterdate", rosterDate);
        // A shiftId of 0 is written as it is, with no special handling here.
        orgRosterDy.set("shift", shiftId);
        orgRosterDy.set("islock", lock);
        return orgRosterDy;
    }

    public Date getRosterDate() { return rosterDate; }
    public void setRosterDate(Date rosterDate) { this.rosterDate = rosterDate; }
    public long getShiftId() { return shiftId; }
    public void setShiftId(long shiftId) { this.shiftId = shiftId; }
    public boolean isLock() { return lock; }
    public void setLock(boolean lock) { this.lock = lock; }
    public boolean isNeedSave() { return needSave; }
    public void setNeedSave(boolean needSave) { this.needSave = needSave; }
}
