/*
 * Builds a small data set through HRBaseServiceHelper: two attendance files on one work schedule,
 * three shifts granted to the files' admin org, a view permission and two stored rosters. It then
 * sends four new rosters through RosterValidateService inside a roster log and prints each passed
 * and failed record and the log's counts. The log must be opened first because validRosterDy takes
 * its id and param. modRosterLogInOrigin then takes the validation result, so the three calls have
 * to run in this order.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

/**
 * Plays the host: stores two attendance files, shifts, a work schedule and stored rosters, sets the
 * current user, opens a roster log, validates a batch of rosters and writes the result to the log.
 */
public class RosterExample {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        // Set before anything is saved so that user 1, named in the permission row below, is the
        // current user. RosterDataService.beforeSaveRosterData also stamps the modifier from this
        // value.
        RequestContext.get().setCurrUserId(1L);
        long emp1 = save("wtc_employee", "number", "E001", "name", "张三");
        long emp2 = save("wtc_employee", "number", "E002", "name", "李四");
        long file1 = saveFile("F001", emp1);
        long file2 = saveFile("F002", emp2);
        for (int day = 1; day <= 9; day++) {
            // Days 1 to 9 give the dates 2025-03-01 to 2025-03-09; the concatenation only works
            // for one-digit days. Schedule id 7 is the workschedule on each file version. The
            // range covers the 1st to the 7th, which a RosterContext for the 2nd to the 6th loads.
            save("wtbd_workschedule", "workschedule", 7L, "date", day("2025-03-0" + day), "datetype", 11L, "dateproperty", 1L);
        }
        long dayShift = saveShift("S01", "白班", 9 * 3600, 18 * 3600);
        // Times are multiples of 3600. The night shift ends at 30*3600, which is past 24*3600, so
        // it reaches 6*3600 into the next day, after the early shift's 5*3600 start.
        long nightShift = saveShift("S02", "夜班", 22 * 3600, 30 * 3600);
        long earlyShift = saveShift("S03", "早班", 5 * 3600, 14 * 3600);
        for (long shift : new long[]{dayShift, nightShift, earlyShift}) {
            // Each shift is granted to admin org 200, which is the affiliateadminorg of both
            // files, so ShiftGroupService.getShiftIdsByAdminOrgIds for 200 returns all three
            // shifts.
            save("wtbd_shiftgroup", "adminorg", 200L, "shift", shift);
        }
        // The app, entity and permission item are the ones
        // ShiftGroupService.getAuthShiftOfAdminOrg asks PermissionServiceHelper for when
        // checkRightAppId is wts.
        save("perm_userperm", "user", 1L, "app", "wts", "entity", "wtbd_shiftgroup", "permitem", "view", "org", 0L);
        // Stored rosters: file 1 is locked on the 3rd; file 2 works a night shift on the 4th that
        // runs into an early shift on the 5th.
        save("wts_roster", "attfilebase", file1, "employee", emp1, "rosterdate", day("2025-03-03"), "rostertype", "0",
                "shift", dayShift, "islock", true, "datetype", 11L, "dateproperty", 1L);
        save("wts_roster", "attfilebase", file2, "employee", emp2, "rosterdate", day("2025-03-04"), "rostertype", "0",
                "shift", nightShift, "datetype", 11L, "dateproperty", 1L);

        List<DynamicObject> rosters = new ArrayList<>();
        // The 3rd meets file 1's locked stored roster and the 5th follows file 2's stored night
        // shift. The 2nd and the 6th have no stored roster on their day.
        rosters.add(roster(file1, emp1, "2025-03-02", dayShift));
        rosters.add(roster(file1, emp1, "2025-03-03", dayShift));
        rosters.add(roster(file2, emp2, "2025-03-05", earlyShift));
        rosters.add(roster(file2, emp2, "2025-03-06", dayShift));

        RosterLogService logService = RosterLogService.getInstance();
        // The 2nd to the 6th spans every submitted roster; param.startDate and param.endDate carry
        // these dates on to validRosterDy.
        RosterAddLogParam param = logService.genRosterLogAddParam(Arrays.asList(file1, file2), null,
                day("2025-03-02"), day("2025-03-06"), RosterOpTypeEnum.BATCH_ROSTER_PERSON);
        // ShiftGroupService.getAuthShiftOfAdminOrg reads this key from the param map to choose the
        // app for shift permissions.
        param.getParamMap().put("checkRightAppId", "wts");
        DynamicObject log = logService.addRosterLog(param, true);
        long logId = log.getLong("id");

        RosterValidateResult result = RosterValidateService.getInstance()
                .validRosterDy(rosters, param.startDate, param.endDate, param, logId);
        for (DynamicObject dy : result.getSuccessList()) {
            System.out.println("success: file " + dy.getLong("attfilebase") + " " + DAY.format(dy.getDate("rosterdate")));
        }
        for (FailMsgVo fail : result.getFailList()) {
            System.out.println("fail:    file " + fail.getAttFileBaseBoId() + " " + fail.getRosterDate() + " " + fail.getFailMsg());
        }
        // Writes the outcome into the log opened above and returns its row, whose counts are
        // printed next.
        DynamicObject done = logService.modRosterLogInOrigin(logId, result, true, rosters, param);
        System.out.println("log " + done.getString("billno") + ": files " + done.getInt("allrosternum")
                + ", succeeded " + done.getInt("succrosternum") + ", failed " + done.getInt("failrosternum")
                + "; persons succeeded " + done.getInt("succrosterpersonnum") + ", failed " + done.getInt("failrosterpersonnum")
                + "; status " + done.getString("bizstatus"));
    }

    private static long saveFile(String number, long employee) throws Exception {
        // One version valid through all of 2025 and marked current, so RosterContext's
        // version-by-date lookup finds it for every March day. Workschedule 7 links it to the
        // schedule days saved in main.
        return save("wtp_attfilebase", "number", number, "employee", employee, "org", 100L, "affiliateadminorg", 200L,
                "startdate", day("2025-01-01"), "enddate", day("2025-12-31"), "usablestatus", "0",
                "bsed", day("2025-01-01"), "workschedule", 7L, "iscurrentversion", true);
    }

    private static long saveShift(String number, String name, int start, int end) throws Exception {
        // bsed and firstbsed of 2020-01-01 give getShiftEarliestEffDate its date; no bsled is set.
        return save("wtbd_shift", "number", number, "name", name, "starttime", start, "endtime", end,
                "bsed", day("2020-01-01"), "firstbsed", day("2020-01-01"), "iscurrentversion", true);
    }

    private static DynamicObject roster(long file, long employee, String date, long shift) throws Exception {
        // Built but not saved, so the roster reaches validation without an id. Rostertype "0" is
        // the type RosterDataService files into slot 0.
        DynamicObject dy = new HRBaseServiceHelper("wts_roster").generateEmptyDynamicObject();
        dy.set("attfilebase", file);
        dy.set("employee", employee);
        dy.set("rosterdate", day(date));
        dy.set("rostertype", "0");
        dy.set("shift", shift);
        dy.set("datetype", 11L);
        dy.set("dateproperty", 1L);
        return dy;
    }

    private static long save(String entity, Object... fieldsAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        // Arguments alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException at the last i + 1, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            dy.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        helper.saveOne(dy);
        // Returns the id field as it stands after saveOne; main uses these ids as file, employee
        // and shift references.
        return dy.getLong("id");
    }

    private static Date day(String text) throws Exception {
        // Parses to local midnight of the day. Malformed text throws ParseException, which main
        // passes on.
        return DAY.parse(text);
    }
}
