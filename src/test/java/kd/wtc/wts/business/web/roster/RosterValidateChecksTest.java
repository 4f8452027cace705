/*
 * Each test stores the rows that one check reads, runs a small batch through validRosterDy (or
 * through the org check), and asserts which days land in the fail, warn or success lists, with
 * which type code and message. Checks that can be turned off are then run again, either with the
 * type added to getIgnoreValidaTypes or with a system parameter on, to show the day passing. The
 * plugin tests register a RosterValidatorExtPlugin in the registry that setUp empties.
 */
package kd.wtc.wts.business.web.roster;

import static kd.wtc.wts.business.web.roster.RosterValidateServiceTest.info;
import static kd.wtc.wts.business.web.roster.RosterValidateServiceTest.validateOrg;
import static kd.wtc.wts.common.enums.roster.RosterOpTypeEnum.BATCH_ROSTER_PERSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.sdk.wtc.wts.business.roster.OnRosterForbidEventArgs;
import kd.sdk.wtc.wts.business.roster.OnRosterValidatorEventArgs;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wts.TestData;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterOrgValidateResult;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

/** The failing branches of the checks behind the jobs that the job tests do not reach, one test per check. */
public class RosterValidateChecksTest extends RosterFixture {

    @Test
    public void concurrentFailsFilesUnderAnotherRunningRosterLog() {
        long fileB = file("2024-01-01", "2024-12-31", "0", 100L);
        // A running log row (status "0") under bill 9 holds fileA, so fileA's days fail with type
        // 2. fileB's row carries bill 5, the same id that valid passes, so fileB's day succeeds.
        TestData.save("wts_rosterloginfo", "attfilebase", fileA, "status", "0", "createtime", new Date(), "logbillid", 9L);
        TestData.save("wts_rosterloginfo", "attfilebase", fileB, "status", "0", "createtime", new Date(), "logbillid", 5L);
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA, fileB), roster(fileA, 2, day), roster(fileA, 3, day),
                roster(fileB, 4, day));
        assertEquals("02=2,03=2", types(r.getFailList()));
        assertEquals("04", days(r.getSuccessList()));
    }

    @Test
    public void fileChecksWarnDiscardedNotYetStartedAndUnpermittedFiles() {
        // The test expects these warnings: the discarded file (usable status -1) warns type 5, the
        // file starting on 5 March warns type 6 for day 3, and the org-101 file warns type 3. The
        // type-3 warning comes with controlFileVersionRight on, while user 1 may view files only
        // in org 100.
        long discarded = file("2024-01-01", "2024-12-31", "-1", 100L);
        long later = file("2024-03-05", "2024-12-31", "0", 100L);
        long hidden = file("2024-01-01", "2024-12-31", "0", 101L);
        TestData.save("perm_userperm", "user", 1L, "app", "wts", "entity", "wtp_attfilebase", "permitem", "view", "org", 100L);
        RosterAddLogParam p = param(BATCH_ROSTER_PERSON, fileA, discarded, later, hidden);
        p.setControlFileVersionRight(true);
        RosterValidateResult r = valid(p, roster(discarded, 2, day), roster(later, 3, day), roster(hidden, 4, day), roster(fileA, 5, day));
        assertEquals("02=5,03=6,04=3", types(r.getWarnList()));
        assertEquals("档案已废弃，不可批量排班。", msg(r.getWarnList(), "5"));
        assertEquals("05", days(r.getSuccessList()));
        // Ignoring type 3 lets the hidden file's day through on its own.
        p.getIgnoreValidaTypes().add("3");
        assertEquals("04", days(valid(p, roster(hidden, 4, day)).getSuccessList()));
    }

    @Test
    public void dateTypeCheckFailsDaysWithoutOneButDropsShiftlessOrgBatchDays() {
        // In a person batch, day 2 without a date type and day 3 without a date property and with
        // shift 0 both fail type 7. In an admin-org batch only day 2 fails, and shiftless day 3
        // appears in neither the fail list nor the success list.
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 2, day, "datetype", null),
                roster(fileA, 3, 0L, "dateproperty", null), roster(fileA, 4, day));
        assertEquals("02=7,03=7", types(r.getFailList()));
        r = valid(param(RosterOpTypeEnum.BATCH_ROSTER_ADMINORG, fileA), roster(fileA, 2, day, "datetype", null),
                roster(fileA, 3, 0L, "dateproperty", null), roster(fileA, 4, day));
        assertEquals("02=7", types(r.getFailList()));
        assertEquals("04", days(r.getSuccessList()));
    }

    @Test
    public void lockBlocksActualRostersAndOtherOperationsButNotABatchLock() {
        // Stored rows: a locked plan roster on day 2 and a locked actual roster (rostertype 1) on
        // day 3.
        store(fileA, 2, day, "islock", true);
        store(fileA, 3, day, "islock", true, "rostertype", "1");
        // In a person batch the locked plan day succeeds while the locked actual day fails with
        // type 9; a list import fails the locked plan day as well.
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 2, day, "islock", true),
                roster(fileA, 3, day, "rostertype", "1"));
        assertEquals("03=9", types(r.getFailList()));
        assertEquals("实际排班已锁定，不可批量排班。", r.getFailList().get(0).getFailMsg());
        assertEquals("02", days(r.getSuccessList()));
        r = valid(param(RosterOpTypeEnum.LIST_IMPORT_PERSON, fileA), roster(fileA, 2, day, "islock", true));
        assertEquals("02=9", types(r.getFailList()));
    }

    @Test
    public void shiftPermFailsPersonsWhoseAdminOrgLacksTheShift() {
        // With shiftgrpauth on, a shift granted only to admin org 300 fails type 13, and a shift
        // granted to no org fails type 12. Once 12 is ignored, that second shift fails with 13
        // instead.
        on("shiftgrpauth");
        long other = shift("OTHER", 9, 18, "2020-01-01", 300L);
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 2, other), roster(fileA, 3, noPerm),
                roster(fileA, 4, day));
        assertEquals("02=13,03=12", types(r.getFailList()));
        assertTrue(msg(r.getFailList(), "13").startsWith("OTHER OTHER: 被排班人未有该班次使用权限"));
        assertEquals("NOPERM NOPERM: 您未有该班次使用权限，不可批量排班。", msg(r.getFailList(), "12"));
        RosterAddLogParam p = param(BATCH_ROSTER_PERSON, fileA);
        p.getIgnoreValidaTypes().add("12");
        assertEquals("03=13", types(valid(p, roster(fileA, 3, noPerm)).getFailList()));
    }

    @Test
    public void shiftBeforeItsFirstEffectiveDateFails() {
        // LATER first takes effect on 9 March, so day 8 fails type 14, with both dates in the
        // message, and day 9 passes.
        long later = shift("LATER", 9, 18, "2024-03-09", 200L);
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 8, later), roster(fileA, 9, later));
        assertEquals("08=14", types(r.getFailList()));
        assertEquals("2024-03-08早于班次最早生效日期2024-03-09，不可排班。", r.getFailList().get(0).getFailMsg());
        assertEquals("09", days(r.getSuccessList()));
    }

    @Test
    public void swapBillInAuditBlocksItsDayUnlessAllowed() {
        // A swap bill with status B on day 5 blocks that day with type 15, while status C on day 6
        // does not; turning allowrosterinsws on lets day 5 pass.
        TestData.save("wts_swshiftbilldetail", "attfilebo", fileA, "swdate", d(5), "billstatus", "B");
        TestData.save("wts_swshiftbilldetail", "attfilebo", fileA, "swdate", d(6), "billstatus", "C");
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 5, day), roster(fileA, 6, day));
        assertEquals("05=15", types(r.getFailList()));
        assertEquals("06", days(r.getSuccessList()));
        on("allowrosterinsws");
        assertEquals("05", days(valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 5, day)).getSuccessList()));
    }

    @Test
    public void archiveControlFailsDaysPastTheDeadlineUnlessIgnored() {
        // An archive control over 5–6 March with a deadline of 1 April fails day 5 with type 16
        // and names the deadline in the message. Day 7 lies outside the range.
        TestData.save("wtp_archctrl", "attfilebo", fileA, "startdate", d(5), "enddate", d(6), "deadline", TestData.day("2024-04-01"));
        RosterAddLogParam p = param(BATCH_ROSTER_PERSON, fileA);
        RosterValidateResult r = valid(p, roster(fileA, 5, day), roster(fileA, 7, day));
        assertEquals("05=16", types(r.getFailList()));
        assertEquals("已晚于截止时间2024-04-01 00:00:00，无法调整。", r.getFailList().get(0).getFailMsg());
        assertEquals("07", days(r.getSuccessList()));
        p.getIgnoreValidaTypes().add("16");
        assertEquals("05", days(valid(p, roster(fileA, 5, day)).getSuccessList()));
    }

    @Test
    public void forbidPluginMessageFollowsTheRosterType() {
        Map<String, String> messages = new HashMap<>();
        messages.put("plan", "计划禁排");
        messages.put("actual", "实际禁排");
        // The plugin forbids 5 March for fileA with one message per roster kind. The plan and
        // actual rosters of day 5 each fail type 17, with the message that rostertype 0 or 1
        // selects.
        WTCPluginProxyFactory.register(RosterValidatorExtPlugin.class, new RosterValidatorExtPlugin() {
            @Override
            public void onForbidRoster(OnRosterForbidEventArgs args) {
                args.getForbidRetMap().put(fileA, Collections.singletonMap("2024-03-05", messages));
            }
        });
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 5, day),
                roster(fileA, 5, day, "rostertype", "1"), roster(fileA, 6, day));
        assertEquals("05=17,05=17", types(r.getFailList()));
        for (FailMsgVo fail : r.getFailList()) {
            assertEquals("0".equals(fail.getRosterType()) ? "计划禁排" : "实际禁排", fail.getFailMsg());
        }
        assertEquals("06", days(r.getSuccessList()));
    }

    @Test
    public void validatorPluginRejectsTheDaysItNamesSeeingShiftVersions() {
        Map<String, Long> seen = new HashMap<>();
        // The plugin records, for each date of fileA, the shift id it is shown, and rejects 4
        // March. That day fails type 18 with the plugin's text as its message, and the id recorded
        // for 5 March is the night shift's.
        WTCPluginProxyFactory.register(RosterValidatorExtPlugin.class, new RosterValidatorExtPlugin() {
            @Override
            public void onValidate(OnRosterValidatorEventArgs args) {
                seen.putAll(args.getFileAndRosterDateWithShiftVid().get(fileA));
                args.getResult().put(fileA, Collections.singletonMap("2024-03-04", "超时"));
            }
        });
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 4, day), roster(fileA, 5, night));
        assertEquals("04=18", types(r.getFailList()));
        assertEquals("超时", r.getFailList().get(0).getFailMsg());
        assertEquals("05", days(r.getSuccessList()));
        assertEquals(night, (long) seen.get("2024-03-05"));
    }

    @Test
    public void overlapWalksInwardFromStoredNeighboursAndChecksTheBatchItself() {
        // Stored rosters: night on days 4 and 5, early on day 9.
        store(fileA, 4, night);
        store(fileA, 5, night);
        store(fileA, 9, early);
        // Day 8's night runs into the stored early on day 9 (the asserted message), and day 11's
        // night runs into the batch's own early on day 12. Days 5 and 6, both early, fail next to
        // the stored nights of days 4 and 5; day 2 passes.
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA), roster(fileA, 2, day), roster(fileA, 5, early),
                roster(fileA, 6, early), roster(fileA, 8, night), roster(fileA, 11, night), roster(fileA, 12, early));
        assertEquals("05=19,06=19,08=19,11=19", types(r.getFailList()));
        assertTrue(r.getFailList().stream().anyMatch(f -> f.getFailMsg()
                .equals("班次“NIGHT”在2024-03-08的班次时间与2024-03-09的班次时间存在重叠，不可排班。")));
        assertEquals("02", days(r.getSuccessList()));
    }

    @Test
    public void orgRosterEdgesOverlappingStoredNeighboursAreDropped() {
        // Admin org 200 needs a name row, because every message starts with its name.
        TestData.save("haos_adminorghrf7", "id", 200L, "number", "O200", "name", "一部");
        TestData.save("wts_orgroster", "adminorg", 200L, "rosterdate", d(2), "shift", day, "islock", true);
        TestData.save("wts_orgroster", "adminorg", 200L, "rosterdate", d(4), "shift", night);
        TestData.save("wts_orgroster", "adminorg", 200L, "rosterdate", d(10), "shift", early);
        // The early shift on day 5 overlaps the stored night on day 4, and the night on day 9
        // overlaps the stored early on day 10. Both days are dropped from success with one message
        // each, while day 2 succeeds despite the stored locked row.
        RosterOrgValidateResult r = validateOrg(info(2, day, false), info(5, early, false), info(6, early, false), info(9, night, false));
        assertEquals("02,06", days(r.getSuccessList()));
        assertEquals(Arrays.asList("一部：2024-03-05的班次时间与2024-03-04的班次时间存在重叠，不可排班。",
                "一部：2024-03-09的班次时间与2024-03-10的班次时间存在重叠，不可排班。"), r.getFailMsgMap().get(200L));
    }

    @Test
    public void swapBillChecksAllowLockedDaysByParamAndSkipPersonRightsForTheKeptShift() {
        // This is a swap bill with allowswinlock and shiftgrpauth both on.
        on("allowswinlock");
        on("shiftgrpauth");
        long other = shift("OTHER", 9, 18, "2020-01-01", 300L);
        store(fileA, 2, day, "islock", true);
        store(fileA, 3, other);
        store(fileA, 4, day);
        store(fileA, 5, day);
        // Locked day 2 passes. Day 3 keeps the stored shift OTHER, so type 13 is not raised, while
        // day 4 changes to OTHER and fails 13. Day 5, with date type 33 and property 3, fails type
        // 8.
        RosterValidateResult r = valid(param(RosterOpTypeEnum.SW_SHIFT_BILL, fileA), roster(fileA, 2, early), roster(fileA, 3, other),
                roster(fileA, 4, other), roster(fileA, 5, day, "datetype", 33L, "dateproperty", 3L));
        assertEquals("04=13,05=8", types(r.getFailList()));
        assertEquals("02,03", days(r.getSuccessList()));
    }
}
