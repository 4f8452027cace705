/* Stand-in for the base service's rule lookup item: file, date and plan in; the rule and its matching rule rows out. */
package kd.wtc.wtbs.common.model.billservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDutyDateRuleInfo {
    private long attFileBoId;
    private Date queryDate;
    private DynamicObject planDy;
    private DynamicObject ruleDy;
    private DynamicObject currentAttFileBoDy;
    private DynamicObject attFileVersionDy;
    private String entryKey;
    private DynamicObject billDy;
    private int entryIndex;
    private List<DynamicObject> ruleCalList = new ArrayList<>();

    public BillDutyDateRuleInfo(long attFileBoId, Date queryDate, DynamicObject planDy, DynamicObject ruleDy) {
        this.attFileBoId = attFileBoId;
        this.queryDate = queryDate;
        this.planDy = planDy;
        this.ruleDy = ruleDy;
    }

    public long getAttFileBoId() { return attFileBoId; }
    public Date getQueryDate() { return queryDate; }
    public DynamicObject getPlanDy() { return planDy; }
    public void setPlanDy(DynamicObject planDy) { this.planDy = planDy; }
    public DynamicObject getRuleDy() { return ruleDy; }
    public void setRuleDy(DynamicObject ruleDy) { this.ruleDy = ruleDy; }
    public DynamicObject getCurrentAttFileBoDy() { return currentAttFileBoDy; }
    public void setCurrentAttFileBoDy(DynamicObject currentAttFileBoDy) { this.currentAttFileBoDy = currentAttFileBoDy; }
    public DynamicObject getAttFileVersionDy() { return attFileVersionDy; }
    public void setAttFileVersionDy(DynamicObject attFileVersionDy) { this.attFileVersionDy = attFileVersionDy; }
    public String getEntryKey() { return entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
    public DynamicObject getBillDy() { return billDy; }
    public void setBillDy(DynamicObject billDy) { this.billDy = billDy; }
    public int getEntryIndex() { return entryIndex; }
    public void setEntryIndex(int entryIndex) { this.entryIndex = entryIndex; }
    public List<DynamicObject> getRuleCalList() { return ruleCalList; }
    public void setRuleCalList(List<DynamicObject> ruleCalList) { this.ruleCalList = ruleCalList; }
}
