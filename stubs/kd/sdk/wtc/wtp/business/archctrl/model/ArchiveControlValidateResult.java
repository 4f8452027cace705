/* Stand-in for the SDK's archive-control result of one item: validateType 0 = period sealed, 1 = past the deadline. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlValidateResult {
    private long dataIndex;
    private long attFileBoId;
    private Date startDate;
    private Date endDate;
    private int validateType;
    private Date deadline;
    private String message;

    public long getDataIndex() { return dataIndex; }
    public void setDataIndex(long dataIndex) { this.dataIndex = dataIndex; }
    public long getAttFileBoId() { return attFileBoId; }
    public void setAttFileBoId(long attFileBoId) { this.attFileBoId = attFileBoId; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public int getValidateType() { return validateType; }
    public void setValidateType(int validateType) { this.validateType = validateType; }
    public Date getDeadline() { return deadline; }
    public void setDeadline(Date deadline) { this.deadline = deadline; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
