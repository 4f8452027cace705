/* Stand-in for the base service's plan lookup item: an attendance file and a date, filled with the plan in force. */
package kd.wtc.wtbs.common.model.billservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDutyDatePlanInfo {
    private long attFileBoId;
    private Date queryDate;
    private DynamicObject planDy;

    public BillDutyDatePlanInfo(long attFileBoId, Date queryDate) {
        this.attFileBoId = attFileBoId;
        this.queryDate = queryDate;
    }

    public long getAttFileBoId() { return attFileBoId; }
    public Date getQueryDate() { return queryDate; }
    public DynamicObject getPlanDy() { return planDy; }
    public void setPlanDy(DynamicObject planDy) { this.planDy = planDy; }
}
