/* Stand-in for the base service's date-type service: date types with their date property, from stored wtbd_datetype rows. */
package kd.wtc.wtbs.business.web.datetype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;

public class DateTypeService {

    /** Date types: id, number, name, dateproperty (DateAttribute id). */
    private static final String DATE_TYPE_ENTITY = "wtbd_datetype";
    private static final DateTypeService INS = new DateTypeService();

    public static DateTypeService getInstance() {
        return INS;
    }

    /** The stored date types among the ids, by id (unknown ids are left out). */
    public Map<Long, DateType> getDateTypeMapByIds(Set<Long> ids) {
        Map<Long, DateType> retMap = new HashMap<>(ids.size());
        for (DynamicObject dy : new HRBaseServiceHelper(DATE_TYPE_ENTITY).loadDynamicObjectArray(ids.toArray())) {
            retMap.put(dy.getLong("id"), new DateType(dy.getLong("id"), dy.getString("number"), dy.getString("name"),
                    DateAttribute.of(WTCDynamicObjectUtils.getBaseDataId(dy, "dateproperty"))));
        }
        return retMap;
    }
}
