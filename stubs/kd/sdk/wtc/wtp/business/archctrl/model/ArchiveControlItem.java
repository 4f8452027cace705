/* Stand-in for the SDK's archive-control item: one attendance file and date range to check against sealed periods/deadlines. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlItem {
    private long dataIndex;
    private long attFileBoId;
    private Date startDate;
    private Date endDate;
    private Object dataObj;
    private long billId;
    private int seq;

    /** An item covering the single day {@code date}; {@code dataIndex} identifies the caller's row. */
    public static ArchiveControlItem ofDay(long dataIndex, long attFileBoId, Date date) {
        ArchiveControlItem item = new ArchiveControlItem();
        item.dataIndex = dataIndex;
        item.attFileBoId = attFileBoId;
        item.startDate = date;
        item.endDate = date;
        return item;
    }

    public long getDataIndex() { return dataIndex; }
    public long getAttFileBoId() { return attFileBoId; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public Object getDataObj() { return dataObj; }
    public void setDataObj(Object dataObj) { this.dataObj = dataObj; }
    public long getBillId() { return billId; }
    public void setBillId(long billId) { this.billId = billId; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
}
