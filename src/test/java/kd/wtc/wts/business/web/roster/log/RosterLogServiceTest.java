/*
 * Exercises RosterLogService on data that TestData resets before each test, then fills with two
 * employees who each own one current attendance file whose id is also its boid. A typical test
 * creates a log header with addRosterLog and feeds results in through modRosterLogInOrigin,
 * modRosterLogAndNotice, addLogDetail or modRosterLogByTask. It then rereads the header from
 * wts_rosterlog and the per-file rows from wts_rosterloginfo. Many assertions join several fields
 * with "|", so one comparison shows every count or status at once. finishedLog builds the shared
 * two-file log that the query and pop-up tests read.
 */
package kd.wtc.wts.business.web.roster.log;

import static kd.wtc.wts.TestData.day;
import static kd.wtc.wts.TestData.reset;
import static kd.wtc.wts.TestData.row;
import static kd.wtc.wts.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wts.business.roster.OnRosterBeforeValidateEventArgs;
import kd.sdk.wtc.wts.business.roster.RosterValidateBeginExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.log.RosterTaskResult;

/** Roster jobs logged through RosterLogService on stored attendance files (f1 of e1, f2 of e2). */
public class RosterLogServiceTest {
    /**
     * One service instance and one wts_rosterlog helper serve every test; the helper rereads
     * headers by id, so assertions see the stored columns.
     */
    private final RosterLogService svc = RosterLogService.getInstance();
    private final HRBaseServiceHelper logs = new HRBaseServiceHelper("wts_rosterlog");
    /**
     * d1 and d5 are the start and end of every generated param; l1 expects them stored as
     * startdate and enddate, and l2 expects an unexecuted file without a roster row to get d1 as
     * its detail start.
     */
    private final Date d1 = day("2025-03-01");
    private final Date d5 = day("2025-03-05");
    private long e1;
    private long e2;
    /**
     * File ids are fixed because detail rows are looked up by attfilebase; file also derives the
     * empnumber "E" + id, so f2 shows as E502 in the single-file pop-up.
     */
    private final long f1 = 501L;
    private final long f2 = 502L;

    @Before
    public void setUp() {
        // Resetting first keeps totals such as logs.count(null) free of rows from earlier tests.
        reset();
        e1 = save("wtc_employee", "number", "P1", "empnumber", "E1", "name", "张三");
        e2 = save("wtc_employee", "number", "P2", "empnumber", "E2", "name", "李四");
        file(f1, e1, "张三");
        file(f2, e2, "李四");
    }

    private void file(long id, long emp, String name) {
        save("wtp_attfilebase", "id", id, "boid", id, "number", "F" + id, "empnumber", "E" + id, "textname", name,
                "employee", emp, "org", 100L, "iscurrentversion", true, "usablestatus", "0", "bsed", day("2025-01-01"));
    }

    /**
     * Uses the short genRosterLogAddParam overload with a null second argument; param() with no
     * ids gives an empty file list, which yields allrosternum 0 in
     * joinedTransactionAndEmptyArchiveList.
     */
    private RosterAddLogParam param(Long... files) {
        return svc.genRosterLogAddParam(Arrays.asList(files), null, d1, d5, RosterOpTypeEnum.BATCH_ROSTER_PERSON);
    }

    private static DynamicObject roster(long file, long emp, String date) {
        return row("wts_roster", "attfilebase", file, "employee", emp, "rosterdate", day(date));
    }

    /**
     * FailMsgVo takes the employee before the file, the reverse of this helper's parameters; the
     * text is what tests later search for in failresult or pop-up messages.
     */
    private static FailMsgVo msg(long file, long emp, String text) {
        FailMsgVo vo = new FailMsgVo(emp, file, "2025-03-03", "0", 0L);
        vo.setFailMsg(text);
        vo.setValidateType("5");
        return vo;
    }

    private static RosterShiftModel model(long file) {
        RosterShiftModel m = new RosterShiftModel();
        m.setRosterPerson(new RosterPersonModel(file));
        return m;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Detail rows of a log by file. */
    private static Map<Long, DynamicObject> details(long logId) {
        // Keyed by file, so a second row for the same file would hide the first; l3 counts the
        // stored rows separately for that reason.
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject dy : new HRBaseServiceHelper("wts_rosterloginfo")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("logbillid", "=", logId)})) {
            map.put(dy.getLong("attfilebase"), dy);
        }
        return map;
    }

    /** Log with f1 succeeded with a warning (rosters on the 2nd) and f2 failed (rosters on the 3rd). */
    private long finishedLog() {
        RosterAddLogParam p = param(f1, f2);
        // The true flag gives a new log taskstatus 0; joinedTransactionAndEmptyArchiveList shows
        // that false gives 1.
        long id = svc.addRosterLog(p, true).getLong("id");
        DynamicObject r1 = roster(f1, e1, "2025-03-02");
        // r1 is the only succeeded row and f2 carries the one failure, while the warning for f1
        // goes into the result's own warn list.
        RosterValidateResult res = new RosterValidateResult(list(r1), list(msg(f2, e2, "bad")));
        res.getWarnList().add(msg(f1, e1, "warn1"));
        // The last list holds every roster row, so f2's detail takes its start from its own roster
        // row and not from d1, as l2 checks.
        svc.modRosterLogInOrigin(id, res, true, list(r1, roster(f2, e2, "2025-03-03")), p);
        return id;
    }

    @Test
    public void l1AddRosterLogStoresTheJob() {
        // The current user becomes both operator and creator of the log, giving the two 7s in the
        // joined assertion below.
        RequestContext.get().setCurrUserId(7L);
        // A third file of e1 makes three files but only two persons, so allrosternum is 3 and
        // allrosterpersonnum is 2.
        file(503L, e1, "张三");
        RosterAddLogParam p = svc.genRosterLogAddParam(100L, Arrays.asList(f1, f2, 503L), "info", d1, d5,
                RosterOpTypeEnum.BATCH_ROSTER_PERSON, "desc");
        FormShowParameter show = new FormShowParameter();
        show.setCheckRightAppId("wts");
        // The stub view supplies only a page id and a show parameter; handleRosterAddLogParam
        // copies the page id into the param map and the show parameter's app id into
        // checkRightAppId.
        svc.handleRosterAddLogParam(p, new IFormView() {
            public String getPageId() {
                return "page1";
            }

            public FormShowParameter getFormShowParameter() {
                return show;
            }
        });
        assertEquals("page1|wts", p.getParamMap().get("pageId") + "|" + p.getCheckRightAppId());
        // The map overload replaces the app id with currbizappid, so the plugin below sees wtp
        // rather than wts.
        svc.handleRosterAddLogParam(p, Collections.singletonMap("currbizappid", "wtp"));
        List<String> seen = new ArrayList<>();
        // The registered plugin records what beforeBeginRoster hands to
        // RosterValidateBeginExtPlugin: the operate type and the checkRightAppId in the param map.
        WTCPluginProxyFactory.register(RosterValidateBeginExtPlugin.class, new RosterValidateBeginExtPlugin() {
            public void beforeValidate(OnRosterBeforeValidateEventArgs args) {
                seen.add(args.getOperateType() + "|" + args.getParamMap().get("checkRightAppId"));
            }
        });
        svc.beforeBeginRoster(p);
        assertEquals(list("batchrosterperson|wtp"), seen);

        DynamicObject log = logs.queryOne(svc.addRosterLog(p, true).getLong("id"));
        assertTrue(log.getString("billno").startsWith("wts_rosterlog-"));
        assertEquals(3, log.getInt("allrosternum"));
        assertEquals(2, log.getInt("allrosterpersonnum"));
        // operateinfo is stored as JSON, which is why "info" keeps its quotes.
        assertEquals("0|1|7|7|100|desc|1|batchrosterperson|\"info\"", log.getString("taskstatus") + "|"
                + log.getString("bizstatus") + "|" + log.getLong("operator") + "|" + log.getLong("creator") + "|"
                + log.getLong("org") + "|" + log.getString("description") + "|" + log.getString("operatetype") + "|"
                + log.getString("operatedetailtype") + "|" + log.getString("operateinfo"));
        assertEquals(d1, log.getDate("startdate"));
        assertEquals(d5, log.getDate("enddate"));
    }

    @Test
    public void l2ModRosterLogWritesDetailsAndCounts() {
        long id = finishedLog();
        DynamicObject log = logs.queryOne(id);
        // runrosternum is 2 because two roster rows were passed; one file succeeds with a warning
        // and one fails, giving 1 in each success and failure count.
        assertEquals("5|2|1|1|1|1", log.getString("bizstatus") + "|" + log.getInt("runrosternum") + "|"
                + log.getInt("succrosternum") + "|" + log.getInt("failrosternum") + "|"
                + log.getInt("succrosterpersonnum") + "|" + log.getInt("failrosterpersonnum"));
        Map<Long, DynamicObject> rows = details(id);
        assertEquals("1|2", rows.get(f1).getString("status") + "|" + rows.get(f2).getString("status"));
        assertTrue(rows.get(f1).getString("failresult").contains("warn1"));
        assertTrue(rows.get(f2).getString("failresult").contains("bad"));
        assertEquals(day("2025-03-03"), rows.get(f2).getDate("startdate"));

        // model form: f2 changed with a warning; f1 not executed (its reason on the model), warned as having no data
        RosterAddLogParam p = param(f1, f2);
        long id2 = svc.addRosterLog(p, true).getLong("id");
        RosterValidateResult res = new RosterValidateResult(list(roster(f2, e2, "2025-03-04")), list());
        // The no-data helper adds a warning for f1 and resolves its employee from the stored file,
        // so the first warning carries e1.
        svc.addNoDataUnExeFileId2Result(res, list(f1));
        assertEquals(Long.valueOf(e1), res.getWarnList().get(0).getEmployeeId());
        res.getWarnList().add(msg(f2, e2, "warn2"));
        RosterShiftModel m1 = model(f1);
        m1.setUnExeFailMsgVo(list(msg(f1, e1, "why")));
        svc.modRosterLogAndNotice(id2, res, true, list(m1, model(f2)), p);
        log = logs.queryOne(id2);
        // f1 counts as unexecuted in both unexerosternum and unexepersonnum, and no file fails.
        assertEquals("5|1|1|0|1", log.getString("bizstatus") + "|" + log.getInt("unexerosternum") + "|"
                + log.getInt("succrosternum") + "|" + log.getInt("failrosternum") + "|" + log.getInt("unexepersonnum"));
        rows = details(id2);
        assertEquals("-1", rows.get(f1).getString("status"));
        // Besides the model's reason, the detail JSON holds an entry with validateType 21, which
        // no message built by msg carries.
        assertTrue(rows.get(f1).getString("failresult").matches(".*why.*\"validateType\":\"21\".*"));
        assertTrue(rows.get(f2).getString("failresult").contains("warn2"));
        assertEquals(d1, rows.get(f1).getDate("startdate"));
    }

    @Test
    public void l3SubTaskRerunReusesRowsAndTaskTotalsTheLog() {
        RosterAddLogParam p = param(f1, f2);
        long id = svc.addRosterLog(p, true).getLong("id");
        List<RosterShiftModel> models = list(model(f1), model(f2));
        // An empty result still writes one detail row per model, each with the service's no-change
        // text in failresult.
        svc.addLogDetail(id, 9L, models, new RosterValidateResult(), new Date(), p);
        assertTrue(details(id).get(f1).getString("failresult").contains("数据未发生变化"));
        // This second call uses the same log and subtask id 9, and its RosterTaskResult supplies
        // the totals later passed to modRosterLogByTask.
        RosterTaskResult result = svc.addLogDetail(id, 9L, models,
                new RosterValidateResult(list(roster(f1, e1, "2025-03-02")), list(msg(f2, e2, "bad"))), new Date(), p);
        Map<Long, DynamicObject> rows = details(id);
        // Two calls leave only two rows in all, so the rerun updated the first call's rows rather
        // than adding new ones.
        assertEquals(2, new HRBaseServiceHelper("wts_rosterloginfo").count(null));
        assertEquals("1|2", rows.get(f1).getString("status") + "|" + rows.get(f2).getString("status"));

        // The task status sets taskstatus, while the counts come from the result of the last
        // addLogDetail call.
        svc.modRosterLogByTask(id, result, WTCTaskStatus.PART_FAILED);
        DynamicObject log = logs.queryOne(id);
        assertEquals("2|5|1|1|1", log.getString("taskstatus") + "|" + log.getString("bizstatus") + "|"
                + log.getInt("succrosternum") + "|" + log.getInt("failrosternum") + "|" + log.getInt("failrosterpersonnum"));
    }

    @Test
    public void l4QueriesReturnTheStoredRows() {
        long id = finishedLog();
        String billNo = logs.queryOne(id).getString("billno");
        BillShowParameter bill = new BillShowParameter();
        bill.setPkId(id);
        bill.setFormId("wts_rosterlog");
        assertEquals(billNo, svc.getBillNumber(bill));
        assertEquals(billNo, svc.queryLogBillOne(id).getString("billno"));

        DynamicObject[] infos = svc.queryLogInfos(new QFilter("logbillid", "=", id));
        assertEquals(2, infos.length);
        // The three-argument overload takes a field list and a row limit; a limit of 1 returns one
        // of the two rows.
        assertEquals(1, svc.queryLogInfos("id,attfilebase", new QFilter("logbillid", "=", id), 1).length);
        assertEquals(id, svc.queryLogInfo(infos[0].getLong("id")).getLong("logbillid"));
        List<Long> files = svc.queryAttFileBoIds(list(infos[0].getLong("id"), infos[1].getLong("id")));
        Collections.sort(files);
        assertEquals(list(f1, f2), files);

        // A status-0 row for f2 sits under another log and one for f1 under this log; only f2
        // comes back, so rows of the given log do not count.
        save("wts_rosterloginfo", "logbillid", 1L, "attfilebase", f2, "status", "0", "createtime", new Date());
        save("wts_rosterloginfo", "logbillid", id, "attfilebase", f1, "status", "0", "createtime", new Date());
        assertEquals(list(f2), svc.queryUnderRosterInfos(list(f1, f2), id));
    }

    @Test
    public void l5ResultPopUpsCarryCountsNameAndFailures() {
        long id = finishedLog();
        String billNo = logs.queryOne(id).getString("billno");
        // The single-file pop-up lists only f2's failure, with the file's empnumber, its textname,
        // the message and the log's bill number as version.
        FormShowParameter one = svc.getRosterOpFailResultPopParams(id, f2);
        List<Map<String, String>> failList = one.getCustomParam("failList");
        assertEquals("wts_rosterresultdetail|批量排班|1", one.getFormId() + "|" + one.getCustomParam("operatename")
                + "|" + failList.size());
        assertEquals("E502|李四|bad|" + billNo, failList.get(0).get("number") + "|" + failList.get(0).get("name")
                + "|" + failList.get(0).get("message") + "|" + failList.get(0).get("version"));

        FormShowParameter all = svc.getRosterOpResultPopParams(id);
        // For finishedLog, two rosters split into one failed and one succeeded, and two files
        // split into one ok, one failed and none half done, with one failure listed.
        assertEquals("wts_rosteropresult|批量排班|2|1|1|2|1|1|0|1", all.getFormId() + "|"
                + all.getCustomParam("operatename") + "|" + all.getCustomParam("allnum") + "|"
                + all.getCustomParam("failnum") + "|" + all.getCustomParam("oknum") + "|"
                + all.getCustomParam("allfilenum") + "|" + all.getCustomParam("okfilenum") + "|"
                + all.getCustomParam("failfilenum") + "|" + all.getCustomParam("halffilenum") + "|"
                + ((List<?>) all.getCustomParam("failList")).size());

        RosterValidateResult res = new RosterValidateResult(list(roster(f1, e1, "2025-03-02")), list(msg(f2, e2, "bad")));
        // This pop-up is built from a validate result alone; its message joins the wtc_employee
        // number P2, the name, the day and the text.
        FormShowParameter batch = svc.getRosterBatchOperateResultPopParams(res, "lockpersonroster");
        failList = batch.getCustomParam("failList");
        assertEquals("wtc_operationresult|锁定排班|2|1|1|P2 李四:2025-03-03bad", batch.getFormId() + "|"
                + batch.getCustomParam("operatename") + "|" + batch.getCustomParam("allnum") + "|"
                + batch.getCustomParam("failnum") + "|" + batch.getCustomParam("oknum") + "|"
                + failList.get(0).get("message"));

        // a message whose employee the lookup does not return sorts last
        res = new RosterValidateResult(list(), list(msg(f2, 0L, "no employee"), msg(f2, e2, "bad")));
        // f1 enters as a no-data file, which feeds the file counts of the overload below.
        svc.addNoDataUnExeFileId2Result(res, list(f1));
        // Passing a set of types switches to the wts_rosteropresult form, whose failure rows use
        // the empnumber E2 and leave number null for the message with employee 0.
        batch = svc.getRosterBatchOperateResultPopParams(res, "unlockpersonroster", Collections.singleton("7"));
        failList = batch.getCustomParam("failList");
        assertEquals("wts_rosteropresult|解锁排班|2|1|1|0|1|2|E2|null", batch.getFormId() + "|"
                + batch.getCustomParam("operatename") + "|" + batch.getCustomParam("allfilenum") + "|"
                + batch.getCustomParam("failfilenum") + "|" + batch.getCustomParam("halffilenum") + "|"
                + batch.getCustomParam("okfilenum") + "|" + batch.getCustomParam("runfilenum") + "|"
                + failList.size() + "|" + failList.get(0).get("number") + "|" + failList.get(1).get("number"));
    }

    @Test
    public void l6ExceededLogsFailAndARunningLogEnds() {
        // Two logs, one per file; only a shares its id with a stored RUNNING wtc_task row.
        long a = svc.addRosterLog(param(f1), true).getLong("id");
        long b = svc.addRosterLog(param(f2), true).getLong("id");
        save("wtc_task", "id", a, "entity", "wts_roster", "status", "RUNNING");
        // Only listed logs change: a gets taskstatus 2 and bizstatus 4 and its task becomes
        // TERMINATED, while b stays at taskstatus 0.
        svc.handleExceedTimeTask(list(a));
        assertEquals("2|4", logs.queryOne(a).getString("taskstatus") + "|" + logs.queryOne(a).getString("bizstatus"));
        assertEquals(WTCTaskStatus.TERMINATED.name(), new HRBaseServiceHelper("wtc_task").queryOne(a).getString("status"));
        assertEquals("0", logs.queryOne(b).getString("taskstatus"));

        // setLogEnding moves b from 0 to 3 but leaves a at the 2 it already had.
        svc.setLogEnding(b);
        svc.setLogEnding(a);
        assertEquals("3|2", logs.queryOne(b).getString("taskstatus") + "|" + logs.queryOne(a).getString("taskstatus"));
    }

    @Test
    public void joinedTransactionAndEmptyArchiveList() {
        // The false flag gives taskstatus 1 and bizstatus 2 at creation.
        DynamicObject log = logs.queryOne(svc.addRosterLog(param(), false).getLong("id"));
        assertEquals("1|2|0", log.getString("taskstatus") + "|" + log.getString("bizstatus") + "|"
                + log.getInt("allrosternum"));

        // no archives given: those of the roster rows are logged; f2 is not executed for the given reason
        RosterAddLogParam p = param();
        p.attFileBaseIds = null;
        // f2's roster row then counts in unexerosternum rather than as a failure.
        p.unExeFailMsgMap = Collections.singletonMap(f2, list(msg(f2, e2, "why")));
        DynamicObject r1 = roster(f1, e1, "2025-03-02");
        log = svc.modRosterLogInOrigin(log.getLong("id"), new RosterValidateResult(list(r1), list()), false,
                list(r1, roster(f2, e2, "2025-03-03")), p);
        assertEquals("5|1|1", log.getString("bizstatus") + "|" + log.getInt("succrosternum") + "|"
                + log.getInt("unexerosternum"));
        Map<Long, DynamicObject> rows = details(log.getLong("id"));
        assertEquals(2, rows.size());
        assertTrue(rows.get(f2).getString("failresult").contains("why"));
    }

    @Test
    public void failedSaveRecyclesTheBillNumber() {
        String first = svc.addRosterLog(param(f1, f2), true).getString("billno");
        RosterAddLogParam bad = param(f1, f2);
        // A null operate type makes addRosterLog throw KDBizException, and the count check shows
        // that no header was stored.
        bad.operateType = null;
        try {
            svc.addRosterLog(bad, true);
            fail();
        } catch (KDBizException expected) {
            assertEquals(1, logs.count(null));
        }
        String next = svc.addRosterLog(param(f1, f2), true).getString("billno");
        // The suffix after the 14-character "wts_rosterlog-" prefix is six zero-padded digits; if
        // the first log got 000001 the next gets 000002, so the failed save leaves no gap.
        assertEquals(String.format("wts_rosterlog-%06d", Integer.parseInt(first.substring(14)) + 1), next);
    }
}
