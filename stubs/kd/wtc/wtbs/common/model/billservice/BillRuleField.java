/* Stand-in for the base service's rule field names: which plan field, rule entity, rule entry and limit key to read. */
package kd.wtc.wtbs.common.model.billservice;

public class BillRuleField {
    private String billType;
    private String ruleInPlan;
    private String ruleEntityName;
    private String ruleCalEntryKeyName;
    private String limitJsonKeyName;

    public String getBillType() { return billType; }
    public void setBillType(String billType) { this.billType = billType; }
    public String getRuleInPlan() { return ruleInPlan; }
    public void setRuleInPlan(String ruleInPlan) { this.ruleInPlan = ruleInPlan; }
    public String getRuleEntityName() { return ruleEntityName; }
    public void setRuleEntityName(String ruleEntityName) { this.ruleEntityName = ruleEntityName; }
    public String getRuleCalEntryKeyName() { return ruleCalEntryKeyName; }
    public void setRuleCalEntryKeyName(String ruleCalEntryKeyName) { this.ruleCalEntryKeyName = ruleCalEntryKeyName; }
    public String getLimitJsonKeyName() { return limitJsonKeyName; }
    public void setLimitJsonKeyName(String limitJsonKeyName) { this.limitJsonKeyName = limitJsonKeyName; }
}
