/*
 * Drives each public job of RosterValidateService as the host calls it: validRosterDy runs every
 * check, while validateRosters, validateInTypes and validRosterForAdjust each run their own
 * subset. It also covers validateOrgRoster, validateRosterDysForImport, validateRosterForExt and
 * the swap-bill path. validateInTypes and validRosterForAdjust are called between
 * RosterContext.init and exit, with exit in a finally block so the context is left even if the
 * call throws.
 */
package kd.wtc.wts.business.web.roster;

import static kd.wtc.wts.common.enums.roster.RosterOpTypeEnum.BATCH_ROSTER_PERSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wts.business.roster.OnRosterForbidEventArgs;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wts.TestData;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterOrgValidateResult;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

/** The jobs of RosterValidateService, as the host calls them. */
public class RosterValidateServiceTest extends RosterFixture {

    /** Forbids the day for the plan roster of every file asked about. */
    private static void registerForbid(String date) {
        // The plugin answers for every file in getAttFileBoIds, so the forbid map gains one key
        // per file asked about.
        WTCPluginProxyFactory.register(RosterValidatorExtPlugin.class, new RosterValidatorExtPlugin() {
            @Override
            public void onForbidRoster(OnRosterForbidEventArgs args) {
                for (Long file : args.getAttFileBoIds()) {
                    args.getForbidRetMap().put(file, Collections.singletonMap(date, Collections.singletonMap("plan", "禁排")));
                }
            }
        });
    }

    /**
     * Turns frozen-range control on, freezes fileA on 1 March, and adds an archive-control row for
     * 9 March that has no deadline.
     */
    private void freezeAndSeal() {
        on("enablefrozen");
        TestData.save("wtp_frozenscope", "attfilebo", fileA, "startdate", d(1), "enddate", d(1));
        TestData.save("wtp_archctrl", "attfilebo", fileA, "startdate", d(9), "enddate", d(9));
    }

    @Test
    public void r1ValidRosterDyRunsTheFullChain() {
        // An empty batch yields an empty success list.
        assertTrue(valid(param(BATCH_ROSTER_PERSON, fileA)).getSuccessList().isEmpty());
        long fileB = file("2024-01-01", "2024-03-10", "0", 100L);
        freezeAndSeal();
        store(fileA, 2, day, "islock", true);
        store(fileA, 3, day, "plancomplete", true);
        store(fileA, 6, night);
        registerForbid("2024-03-10");
        // fileB ends on 10 March, so its day 11 warns type 4 and is kept out of success. fileA
        // fails on day 1 (frozen, 1), day 2 (locked, 9), day 3 (plan complete, 10), day 4
        // (unpermitted shift, 12), day 7 (early after the stored night of day 6, 19), day 9
        // (archive control, 16) and day 10 (plugin forbid, 17). Only fileA's day 11 passes.
        RosterValidateResult r = valid(param(BATCH_ROSTER_PERSON, fileA, fileB), roster(fileA, 1, day), roster(fileA, 2, day),
                roster(fileA, 3, day), roster(fileA, 4, noPerm), roster(fileA, 7, early), roster(fileA, 9, day),
                roster(fileA, 10, day), roster(fileA, 11, day), roster(fileB, 11, day));
        assertEquals("01=1,02=9,03=10,04=12,07=19,09=16,10=17", types(r.getFailList()));
        assertEquals("禁排", msg(r.getFailList(), "17"));
        assertEquals("11=4", types(r.getWarnList()));
        assertEquals(fileB, (long) r.getWarnList().get(0).getAttFileBaseBoId());
        assertEquals("11", days(r.getSuccessList()));
        assertEquals(fileA, r.getSuccessList().get(0).getLong("attfilebase"));
        assertEquals(5L, r.getLogBillId());
    }

    /**
     * Builds new roster objects on each call, so the two runs in r2 share no rows.
     */
    private List<DynamicObject> r2Batch() {
        return new ArrayList<>(Arrays.asList(roster(fileA, 2, day), roster(fileA, 3, day), roster(fileA, 5, noPerm),
                roster(fileA, 11, day), roster(fileA, 13, day)));
    }

    @Test
    public void r2ValidateRostersAndValidateInTypesRunOnlyTheirChecks() {
        store(fileA, 2, day, "islock", true);
        store(fileA, 3, day, "plancomplete", true);
        store(fileA, 5, day);
        store(fileA, 11, day);
        RosterAddLogParam p = param(BATCH_ROSTER_PERSON, fileA);
        // validateRosters fails plan-complete day 3 with 10 and day 13, past the 1–12 March range,
        // with 7. Locked day 2 and day 5, whose shift is granted to no org, pass.
        RosterValidateResult r = SERVICE.validateRosters(r2Batch(), p);
        assertEquals("03=10,13=7", types(r.getFailList()));
        assertEquals("02,05,11", days(r.getSuccessList()));
        RosterContext.init(p);
        try {
            // Asking only for LOCK_STATUS_VALID flips the result: locked day 2 fails 9 and
            // plan-complete day 3 passes. Day 13 still fails 7, so that check runs either way.
            r = SERVICE.validateInTypes(r2Batch(), p, Collections.singleton(RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType()));
        } finally {
            RosterContext.exit();
        }
        assertEquals("02=9,13=7", types(r.getFailList()));
        assertEquals("03,05,11", days(r.getSuccessList()));
    }

    @Test
    public void r3ValidRosterForAdjustRunsTheAdjustmentChain() {
        freezeAndSeal();
        store(fileA, 5, day, "islock", true);
        RosterAddLogParam p = param(BATCH_ROSTER_PERSON, fileA);
        RosterValidateResult r;
        RosterContext.init(p);
        try {
            // The adjustment chain fails frozen day 1, day 4 without a date type, and
            // archive-controlled day 9. It passes day 5, which is both locked and on an
            // unpermitted shift, and day 11.
            r = SERVICE.validRosterForAdjust(new ArrayList<>(Arrays.asList(roster(fileA, 1, day), roster(fileA, 4, day, "datetype", null),
                    roster(fileA, 5, noPerm), roster(fileA, 9, day), roster(fileA, 11, day))), p);
        } finally {
            RosterContext.exit();
        }
        assertEquals("01=1,04=7,09=16", types(r.getFailList()));
        assertEquals("05,11", days(r.getSuccessList()));
    }

    static RosterInfoModel info(int dayOfMarch, long shift, boolean lock) {
        RosterInfoModel m = new RosterInfoModel();
        m.setRosterDate(d(dayOfMarch));
        m.setShiftId(shift);
        m.setLock(lock);
        // Entries need saving by default; r4 clears the flag on one entry to show it is left out.
        m.setNeedSave(true);
        return m;
    }

    static RosterOrgValidateResult validateOrg(RosterInfoModel... models) {
        RosterAdminOrgModel org = new RosterAdminOrgModel();
        org.setId("200");
        org.getAdminOrgRosterList().addAll(Arrays.asList(models));
        // Validates admin org 200 over 2 to 9 March.
        return SERVICE.validateOrgRoster(Collections.singletonList(org), Collections.singletonList(200L), d(2), d(9));
    }

    @Test
    public void r4ValidateOrgRosterReportsLockedInvalidAndOverlappingDays() {
        TestData.save("haos_adminorghrf7", "id", 200L, "number", "O200", "name", "一部");
        long later = shift("LATER", 9, 18, "2024-03-09", 200L);
        TestData.save("wts_orgroster", "adminorg", 200L, "rosterdate", d(2), "shift", day, "islock", true);
        RosterInfoModel unsaved = info(7, day, false);
        unsaved.setNeedSave(false);
        // Locked day 2 fails, and so does day 3, because LATER is not yet in effect. The night on
        // day 5 and the early on day 6 fail against each other, with one message each way. Day 7,
        // which does not need saving, is left out of allDataList, which therefore holds the other
        // five; only day 8 succeeds.
        RosterOrgValidateResult r = validateOrg(info(2, day, true), info(3, later, false), info(5, night, false),
                info(6, early, false), unsaved, info(8, day, false));
        assertEquals("08", days(r.getSuccessList()));
        assertEquals(5, r.getAllDataList().size());
        assertEquals(Arrays.asList("一部：2024-03-02的排班已锁定，不可排班。", "一部：2024-03-03的班次“LATER”未生效，不可排班。",
                "一部：2024-03-05的班次时间与2024-03-06的班次时间存在重叠，不可排班。",
                "一部：2024-03-06的班次时间与2024-03-05的班次时间存在重叠，不可排班。"), r.getFailMsgMap().get(200L));
    }

    @Test
    public void r5ValidateRosterDysForImportFillsRunsTheChainAndReturnsFailsAndWarns() {
        long fileB = file("2024-01-01", "2024-03-10", "0", 100L);
        freezeAndSeal();
        long stored = store(fileA, 2, day);
        TestData.save("wtbd_datetype", "id", 33L, "number", "HD", "name", "节日", "dateproperty", 3L);
        DynamicObject holiday = new HRBaseServiceHelper("wtbd_datetype").loadSingle(33L);
        // Import rows: day 2 has shift 0 and a stored roster, day 3 has shift 0 and none, day 4
        // has no date type or property, and day 5 has the holiday date type object.
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(roster(fileA, 1, day), roster(fileA, 2, 0L), roster(fileA, 3, 0L),
                roster(fileA, 4, day, "datetype", null, "dateproperty", null), roster(fileA, 5, day, "datetype", holiday),
                roster(fileB, 11, day)));
        List<FailMsgVo> fails = SERVICE.validateRosterDysForImport(param(RosterOpTypeEnum.TABLE_IMPORT_PERSON), rows);
        // Days 3 and 5 are removed from the list, while days 1 and 11 are reported but stay in it.
        assertEquals("01=1,03=20,05=8,11=4", types(fails));
        assertEquals("01,02,04,11", days(rows));
        // Day 2's empty shift is filled from the stored roster, together with its id and its file
        // in attfilebasef7, and ischange is set.
        DynamicObject filled = rows.get(1);
        assertEquals(day, filled.getLong("shift"));
        assertEquals(stored, filled.getLong("id"));
        assertEquals(fileA, filled.getLong("attfilebasef7"));
        assertTrue(filled.getBoolean("ischange"));
        // rows.get(2) is now day 4, whose empty date type and property are filled from the
        // schedule with 11 and 1.
        assertEquals(11L, rows.get(2).getLong("datetype"));
        assertEquals(1L, rows.get(2).getLong("dateproperty"));
    }

    @Test
    public void r6ValidateRosterForExtReturnsThePluginForbidMap() {
        long fileB = file("2024-01-01", "2024-12-31", "0", 100L);
        // With no plugin registered, the forbid map is empty.
        assertTrue(SERVICE.validateRosterForExt(Arrays.asList(fileA, fileB), d(1), d(2)).isEmpty());
        registerForbid("2024-03-02");
        Map<Long, Map<String, Map<String, String>>> forbid = SERVICE.validateRosterForExt(Arrays.asList(fileA, fileB), d(1), d(2));
        // The keys are the files asked about; the values are keyed by date, then by roster kind,
        // and hold the message.
        assertEquals(new HashSet<>(Arrays.asList(fileA, fileB)), forbid.keySet());
        assertEquals("禁排", forbid.get(fileB).get("2024-03-02").get("plan"));
    }

    @Test
    public void r7ValidRosterDyWithSwapBillRunsTheSwapChecks() {
        store(fileA, 2, day, "islock", true);
        long stored = store(fileA, 3, day);
        store(fileA, 4, day, "plancomplete", true);
        RosterValidateResult r = valid(param(RosterOpTypeEnum.SW_SHIFT_BILL, fileA), roster(fileA, 2, early),
                roster(fileA, 3, early), roster(fileA, 4, early), roster(fileA, 6, early));
        // With allowswinlock off, locked day 2 fails 9, plan-complete day 4 fails 10 and day 6
        // fails 7. The success row for day 3 carries the stored roster's id.
        assertEquals("02=9,04=10,06=7", types(r.getFailList()));
        assertEquals("03", days(r.getSuccessList()));
        assertEquals(stored, r.getSuccessList().get(0).getLong("id"));
    }
}
