/* Stand-in for the base service's attendance-file schedule query parameter: fields and file boids. */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

public class AttFileScheduleQueryParam {
    private String properties;
    /** File boids; null = every file. */
    private Set<Long> fileBoIdSet;

    public String getProperties() { return properties; }
    public void setProperties(String properties) { this.properties = properties; }
    public Set<Long> getFileBoIdSet() { return fileBoIdSet; }
    public void setFileBoIdSet(Set<Long> fileBoIdSet) { this.fileBoIdSet = fileBoIdSet; }
}
