/* Stand-in for the base service's advance/after check answer for one request item. */
package kd.wtc.wtbs.common.model.billservice;

public class BillServiceAdvAfterResp {
    private boolean passCheck = true;
    private int limitNum;
    private String limitUnit;
    private BillPeriodInfoResp billPeriodInfoResp;

    public boolean isPassCheck() { return passCheck; }
    public void setPassCheck(boolean passCheck) { this.passCheck = passCheck; }
    public int getLimitNum() { return limitNum; }
    public void setLimitNum(int limitNum) { this.limitNum = limitNum; }
    public String getLimitUnit() { return limitUnit; }
    public void setLimitUnit(String limitUnit) { this.limitUnit = limitUnit; }
    public BillPeriodInfoResp getBillPeriodInfoResp() { return billPeriodInfoResp; }
    public void setBillPeriodInfoResp(BillPeriodInfoResp billPeriodInfoResp) { this.billPeriodInfoResp = billPeriodInfoResp; }
}
