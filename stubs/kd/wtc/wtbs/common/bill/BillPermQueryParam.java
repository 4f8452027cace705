/* Stand-in for the base service's bill permission query parameter: whose data rule to apply and on what. */
package kd.wtc.wtbs.common.bill;

import java.util.Map;

public class BillPermQueryParam {
    private Long userId;
    private String appNumber;
    private String entityNumber;
    private String orgKey;
    private String perm;
    private Map<String, Object> customParam;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getOrgKey() { return orgKey; }
    public void setOrgKey(String orgKey) { this.orgKey = orgKey; }
    public String getPerm() { return perm; }
    public void setPerm(String perm) { this.perm = perm; }
    public Map<String, Object> getCustomParam() { return customParam; }
    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam; }

    @Override
    public String toString() {
        return "BillPermQueryParam{userId=" + userId + ", appNumber=" + appNumber + ", entityNumber=" + entityNumber
                + ", orgKey=" + orgKey + ", perm=" + perm + ", customParam=" + customParam + '}';
    }
}
