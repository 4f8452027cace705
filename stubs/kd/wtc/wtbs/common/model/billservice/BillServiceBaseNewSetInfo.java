/* Stand-in for the base service's advance/after check request item: file, employee, base setting and the dates to check. */
package kd.wtc.wtbs.common.model.billservice;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillServiceBaseNewSetInfo {
    private long attFileBoId;
    private long employeeBoId;
    private DynamicObject baseSetDy;
    private Set<LocalDate> checkDates = new LinkedHashSet<>();

    public long getAttFileBoId() { return attFileBoId; }
    public void setAttFileBoId(long attFileBoId) { this.attFileBoId = attFileBoId; }
    public long getEmployeeBoId() { return employeeBoId; }
    public void setEmployeeBoId(long employeeBoId) { this.employeeBoId = employeeBoId; }
    public DynamicObject getBaseSetDy() { return baseSetDy; }
    public void setBaseSetDy(DynamicObject baseSetDy) { this.baseSetDy = baseSetDy; }
    public Set<LocalDate> getCheckDates() { return checkDates; }
    public void setCheckDates(Set<LocalDate> checkDates) { this.checkDates = checkDates; }
}
