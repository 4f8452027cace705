/* Stand-in for the base service's employee query: loads stored employee rows (wtc_employee) by id. */
package kd.wtc.wtbs.business.person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCEmployeeQuerySupport {
    /** Employees: id, number, empnumber, name. */
    public static final String EMPLOYEE_ENTITY = "wtc_employee";

    /** Employee rows by id; an empty select list loads whole rows. */
    public static Map<Long, DynamicObject> queryEmployeeByIds(Collection<Long> employeeIds, String selectProperties) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (employeeIds == null || employeeIds.isEmpty()) {
            return map;
        }
        QFilter[] filters = {new QFilter("id", "in", new ArrayList<>(employeeIds))};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(EMPLOYEE_ENTITY);
        DynamicObject[] rows = selectProperties == null || selectProperties.isEmpty()
                ? helper.loadDynamicObjectArray(filters) : helper.query(selectProperties, filters);
        for (DynamicObject dy : rows) {
            map.put(dy.getLong("id"), dy);
        }
        return map;
    }
}
