/* Stand-in for the base service's attendance-period answer of a period-unit advance/after check. */
package kd.wtc.wtbs.common.model.billservice;

public class BillPeriodInfoResp {
    private boolean passPeriodExistCheck = true;
    private String tipInfo;

    public boolean isPassPeriodExistCheck() { return passPeriodExistCheck; }
    public void setPassPeriodExistCheck(boolean passPeriodExistCheck) { this.passPeriodExistCheck = passPeriodExistCheck; }
    public String getTipInfo() { return tipInfo; }
    public void setTipInfo(String tipInfo) { this.tipInfo = tipInfo; }
}
