/* Stand-in for the base service's bill plan lookup: the plan an attendance file's schedule names on a date, from stored rows. */
package kd.wtc.wtbs.business.web.billservice.plan;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.billservice.BillDutyDatePlanInfo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillPlanService {

    /** Attendance-file schedules: attfileid (file boid), config, plan, startdate, enddate (null = open). */
    private static final String SCHEDULE_ENTITY = "wtp_attfileschedule";
    private static final BillPlanService INS = new BillPlanService();

    public static BillPlanService getInstance() {
        return INS;
    }

    /** Sets on each item the plan (a planEntity row) of the config's schedule of its file in force on its date, or leaves null. */
    public void fillPlanByAttFileAndDate(List<BillDutyDatePlanInfo> infos, AttFileScheduleConfig config, String planEntity) {
        Set<Long> fileBoIds = infos.stream().map(BillDutyDatePlanInfo::getAttFileBoId).collect(Collectors.toSet());
        DynamicObject[] scheduleDys = new HRBaseServiceHelper(SCHEDULE_ENTITY).query("attfileid,config,plan,startdate,enddate",
                new QFilter[]{new QFilter("attfileid", "in", fileBoIds), new QFilter("config", "=", config.name())});
        Set<Long> planIds = new HashSet<>();
        for (DynamicObject dy : scheduleDys) {
            planIds.add(WTCDynamicObjectUtils.getBaseDataId(dy, "plan"));
        }
        Map<Long, DynamicObject> planMap = Arrays.stream(new HRBaseServiceHelper(planEntity).loadDynamicObjectArray(planIds.toArray()))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> b));
        for (BillDutyDatePlanInfo info : infos) {
            Date date = info.getQueryDate();
            for (DynamicObject dy : scheduleDys) {
                if (WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid") == info.getAttFileBoId()
                        && !WTCDateUtils.toLocalDate(date).isBefore(WTCDateUtils.toLocalDate(dy.getDate("startdate")))
                        && (dy.getDate("enddate") == null || !WTCDateUtils.toLocalDate(date).isAfter(WTCDateUtils.toLocalDate(dy.getDate("enddate"))))) {
                    info.setPlanDy(planMap.get(WTCDynamicObjectUtils.getBaseDataId(dy, "plan")));
                    break;
                }
            }
        }
    }
}
