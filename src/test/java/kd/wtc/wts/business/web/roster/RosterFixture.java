/*
 * Test base that rebuilds the store before each test. It saves one employee, the attendance file
 * fileA in org 100 under admin org 200, work-schedule 7 rows for 1–12 March 2024 with date type 11
 * and property 1, and four shifts, three of them granted to admin org 200. Helpers build unsaved
 * plan rosters or store them, make a RosterAddLogParam for 1–12 March, switch system parameters
 * on, and call validRosterDy. The helpers types, days and msg turn the results into sorted strings
 * for the assertions.
 */
package kd.wtc.wts.business.web.roster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wts.TestData;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

/** Stored rows the roster checks read: one person's file in org 100 / admin org 200, a schedule for 1-12 March 2024, shifts. */
abstract class RosterFixture {
    /**
     * One service instance is shared by every test; all the data it reads comes from the store
     * that setUp resets.
     */
    static final RosterValidateService SERVICE = RosterValidateService.getInstance();
    long emp;
    long fileA;
    long day;
    long night;
    long early;
    long noPerm;

    @Before
    public void setUp() {
        // reset must run first: it empties the store and the plugin registry, so every row saved
        // below belongs to this test alone.
        TestData.reset();
        emp = TestData.save("wtc_employee", "number", "E1", "name", "张三");
        fileA = file("2024-01-01", "2024-12-31", "0", 100L);
        for (int i = 1; i <= 12; i++) {
            TestData.save("wtbd_workschedule", "workschedule", 7L, "date", d(i), "datetype", 11L, "dateproperty", 1L);
        }
        day = shift("DAY", 9, 18, "2020-01-01", 200L);
        // The night shift runs from hour 22 to hour 30, that is 22:00 to 06:00 the next day, so it
        // can overlap a next-day early shift starting at 05:00.
        night = shift("NIGHT", 22, 30, "2020-01-01", 200L);
        early = shift("EARLY", 5, 14, "2020-01-01", 200L);
        // Granted to no admin org, so tests use it for the missing-shift-right cases.
        noPerm = shift("NOPERM", 9, 18, "2020-01-01", 0L);
        // Stores a view permission for user 1 on wtbd_shiftgroup with org 0, in app wts, the same
        // app that param puts under checkRightAppId.
        TestData.save("perm_userperm", "user", 1L, "app", "wts", "entity", "wtbd_shiftgroup", "permitem", "view", "org", 0L);
    }

    static Date d(int dayOfMarch) {
        return TestData.day(String.format("2024-03-%02d", dayOfMarch));
    }

    /**
     * The number is "F" plus the start date, so two files with the same start share a number;
     * every file has admin org 200, schedule 7, and is the current version.
     */
    long file(String start, String end, String usableStatus, long org) {
        return TestData.save("wtp_attfilebase", "number", "F" + start, "employee", emp, "org", org, "affiliateadminorg", 200L,
                "startdate", TestData.day(start), "enddate", TestData.day(end), "usablestatus", usableStatus,
                "bsed", TestData.day("2024-01-01"), "workschedule", 7L, "iscurrentversion", true);
    }

    /** A shift from/to the given hours, first effective on bsed, granted to the admin org (0: to none). */
    long shift(String name, int from, int to, String bsed, long adminOrg) {
        // Times are stored as seconds from midnight: hour 9 becomes 32400 and hour 30 becomes
        // 108000.
        long id = TestData.save("wtbd_shift", "number", name, "name", name, "starttime", from * 3600, "endtime", to * 3600,
                "bsed", TestData.day(bsed), "firstbsed", TestData.day(bsed), "iscurrentversion", true);
        // An adminOrg of 0 saves no shift-group row, so the shift is granted to no admin org.
        if (adminOrg != 0) {
            TestData.save("wtbd_shiftgroup", "adminorg", adminOrg, "shift", id);
        }
        return id;
    }

    /** A plan roster of a work day; extra field/value pairs override. */
    DynamicObject roster(long file, int dayOfMarch, long shift, Object... extra) {
        // Rostertype "0" with date type 11 and property 1 matches the stored schedule; the extra
        // pairs are applied afterwards and can override a field or set it to null.
        DynamicObject dy = TestData.row("wts_roster", "attfilebase", file, "employee", emp, "rosterdate", d(dayOfMarch),
                "rostertype", "0", "shift", shift, "datetype", 11L, "dateproperty", 1L);
        for (int i = 0; i < extra.length; i += 2) {
            dy.set((String) extra[i], extra[i + 1]);
        }
        return dy;
    }

    long store(long file, int dayOfMarch, long shift, Object... extra) {
        DynamicObject dy = roster(file, dayOfMarch, shift, extra);
        new HRBaseServiceHelper("wts_roster").saveOne(dy);
        return dy.getLong("id");
    }

    static RosterAddLogParam param(RosterOpTypeEnum op, Long... files) {
        // Covers 1 to 12 March for user 1; the file ids are copied into a modifiable ArrayList.
        RosterAddLogParam p = new RosterAddLogParam(op, new ArrayList<>(Arrays.asList(files)), null, 1L, d(1), d(12), null);
        p.getParamMap().put("checkRightAppId", "wts");
        return p;
    }

    static void on(String sysParam) {
        TestData.save("wtc_sysparam", "number", sysParam, "value", "true");
    }

    static RosterValidateResult valid(RosterAddLogParam p, DynamicObject... rosters) {
        // Passes the param's own start and end dates and log bill id 5, which r1 later expects
        // back from getLogBillId.
        return SERVICE.validRosterDy(new ArrayList<>(Arrays.asList(rosters)), p.startDate, p.endDate, p, 5L);
    }

    /** "dd=validateType" of each entry, sorted, e.g. "01=1,07=19". */
    static String types(List<FailMsgVo> list) {
        // substring(8) takes the day from a yyyy-MM-dd date, so "2024-03-07" gives "07"; sorting
        // makes the string independent of the order of the results.
        return list.stream().map(f -> f.getRosterDate().substring(8) + "=" + f.getValidateType()).sorted()
                .collect(Collectors.joining(","));
    }

    /** "dd" of each roster, sorted. */
    static String days(List<DynamicObject> list) {
        return list.stream().map(dy -> new SimpleDateFormat("dd").format(dy.getDate("rosterdate"))).sorted()
                .collect(Collectors.joining(","));
    }

    static String msg(List<FailMsgVo> list, String validateType) {
        // get() throws NoSuchElementException when no entry has that type, which fails the test.
        return list.stream().filter(f -> validateType.equals(f.getValidateType())).findFirst().get().getFailMsg();
    }
}
