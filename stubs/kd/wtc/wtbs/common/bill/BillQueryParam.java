/* Stand-in for the base service's bill query parameter: bill filters, permission, fields, order and per-file date ranges. */
package kd.wtc.wtbs.common.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillQueryParam {
    private Set<Long> orgIdSet;
    private Set<Long> attFileVId;
    private Set<Long> attFileBoIdSet;
    private Set<Long> employeeSet;
    private Set<String> billNoSet;
    private Set<String> billStatusSet;
    private List<String> applyTypeVal;
    private Date startDate;
    private Date endDate;
    private QFilter qFilter;
    private BillPermQueryParam billPermQueryParam;
    private String properties;
    private String orderBy;
    private List<BillQueryDateRangeParam> billQueryDateRangeParamList;

    /**
     * Narrows the plain criteria to the per-file date ranges: their files join the file set and
     * the overall date range becomes the day span covering all of them.
     */
    public void reInitBillQueryParam() {
        if (billQueryDateRangeParamList == null || billQueryDateRangeParamList.isEmpty()) {
            return;
        }
        Set<Long> fileIds = attFileBoIdSet == null ? new HashSet<>() : new HashSet<>(attFileBoIdSet);
        Date min = null;
        Date max = null;
        boolean bounded = true;
        for (BillQueryDateRangeParam range : billQueryDateRangeParamList) {
            fileIds.add(range.getAttFileBoId());
            if (range.getStartDate() == null || range.getEndDate() == null) {
                bounded = false;
                continue;
            }
            min = min == null || range.getStartDate().before(min) ? range.getStartDate() : min;
            max = max == null || range.getEndDate().after(max) ? range.getEndDate() : max;
        }
        if (attFileBoIdSet == null || attFileBoIdSet.isEmpty()) {
            attFileBoIdSet = fileIds;
        }
        if (bounded && startDate == null && endDate == null) {
            startDate = WTCDateUtils.getZeroDate(min);
            endDate = new Date(WTCDateUtils.addDays(WTCDateUtils.getZeroDate(max), 1).getTime() - 1);
        }
    }

    /** Adds the given fields to an explicit field list (an empty list means all fields and stays so). */
    public void appendQueryProp(String[] props) {
        if (properties == null || properties.trim().isEmpty()) {
            return;
        }
        List<String> fields = new ArrayList<>();
        for (String field : properties.split(",")) {
            fields.add(field.trim());
        }
        StringBuilder sb = new StringBuilder(properties);
        for (String prop : props) {
            if (!fields.contains(prop)) {
                sb.append(',').append(prop);
                fields.add(prop);
            }
        }
        properties = sb.toString();
    }

    public Set<Long> getOrgIdSet() { return orgIdSet; }
    public void setOrgIdSet(Set<Long> orgIdSet) { this.orgIdSet = orgIdSet; }
    public Set<Long> getAttFileVId() { return attFileVId; }
    public void setAttFileVId(Set<Long> attFileVId) { this.attFileVId = attFileVId; }
    public Set<Long> getAttFileBoIdSet() { return attFileBoIdSet; }
    public void setAttFileBoIdSet(Set<Long> attFileBoIdSet) { this.attFileBoIdSet = attFileBoIdSet; }
    public Set<Long> getEmployeeSet() { return employeeSet; }
    public void setEmployeeSet(Set<Long> employeeSet) { this.employeeSet = employeeSet; }
    public Set<String> getBillNoSet() { return billNoSet; }
    public void setBillNoSet(Set<String> billNoSet) { this.billNoSet = billNoSet; }
    public Set<String> getBillStatusSet() { return billStatusSet; }
    public void setBillStatusSet(Set<String> billStatusSet) { this.billStatusSet = billStatusSet; }
    public List<String> getApplyTypeVal() { return applyTypeVal; }
    public void setApplyTypeVal(List<String> applyTypeVal) { this.applyTypeVal = applyTypeVal; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public QFilter getqFilter() { return qFilter; }
    public void setqFilter(QFilter qFilter) { this.qFilter = qFilter; }
    public BillPermQueryParam getBillPermQueryParam() { return billPermQueryParam; }
    public void setBillPermQueryParam(BillPermQueryParam billPermQueryParam) { this.billPermQueryParam = billPermQueryParam; }
    public String getProperties() { return properties; }
    public void setProperties(String properties) { this.properties = properties; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public List<BillQueryDateRangeParam> getBillQueryDateRangeParamList() { return billQueryDateRangeParamList; }
    public void setBillQueryDateRangeParamList(List<BillQueryDateRangeParam> list) { this.billQueryDateRangeParamList = list; }

    /** One attendance file and the day range its bills' entries must fall in. */
    public static class BillQueryDateRangeParam {
        private Long attFileBoId;
        private Date startDate;
        private Date endDate;

        public BillQueryDateRangeParam(Long attFileBoId, Date startDate, Date endDate) {
            this.attFileBoId = attFileBoId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Long getAttFileBoId() { return attFileBoId; }
        public Date getStartDate() { return startDate; }
        public Date getEndDate() { return endDate; }
    }
}
