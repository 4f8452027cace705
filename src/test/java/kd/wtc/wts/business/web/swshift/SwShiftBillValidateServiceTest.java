/*
 * Runs SwShiftBillValidateService checks on saved swap-shift bills of file F1 and compares the
 * "type@seq" code of each message, sometimes with its text. setUp stores two employees, files F1
 * and F2 in org 100 and admin org 200, and plan rosters on days 1 to 9. It also stores three
 * shifts, three date types and the chain schedule, plan 61, rule 51, base set BS, with every
 * option allowed. Each test then turns off or adds only the data its check needs. Dates are
 * offsets from today, and run applies the ignore and warn fields to each new context.
 */
package kd.wtc.wts.business.web.swshift;

import static kd.wtc.wts.business.web.swshift.SwShiftBillValidateService.SwShiftValidateEnum.*;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wts.TestData;
import kd.wtc.wts.business.web.swshift.SwShiftBillValidateService.SwShiftValidateEnum;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.swshift.model.SwValidateMsgVo;

public class SwShiftBillValidateServiceTest {
    /**
     * Ids of the stored employees, files, shifts, date types and base set; each file's employee id
     * is the file id minus 10, and its boid equals its id.
     */
    private static final long E1 = 1, E2 = 2, F1 = 11, F2 = 12, SD = 21, SN = 22, SF = 23, DW = 31, DR = 32, DH = 33, BS = 41;
    /**
     * Messages of the last run, kept so tests can read bill ids and texts after comparing codes.
     */
    private List<SwValidateMsgVo> msgs;
    private boolean warn;
    /**
     * Added to the context's ignored validate types on every run; one test sets it to 70 to see
     * the messages that code hid.
     */
    private String ignore = "";

    @Before
    public void setUp() {
        TestData.reset();
        TestData.save("wtc_employee", "id", E1, "number", "E1", "name", "张三");
        TestData.save("wtc_employee", "id", E2, "number", "E2", "name", "李四");
        TestData.save("wtp_atttag", "id", 1L, "attendstatus", "1");
        for (long f : new long[]{F1, F2}) {
            TestData.save("wtp_attfilebase", "id", f, "boid", f, "iscurrentversion", true, "number", "F" + f, "textname", f == F1 ? "张三" : "李四",
                    "employee", f - 10, "org", 100L, "affiliateadminorg", 200L, "atttag", 1L, "usablestatus", "0",
                    "startdate", d(-30), "enddate", d(300), "bsed", d(-30));
            for (int n = 1; n <= 9; n++) {
                // Each file gets a plan roster on every day from 1 to 9, with the SD shift on a DW
                // day unless a test replaces it.
                roster(f, n);
            }
            TestData.save("wtp_attfileschedule", "attfileid", f, "config", "SWSHIFT", "plan", 61L, "startdate", d(-30));
            TestData.save("wtbs_jobdetail", "employee", f - 10, "startdate", d(-30));
        }
        // Start and end are stored in seconds; SF's firstbsed lies 99 days ahead, while SD's and
        // SN's lie 99 days back.
        shift(SD, "白班", 9, 18, -99);
        shift(SN, "夜班", 22, 34, -99);
        shift(SF, "新班", 9, 18, 99);
        TestData.save("wtbd_datetype", "id", DW, "number", "W", "name", "工作日", "dateproperty", 1L);
        TestData.save("wtbd_datetype", "id", DR, "number", "R", "name", "休息日", "dateproperty", 2L);
        TestData.save("wtbd_datetype", "id", DH, "number", "H", "name", "节假日", "dateproperty", 3L);
        // Every swap option is allowed here, and tests switch single flags off through update.
        TestData.save("wtp_swshiftbaseset", "id", BS, "boid", BS, "iscurrentversion", true, "bsed", d(-100), "modifyroster", true,
                "selfexchange", true, "otherexchange", true, "allowplan", true, "allowactual", true, "allowdatetypeadj", true);
        // Rule 51's entry points at BS and plan 61 points at rule 51, the plan each file schedule
        // uses from day -30.
        DynamicObject rule = TestData.row("wtp_swshiftrule", "id", 51L);
        rule.getDynamicObjectCollection("entryentity").addNew().set("swshiftbaseset", BS);
        new HRBaseServiceHelper("wtp_swshiftrule").saveOne(rule);
        TestData.save("wtp_swshiftplan", "id", 61L, "swshiftrule", 51L);
    }

    private static Date d(int n) {
        return TestData.day(LocalDate.now().plusDays(n).toString());
    }

    private static void shift(long id, String name, int start, int end, int firstDay) {
        TestData.save("wtbd_shift", "id", id, "boid", id, "iscurrentversion", true, "name", name, "starttime", start * 3600,
                "endtime", end * 3600, "bsed", d(-99), "firstbsed", d(firstDay));
    }

    /** Replaces the plan roster of the file on day n (day shift, work day) with the given fields. */
    private static void roster(long file, int n, Object... kv) {
        // Deleting first leaves one roster per file and day, so a test's row takes the place of
        // the setUp row instead of sitting beside it.
        new HRBaseServiceHelper("wts_roster").deleteByFilter(new QFilter[]{new QFilter("attfilebase", "=", file),
                new QFilter("rosterdate", "=", d(n))});
        DynamicObject dy = TestData.row("wts_roster", "attfilebase", file, "employee", file - 10, "rosterdate", d(n),
                "rostertype", "0", "shift", SD, "datetype", DW);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        new HRBaseServiceHelper("wts_roster").saveOne(dy);
    }

    private static void update(String entity, long id, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.loadSingle(id);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        helper.saveOne(dy);
    }

    /** A saved bill of file F1 with entries (plan roster type unless given), loaded back as the host would. */
    private static DynamicObject bill(String type, Object[]... entries) {
        DynamicObject b = TestData.row("wts_swshiftbill", "billstatus", "A", "applytyperadio", "1", "swshifttype", type,
                "attfile", new HRBaseServiceHelper("wtp_attfilebase").loadSingle(F1));
        for (Object[] kv : entries) {
            DynamicObject e = b.getDynamicObjectCollection("entryentity").addNew();
            // Seq numbers entries from 1 in order, and that seq is what messages report.
            e.set("seq", b.getDynamicObjectCollection("entryentity").size());
            e.set("fromrostertype", "0");
            for (int i = 0; i < kv.length; i += 2) {
                e.set((String) kv[i], kv[i + 1]);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wts_swshiftbill");
        helper.saveOne(b);
        return helper.loadSingle(b.getLong("id"));
    }

    private static Object[] en(Object... kv) {
        return kv;
    }

    /** "type@seq" of each message of the checks run on a filled context of the bills. */
    private String run(boolean interrupt, List<SwShiftValidateEnum> enums, DynamicObject... bills) {
        // Each run builds a fresh context from a copy of the bills and fills it before the ignore
        // set and warning flag are applied.
        SwShiftBillContext ctx = new SwShiftBillContext(new ArrayList<>(Arrays.asList(bills)));
        ctx.fillDataInfo();
        ctx.getIgnoreValidateTypes().add(ignore);
        ctx.setCheckWarning(warn);
        msgs = SwShiftBillValidateService.getInstance().validate(ctx, enums, interrupt);
        return msgs.stream().map(m -> m.getValidateType() + "@" + m.getEntrySeq()).collect(Collectors.joining(","));
    }

    private String run(SwShiftValidateEnum check, DynamicObject... bills) {
        return run(false, Arrays.asList(check), bills);
    }

    @Test
    public void validateRunsCommonChecksThenOtherEntryErr() {
        DynamicObject ok = bill("2", en("swdate", d(2), "todate", d(3), "swapscope", "A,B"));
        DynamicObject bad = bill("1", en("swdate", d(20), "aftershift", SN, "afterdatetype", DW),
                en("swdate", d(4), "aftershift", SN, "afterdatetype", DW));
        // COMMON_VALIDATE_ENUM is copied so OTHER_ENTRY_ERR can be appended without changing the
        // shared list.
        List<SwShiftValidateEnum> all = new ArrayList<>(SwShiftBillValidateService.COMMON_VALIDATE_ENUM);
        all.add(OTHER_ENTRY_ERR);
        assertEquals("70@1,210@2", run(false, all, ok, bad));
        assertEquals(bad.getLong("id"), msgs.get(1).getBillId());
        // With interrupt true only 70@1 is returned, where false returned two messages.
        assertEquals("70@1", run(true, all, ok, bad));
        ignore = "70";
        // Ignoring 70 lets other messages through: 180 on seq 2, and 210 now on seq 1.
        assertEquals("180@2,210@1", run(false, all, ok, bad));
    }

    @Test
    public void dataComplete() {
        // F2's day-9 roster loses its shift and date type, and the other bill's second entry swaps
        // onto that day.
        roster(F2, 9, "shift", null, "datetype", null);
        DynamicObject noType = bill(null, en("fromrostertype", null));
        DynamicObject modify = bill("1", en("swdate", d(2)));
        DynamicObject other = bill("3", en("swdate", d(2), "swapscope", "C"), en("swdate", d(3), "todate", d(9), "toattfilebo", F2,
                "swapscope", "A"), en("swdate", d(4), "todate", d(5), "toattfilebo", F1, "swapscope", "B"));
        DynamicObject empty = bill("1");
        // Each missing value yields its own code 10 on the entry's seq; the bill with no entries
        // reports seq 0.
        assertEquals("10@1,10@1,10@1,10@1,10@1,10@1,10@1,10@1,10@2,10@2,10@3,10@0",
                run(DATA_COMPLETE, noType, modify, other, empty));
    }

    @Test
    public void configLevels() {
        // F1's schedule is replaced by plan 62 for days 1 to 2, whose rule 99 is not stored, and
        // plan 63 for days 3 to 4, whose rule 52 has a limit-scope entry but no base set; day 6
        // has no schedule at all.
        new HRBaseServiceHelper("wtp_attfileschedule").deleteByFilter(new QFilter[]{new QFilter("attfileid", "=", F1)});
        TestData.save("wtp_attfileschedule", "attfileid", F1, "config", "SWSHIFT", "plan", 62L, "startdate", d(1), "enddate", d(2));
        TestData.save("wtp_attfileschedule", "attfileid", F1, "config", "SWSHIFT", "plan", 63L, "startdate", d(3), "enddate", d(4));
        TestData.save("wtp_swshiftplan", "id", 62L, "swshiftrule", 99L);
        TestData.save("wtp_swshiftplan", "id", 63L, "swshiftrule", 52L);
        DynamicObject rule = TestData.row("wtp_swshiftrule", "id", 52L);
        rule.getDynamicObjectCollection("entryentity").addNew().set("limitscope", "{\"swtype\":\"3\"}");
        new HRBaseServiceHelper("wtp_swshiftrule").saveOne(rule);
        DynamicObject b = bill("1", en("swdate", d(1)), en("swdate", d(3)), en("swdate", d(6)));
        // The three situations give 21, 20 and 22 in entry order.
        assertEquals("21@1,20@2,22@3", run(MATCH_BASESET, b));
    }

    @Test
    public void swShiftTypeNotAllowed() {
        // Only self exchange stays allowed, so a type-1 bill fails with 30 and the message lists
        // that one allowed type.
        update("wtp_swshiftbaseset", BS, "modifyroster", false, "otherexchange", false);
        assertEquals("30@1", run(MATCH_SW_SHIFT_TYPE, bill("1", en("swdate", d(2)))));
        assertEquals("张三在" + LocalDate.now().plusDays(2) + "只允许以下换班类型：“自己换班”。", msgs.get(0).getFailMsg());
    }

    @Test
    public void badOrFrozenFiles() {
        TestData.save("wtc_sysparam", "number", "enablefrozen", "value", "true");
        TestData.save("wtp_frozenscope", "attfilebo", F1, "startdate", d(7), "enddate", d(8));
        // Entry 1 starts before the file's day -30 start, entry 2 ends after its day 300 end, and
        // entry 3 falls in the frozen days 7 to 8; FROM_FILE messages come before the TO_FILE one.
        DynamicObject b = bill("2", en("swdate", d(-40), "todate", d(5)), en("swdate", d(5), "todate", d(400)),
                en("swdate", d(7), "todate", d(9)));
        assertEquals("40@1,40@3,50@2", run(false, Arrays.asList(FROM_FILE, TO_FILE), b));
        TestData.save("wtc_sysparam", "number", "billauthcheckstrict", "value", "true");
        // No permission rows are stored in this class, and with billauthcheckstrict on, an entry
        // with no other fault still gets 40.
        assertEquals("40@1", run(FROM_FILE, bill("2", en("swdate", d(5), "todate", d(6)))));
    }

    @Test
    public void repeatedOrInAuditDays() {
        // A detail of bill 999 in status B already holds F1's day 6.
        TestData.save("wts_swshiftbilldetail", "billid", 999L, "attfilebo", F1, "swdate", d(6), "billstatus", "B");
        DynamicObject b1 = bill("2", en("swdate", d(2), "todate", d(2)), en("swdate", d(3), "todate", d(4)));
        DynamicObject b2 = bill("1", en("swdate", d(4)), en("swdate", d(6)));
        // b1's first entry uses day 2 on both sides, b1's second and b2's first share day 4, and
        // b2's second hits the stored day 6; all four entries report 60.
        assertEquals("60@1,60@2,60@1,60@2", run(REPEAT_BILL, b1, b2));
    }

    @Test
    public void submitTooEarlyOrLate() {
        // With the ahead minimum, ahead maximum and repair limits set, today's entry gives 801,
        // the entry ten days ahead 802 and the entry five days back 803.
        update("wtp_swshiftbaseset", BS, "isahead", true, "maxaheadtime", 1, "aheadperiod", "D", "isaheadmax", true,
                "aheadmaxval", 3, "aheadmaxunit", "D", "isrepair", true, "maxrepairtime", 1, "repairperiod", "H");
        assertEquals("801@1,802@2,803@3", run(PRE_AFTER_SUBMIT, bill("1", en("swdate", d(0)), en("swdate", d(10)), en("swdate", d(-5)))));
        // Unit P counts lead in attendance periods; one period spans days -40 to 40, so today's
        // entry lacks a whole period of lead and the message names that period.
        update("wtp_swshiftbaseset", BS, "aheadperiod", "P");
        TestData.save("wtp_attperiod", "name", "本期", "startdate", d(-40), "enddate", d(40));
        assertEquals("801@1", run(PRE_AFTER_SUBMIT, bill("1", en("swdate", d(0)))));
        assertEquals("考勤期间“本期”的单据需至少提前1个考勤期间提交。", msgs.get(0).getFailMsg());
    }

    @Test
    public void rosterTypePlanCompleteAndLock() {
        // With plan rosters disallowed both entries give 90; day 2's completed plan adds 100 on
        // entry 1, and day 3's lock adds 110 on entry 2.
        update("wtp_swshiftbaseset", BS, "allowplan", false);
        roster(F1, 2, "plancomplete", true);
        roster(F1, 3, "islock", true);
        DynamicObject b = bill("1", en("swdate", d(2)), en("swdate", d(3)));
        assertEquals("90@1,90@2,100@1,110@2", run(false, Arrays.asList(ALLOWROSTERTYPE, PLAN_ROSTER_COMPLETE, ROSTER_LOCK), b));
        assertEquals("张三在" + LocalDate.now().plusDays(2) + "不允许对计划排班换班。", msgs.get(0).getFailMsg());
    }

    @Test
    public void otherAdminOrg() {
        // F2 moves to admin org 300 while F1 stays in 200, so a swap between them gives 120.
        update("wtp_attfilebase", F2, "affiliateadminorg", 300L);
        assertEquals("120@1", run(SAME_ADMINORG, bill("3", en("swdate", d(2), "todate", d(3), "toattfilebo", F2, "swapscope", "A"))));
    }

    @Test
    public void shiftNotEffectiveOrNotPermitted() {
        // With shift-group permission on, admin org 200's group holds only SD; SF is not yet
        // effective, which gives the 130s, and shifts outside the group give the 140s, the last
        // for F2's employee lacking SF.
        TestData.save("wtc_sysparam", "number", "shiftgrpauth", "value", "true");
        TestData.save("wtbd_shiftgroup", "adminorg", 200L, "shift", SD);
        roster(F1, 2, "shift", SF);
        roster(F2, 3, "shift", SN);
        DynamicObject modify = bill("1", en("swdate", d(4), "aftershift", SF, "afterdatetype", DW));
        DynamicObject other = bill("3", en("swdate", d(2), "todate", d(3), "toattfilebo", F2, "swapscope", "A"));
        assertEquals("130@1,130@1,140@1,140@1,140@1", run(false, Arrays.asList(SHIFT_EFFECTIVE, SHIFT_USE_RIGHT), modify, other));
        assertEquals("李四没有班次“新班”的使用权限。", msgs.get(4).getFailMsg());
    }

    @Test
    public void dateTypeNotAdjustableOrHoliday() {
        // Date type adjustment is off and days 6 and 9 become holidays; each swap entry touches
        // one of them and gives 160.
        update("wtp_swshiftbaseset", BS, "allowdatetypeadj", false);
        roster(F1, 6, "datetype", DH);
        roster(F1, 9, "datetype", DH);
        DynamicObject modify = bill("1", en("swdate", d(2), "aftershift", SD, "afterdatetype", DR),
                en("swdate", d(3), "aftershift", SD, "afterdatetype", DW));
        DynamicObject swap = bill("2", en("swdate", d(4), "todate", d(6), "swapscope", "B"), en("swdate", d(9), "todate", d(7), "swapscope", "A,B"));
        assertEquals("150@1,150@1,150@2,150@2,160@1,160@2", run(false, Arrays.asList(ALLOW_DATETYPE_ADJ, HOLIDAY_EX), modify, swap));
    }

    @Test
    public void missingReasonOrAttachment() {
        // b1's second entry lacks a reason and gives 170@2, and b1 has no attachment, which is
        // reported at bill level as seq 0; b2 has both.
        update("wtp_swshiftbaseset", BS, "reasonmust", true, "attachmentmust", true);
        DynamicObject b1 = bill("1", en("swdate", d(2), "reason", "病假"), en("swdate", d(3)));
        DynamicObject b2 = bill("1", en("swdate", d(4), "reason", "病假"));
        TestData.save("bos_attachment", "formid", "wts_swshiftbill", "pkid", b2.getLong("id"), "name", "a.png");
        assertEquals("170@2,190@0", run(false, Arrays.asList(REASON_MUST, ATTACH_MUST), b1, b2));
        assertEquals(b1.getLong("id"), msgs.get(1).getBillId());
    }

    @Test
    public void outsideWorkExperience() {
        // E1's job detail now starts on day 5, so day 2 falls outside it; warn turns on warning
        // checks for this run.
        new HRBaseServiceHelper("wtbs_jobdetail").deleteByFilter(new QFilter[]{new QFilter("employee", "=", E1)});
        TestData.save("wtbs_jobdetail", "employee", E1, "startdate", d(5));
        warn = true;
        assertEquals("200@1,220@1", run(false, Arrays.asList(WORK_EXPERIENCE, NOTIN_WORK_EXPERIENCE),
                bill("1", en("swdate", d(2)), en("swdate", d(6)))));
        assertEquals(LocalDate.now().plusDays(2) + "没有任职经历，不可换班。", msgs.get(0).getFailMsg());
    }

    @Test
    public void archiveControl() {
        // Day 2 is archived with no deadline, and day 5 with a deadline that passed yesterday;
        // both entries report 230, and the message names the period start.
        TestData.save("wtp_archctrl", "attfilebo", F1, "startdate", d(2), "enddate", d(2));
        TestData.save("wtp_archctrl", "attfilebo", F1, "startdate", d(5), "enddate", d(5), "deadline", d(-1));
        assertEquals("230@1,230@2", run(ARCH_CTRL, bill("2", en("swdate", d(2), "todate", d(3)), en("swdate", d(4), "todate", d(5)))));
        assertEquals("换班日期所在考勤期间（" + LocalDate.now().plusDays(2) + "起）已封存，不可提交。", msgs.get(0).getFailMsg());
    }
}
