/* Stand-in for the base service's job-detail model: one work-experience period of an attendance file's employee. */
package kd.wtc.wtbs.common.model.billservice;

import java.util.Date;

public class BillAttFileAndJobDetail {
    private long attFileBoId;
    private long employeeId;
    private Date startDate;
    private Date endDate;

    public BillAttFileAndJobDetail(long attFileBoId, long employeeId, Date startDate, Date endDate) {
        this.attFileBoId = attFileBoId;
        this.employeeId = employeeId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getAttFileBoId() { return attFileBoId; }
    public long getEmployeeId() { return employeeId; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
}
