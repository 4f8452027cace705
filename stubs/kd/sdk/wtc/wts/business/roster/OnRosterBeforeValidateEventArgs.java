/* Stand-in for the SDK's event args of RosterValidateBeginExtPlugin.beforeValidate. */
package kd.sdk.wtc.wts.business.roster;

import java.util.Map;

public class OnRosterBeforeValidateEventArgs {
    private String operateType;
    private Map<String, Object> paramMap;

    public String getOperateType() { return operateType; }
    public void setOperateType(String operateType) { this.operateType = operateType; }
    public Map<String, Object> getParamMap() { return paramMap; }
    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
}
