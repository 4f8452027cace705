/* Stand-in for the base service's bill plan lookup: the plan an attendance file's schedule names on a date, from stored rows. */
package kd.wtc.wtbs.business.web.billservice.plan;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.billservice.BillDutyDatePlanInfo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillPlanService {

    private static final BillPlanService INS = new BillPlanService();

    public static BillPlanService getInstance() {
        return INS;
    }

    /** Sets on each item the plan (a planEntity row) of the config's schedule of its file in force on its date, or leaves null. */
    public void fillPlanByAttFileAndDate(List<BillDutyDatePlanInfo> infos, AttFileScheduleConfig config, String planEntity) {
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setProperties("attfileid,config,plan,startdate,enddate");
        param.setFileBoIdSet(infos.stream().map(BillDutyDatePlanInfo::getAttFileBoId).collect(Collectors.toSet()));
        Map<Long, List<DynamicObject>> scheduleMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(config, param);
        Set<Long> planIds = new HashSet<>();
        for (List<DynamicObject> scheduleDys : scheduleMap.values()) {
            for (DynamicObject dy : scheduleDys) {
                planIds.add(WTCDynamicObjectUtils.getBaseDataId(dy, "plan"));
            }
        }
        Map<Long, DynamicObject> planMap = Arrays.stream(new HRBaseServiceHelper(planEntity).loadDynamicObjectArray(planIds.toArray()))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> b));
        for (BillDutyDatePlanInfo info : infos) {
            for (DynamicObject dy : scheduleMap.getOrDefault(info.getAttFileBoId(), Collections.emptyList())) {
                if (WTCDateUtils.betweenDay(info.getQueryDate(), dy.getDate("startdate"), dy.getDate("enddate"))) {
                    info.setPlanDy(planMap.get(WTCDynamicObjectUtils.getBaseDataId(dy, "plan")));
                    break;
                }
            }
        }
    }
}
