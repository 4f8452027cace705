/* Stand-in for the base service's attendance-file query parameter with a form-level org permission check. */
package kd.wtc.wtbs.common.model.attfile;

public class AttFileF7QueryParam extends AttFileQueryParam {
    private boolean orgAuthCheck;
    private String appId;
    private String formId;
    private String permField;

    public boolean isOrgAuthCheck() { return orgAuthCheck; }
    public void setOrgAuthCheck(boolean orgAuthCheck) { this.orgAuthCheck = orgAuthCheck; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPermField() { return permField; }
    public void setPermField(String permField) { this.permField = permField; }
}
