/* Stand-in for the base service's attendance-file schedules: stored wtp_attfileschedule rows of one schedule kind, by file. */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public class AttFileScheduleServiceImpl {
    /** Schedules: attfileid (file boid), attfilevid, config (AttFileScheduleConfig name), plan, startdate, enddate. */
    public static final String SCHEDULE_ENTITY = "wtp_attfileschedule";
    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Schedules of the kind per file boid, ordered by startdate; a null file set means every file. */
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("config", "=", config.name()));
        if (param.getFileBoIdSet() != null) {
            filters.add(new QFilter("attfileid", "in", new ArrayList<>(param.getFileBoIdSet())));
        }
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dy : new HRBaseServiceHelper(SCHEDULE_ENTITY).query(param.getProperties(),
                filters.toArray(new QFilter[0]), "startdate")) {
            map.computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid"), k -> new ArrayList<>()).add(dy);
        }
        return map;
    }
}
