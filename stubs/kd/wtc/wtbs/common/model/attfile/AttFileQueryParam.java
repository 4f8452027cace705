/* Stand-in for the base service's attendance-file query parameter (wtp_attfilebase): which files, versions and fields. */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

public class AttFileQueryParam {
    /** Fields every file query reads. */
    public static final String baseProperties = "id,boid,number,iscurrentversion,bsed,bsled,employee,org,"
            + "affiliateadminorg,startdate,enddate,usablestatus,atttag";

    private String properties;
    private Set<Long> setBoIds;
    private Set<Long> employeeSetIds;
    /** true: only the current versions (bo rows); false: every version. */
    private boolean beCurrent = true;
    private boolean authCheck;
    /** Attendance statuses (AttStatusEnum codes) of the file's tag; null = any. */
    private Set<String> attStatus;
    /** usablestatus values; null = any. */
    private Set<String> usableStatus;

    public String getProperties() { return properties; }
    public void setProperties(String properties) { this.properties = properties; }
    public Set<Long> getSetBoIds() { return setBoIds; }
    public void setSetBoIds(Set<Long> setBoIds) { this.setBoIds = setBoIds; }
    public Set<Long> getEmployeeSetIds() { return employeeSetIds; }
    public void setEmployeeSetIds(Set<Long> employeeSetIds) { this.employeeSetIds = employeeSetIds; }
    public boolean isBeCurrent() { return beCurrent; }
    public void setBeCurrent(boolean beCurrent) { this.beCurrent = beCurrent; }
    public boolean isAuthCheck() { return authCheck; }
    public void setAuthCheck(boolean authCheck) { this.authCheck = authCheck; }
    public Set<String> getAttStatus() { return attStatus; }
    public void setAttStatus(Set<String> attStatus) { this.attStatus = attStatus; }
    public Set<String> getUsableStatus() { return usableStatus; }
    public void setUsableStatus(Set<String> usableStatus) { this.usableStatus = usableStatus; }
}
