/* Stand-in for the base service's bill base-setting checks: earliest advance, latest advance and after (repair) submit limits, from the setting's fields, the dates and stored attendance periods. */
package kd.wtc.wtbs.business.web.billservice.baseset;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterFieldEnum;
import kd.wtc.wtbs.common.model.billservice.BillPeriodInfoResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceAdvAfterResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceBaseNewSetInfo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillBaseStateLessService {

    /** Attendance periods: name, startdate, enddate (consecutive, in date order). */
    private static final String PERIOD_ENTITY = "wtp_attperiod";
    private static final BillBaseStateLessService INS = new BillBaseStateLessService();

    public static BillBaseStateLessService getInstance() {
        return INS;
    }

    /**
     * One answer per request item for each rule in fieldMap. A rule whose switch field is off passes.
     * ADVANCE: a day not before today must be submitted at least the amount ahead.
     * MAX_ADVANCE: a day not before today may be submitted at most the amount ahead.
     * AFTER: a day before today may be submitted at most the amount after its end.
     * Units D/H count from the day's start (AFTER: its end); P counts attendance periods.
     */
    public Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> checkAdvanceAfter(List<BillServiceBaseNewSetInfo> infos,
            Map<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> fieldMap) {
        LocalDateTime now = LocalDateTime.now();
        List<DynamicObject> periods = null;
        Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> resMap = new EnumMap<>(BillAdvanceAfterEnum.class);
        for (Map.Entry<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> rule : fieldMap.entrySet()) {
            List<BillServiceAdvAfterResp> resps = new ArrayList<>(infos.size());
            for (BillServiceBaseNewSetInfo info : infos) {
                DynamicObject setDy = info.getBaseSetDy();
                BillServiceAdvAfterResp resp = new BillServiceAdvAfterResp();
                resps.add(resp);
                if (!setDy.getBoolean(rule.getValue().get(BillAdvanceAfterFieldEnum.CTRL))) {
                    continue;
                }
                int num = setDy.getInt(rule.getValue().get(BillAdvanceAfterFieldEnum.OFFSET));
                String unit = setDy.getString(rule.getValue().get(BillAdvanceAfterFieldEnum.UNIT));
                resp.setLimitNum(num);
                resp.setLimitUnit(unit);
                boolean isPeriod = BaseSetUnitTypeEnum.PERIOD.getCode().equals(unit);
                if (isPeriod && periods == null) {
                    periods = Arrays.asList(new HRBaseServiceHelper(PERIOD_ENTITY).query("name,startdate,enddate", new QFilter[0], "startdate"));
                }
                for (LocalDate day : info.getCheckDates()) {
                    boolean future = !day.isBefore(now.toLocalDate());
                    if ((rule.getKey() == BillAdvanceAfterEnum.AFTER) == future) {
                        continue;
                    }
                    if (isPeriod ? !checkPeriod(resp, rule.getKey(), day, now.toLocalDate(), num, periods) : !checkTime(rule.getKey(), day, now, num, unit)) {
                        resp.setPassCheck(false);
                        break;
                    }
                }
            }
            resMap.put(rule.getKey(), resps);
        }
        return resMap;
    }

    private boolean checkTime(BillAdvanceAfterEnum rule, LocalDate day, LocalDateTime now, int num, String unit) {
        boolean hour = BaseSetUnitTypeEnum.HOUR.getCode().equals(unit);
        if (rule == BillAdvanceAfterEnum.AFTER) {
            LocalDateTime dayEnd = day.plusDays(1).atStartOfDay();
            return !now.isAfter(hour ? dayEnd.plusHours(num) : dayEnd.plusDays(num));
        }
        LocalDateTime limit = hour ? day.atStartOfDay().minusHours(num) : day.atStartOfDay().minusDays(num);
        return rule == BillAdvanceAfterEnum.ADVANCE ? !now.isAfter(limit) : !now.isBefore(limit);
    }

    /** Compares period positions of the day and today; sets the period answer on a miss or a fail. */
    private boolean checkPeriod(BillServiceAdvAfterResp resp, BillAdvanceAfterEnum rule, LocalDate day, LocalDate today, int num,
                                List<DynamicObject> periods) {
        int dayIdx = periodIndex(periods, day);
        int todayIdx = periodIndex(periods, today);
        BillPeriodInfoResp periodResp = new BillPeriodInfoResp();
        resp.setBillPeriodInfoResp(periodResp);
        if (dayIdx < 0 || todayIdx < 0) {
            periodResp.setPassPeriodExistCheck(false);
            if (rule != BillAdvanceAfterEnum.MAX_ADVANCE) {
                periodResp.setTipInfo(ResManager.loadKDString("日期{0}没有对应的考勤期间。", "BillBaseStateLessService_0",
                        "wtc-wtbs-business", (dayIdx < 0 ? day : today).toString()));
            }
            return false;
        }
        String name = periods.get(dayIdx).getString("name");
        if (rule == BillAdvanceAfterEnum.ADVANCE && todayIdx > dayIdx - num) {
            periodResp.setTipInfo(ResManager.loadKDString("考勤期间“{0}”的单据需至少提前{1}个考勤期间提交。", "BillBaseStateLessService_1", "wtc-wtbs-business", name, num));
        } else if (rule == BillAdvanceAfterEnum.MAX_ADVANCE && todayIdx < dayIdx - num) {
            periodResp.setTipInfo(ResManager.loadKDString("考勤期间“{0}”的单据最多只能提前{1}个考勤期间提交。", "BillBaseStateLessService_2", "wtc-wtbs-business", name, num));
        } else if (rule == BillAdvanceAfterEnum.AFTER && todayIdx > dayIdx + num) {
            periodResp.setTipInfo(ResManager.loadKDString("考勤期间“{0}”的单据最多只能在其后{1}个考勤期间内补提交。", "BillBaseStateLessService_3", "wtc-wtbs-business", name, num));
        } else {
            return true;
        }
        return false;
    }

    private int periodIndex(List<DynamicObject> periods, LocalDate day) {
        for (int i = 0; i < periods.size(); i++) {
            DynamicObject p = periods.get(i);
            if (!day.isBefore(WTCDateUtils.toLocalDate(p.getDate("startdate"))) && !day.isAfter(WTCDateUtils.toLocalDate(p.getDate("enddate")))) {
                return i;
            }
        }
        return -1;
    }
}
