/*
 * Tests the query methods of SwShiftBillDataService on fixed rows: file 11 with versions 111 (to
 * day 3) and 112 (from day 4), file 12 in org 300, file 13 with usablestatus 1, and three bills
 * with details, a schedule, an attachment and a frozen scope. Most checks compare comma-joined
 * fields or sorted map keys, so the expected strings also pin the row order where the service
 * gives one. The only permission row stored is user 1's view right on org 100, and the
 * permission-filtered queries depend on it.
 */
package kd.wtc.wts.business.web.swshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.bill.BillPermQueryParam;
import kd.wtc.wtbs.common.bill.BillQueryParam;
import kd.wtc.wts.TestData;

public class SwShiftBillDataServiceTest {
    private final SwShiftBillDataService service = SwShiftBillDataService.getInstance();
    private long b1;
    private long b2;

    private static Date d(int n) {
        return TestData.day(LocalDate.now().plusDays(n).toString());
    }

    /**
     * Header references derive from the file id: employee is file - 10 and version is file * 10 +
     * 1, so file 11 gives employee 1 and version 111; each swDay adds one entry.
     */
    private static long bill(String no, String status, long file, long org, String applyType, int created, int... swDays) {
        DynamicObject b = TestData.row("wts_swshiftbill", "billno", no, "billstatus", status, "attfile", file, "org", org,
                "employee", file - 10, "attfilebasef7", file * 10 + 1, "applytyperadio", applyType, "createtime", d(created));
        for (int swDay : swDays) {
            b.getDynamicObjectCollection("entryentity").addNew().set("swdate", d(swDay));
        }
        new HRBaseServiceHelper("wts_swshiftbill").saveOne(b);
        return b.getLong("id");
    }

    @Before
    public void setUp() {
        TestData.reset();
        TestData.save("perm_userperm", "user", 1L, "app", "wtp", "entity", "wtp_attfilebase", "permitem", "view", "org", 100L);
        TestData.save("wtp_attfilebase", "id", 11L, "boid", 11L, "iscurrentversion", true, "employee", 1L, "org", 100L, "usablestatus", "0");
        TestData.save("wtp_attfilebase", "id", 111L, "boid", 11L, "employee", 1L, "org", 100L, "bsed", d(-30), "bsled", d(3));
        TestData.save("wtp_attfilebase", "id", 112L, "boid", 11L, "employee", 1L, "org", 100L, "bsed", d(4));
        TestData.save("wtp_attfilebase", "id", 12L, "boid", 12L, "iscurrentversion", true, "employee", 2L, "org", 300L, "usablestatus", "-1");
        TestData.save("wtp_attfilebase", "id", 13L, "boid", 13L, "iscurrentversion", true, "employee", 1L, "org", 100L, "usablestatus", "1");
        TestData.save("wtbd_shift", "id", 21L, "name", "白班");
        TestData.save("wtbd_shift", "id", 22L, "name", "夜班");
        // B1 has status B and day 2, B2 has status C, file 12, apply type 0 and day 8, and B3 has
        // status A and day 3; they were created two days ago, one day ago and today.
        b1 = bill("B1", "B", 11L, 100L, "1", -2, 2);
        b2 = bill("B2", "C", 12L, 300L, "0", -1, 8);
        bill("B3", "A", 11L, 100L, "1", 0, 3);
        TestData.save("wts_swshiftbilldetail", "billid", b1, "attfilebo", 11L, "swdate", d(2), "billstatus", "B");
        TestData.save("wts_swshiftbilldetail", "billid", b2, "attfilebo", 12L, "swdate", d(8), "billstatus", "C");
        TestData.save("wtp_attfileschedule", "attfileid", 11L, "config", "SWSHIFT", "plan", 61L, "startdate", d(-30));
        TestData.save("bos_attachment", "formid", "wts_swshiftbill", "pkid", b1, "name", "a.png");
        TestData.save("wtp_frozenscope", "attfilebo", 11L, "startdate", d(6), "enddate", d(7));
    }

    private static String ids(Collection<DynamicObject> dys, String field) {
        return dys.stream().map(dy -> dy.getString(field)).collect(Collectors.joining(","));
    }

    /**
     * TreeSet sorts the keys, so the expected text does not depend on map order.
     */
    private static String keys(Map<Long, ?> map) {
        return new TreeSet<>(map.keySet()).toString();
    }

    @Test
    public void queriesReturnTheRowsTheyName() {
        // Versions of file 11 come back newest first.
        assertEquals("112,111", ids(service.getAttFileVersionsMap(Arrays.asList(11L, 12L), false, null, null, null).get(11L), "id"));
        // With the permission check on, only file 11 in the permitted org 100 remains.
        assertEquals("[11]", keys(service.getAttFileVersionsMap(Arrays.asList(11L, 12L), true, "wtp", "wtp_attfilebase", "org")));
        // File 13 is left out while file 12, stored with usablestatus -1, is returned.
        assertEquals("[11, 12]", keys(service.getAttFileDys(Arrays.asList(11L, 12L, 13L))));
        // Employee 1 owns files 11 and 13, but only 11 comes back.
        assertEquals("[11]", keys(service.getAttFileDysByEmployeeIds(Collections.singleton(1L))));
        // Frozen scopes are ignored until the enablefrozen parameter is true; after that each file
        // maps a scope start to its end.
        assertTrue(service.queryAttFileFrozenData(Arrays.asList(11L)).isEmpty());
        TestData.save("wtc_sysparam", "number", "enablefrozen", "value", "true");
        assertEquals(d(7), service.queryAttFileFrozenData(Arrays.asList(11L)).get(11L).get(d(6)));
        // B2's detail also lies within days 0 to 9, yet only B1's detail, in status B, is
        // returned.
        assertEquals(String.valueOf(b1), ids(service.queryInAuditWayInfo(Arrays.asList(11L, 12L), d(0), d(9)), "billid"));
        assertEquals("B,C", ids(service.queryDetailDys(Arrays.asList(b1, b2)), "billstatus"));
        assertEquals("[21, 22]", keys(service.queryShiftDyMap(Arrays.asList(21L, 22L))));
        assertEquals("a.png", service.queryAttachment("wts_swshiftbill", Arrays.asList(b1, b2)).get(b1).get(0).get("name"));
        assertEquals("[11]", keys(service.querySwsPlanOfFileByFileBoId(Arrays.asList(11L))));
        // B2's only day, 8, lies outside days 0 to 5; B3 precedes B1 because it was created later.
        Map<Long, List<DynamicObject>> byFile = service.querySwsBill(Arrays.asList(11L, 12L), d(0), d(5), null);
        assertEquals("[11]", keys(byFile));
        assertEquals("B3,B1", ids(byFile.get(11L), "billno"));
        assertEquals("B2", ids(service.querySwsBill(null, null, null, new QFilter("billstatus", "=", "C")).get(12L), "billno"));
        assertEquals("B1", service.queryDyMap(Arrays.asList(b1), "wts_swshiftbill").get(b1).getString("billno"));
        // An empty param returns B2 before B1 and leaves out B3, which only an explicit status set
        // brings back.
        assertEquals("B2,B1", query(p -> { }));
    }

    private String query(Consumer<BillQueryParam> setter) {
        BillQueryParam param = new BillQueryParam();
        setter.accept(param);
        return ids(service.querySwsBill(param), "billno");
    }

    private static <T> HashSet<T> set(T value) {
        return new HashSet<>(Collections.singleton(value));
    }

    @Test
    public void querySwsBillHonoursEachCriterion() {
        assertEquals("B1", query(p -> p.setOrgIdSet(set(100L))));
        // B3 also points at version 111 but is still left out, as in the default query.
        assertEquals("B1", query(p -> p.setAttFileVId(set(111L))));
        assertEquals("B2", query(p -> p.setAttFileBoIdSet(set(12L))));
        assertEquals("B2", query(p -> p.setEmployeeSet(set(2L))));
        assertEquals("B2", query(p -> p.setBillNoSet(set("B2"))));
        assertEquals("B3", query(p -> p.setBillStatusSet(set("A"))));
        assertEquals("B2", query(p -> p.setApplyTypeVal(Arrays.asList("0"))));
        assertEquals("B1", query(p -> p.setqFilter(new QFilter("billno", "=", "B1"))));
        // Ordering by createtime gives the oldest bill first, the reverse of the default order.
        assertEquals("B1,B2", query(p -> {
            p.setProperties("billno");
            p.setOrderBy("createtime");
        }));
        // Per-file ranges: file 11's days 0 to 2 include B1's day 2 but not B3's day 3, and file
        // 12's days 0 to 5 miss B2's day 8.
        assertEquals("B1", query(p -> {
            p.setBillStatusSet(new HashSet<>(Arrays.asList("A", "B", "C")));
            p.setBillQueryDateRangeParamList(Arrays.asList(new BillQueryParam.BillQueryDateRangeParam(11L, d(0), d(2)),
                    new BillQueryParam.BillQueryDateRangeParam(12L, d(0), d(5))));
        }));
        // Both date bounds must hold on one entry: B4's entries lie only on either side of the range.
        bill("B4", "C", 12L, 300L, "0", -3, 6, 10);
        assertEquals("B2", query(p -> {
            p.setStartDate(d(7));
            p.setEndDate(d(9));
        }));
        // The file-and-date form applies the same one-entry rule, so B4 stays out here too.
        assertEquals("B2", ids(service.querySwsBill(Arrays.asList(12L), d(7), d(9), null).get(12L), "billno"));
    }

    @Test
    public void querySwsBillPermissionBranch() {
        // User 1 is a super user and sees both bills, user 2 has no permission rows and sees none,
        // and user 3 holds a wts permission row narrowed by a data rule org = 100, so sees only
        // B1.
        TestData.save("perm_superuser", "user", 1L);
        TestData.save("perm_userperm", "user", 3L, "app", "wts", "entity", "wts_swshiftbill", "permitem", "47150e89000000ac", "org", 0L);
        TestData.save("wtbs_datarule", "user", 3L, "entitynum", "wts_swshiftbill", "field", "org", "operator", "=", "value", 100L);
        for (long user = 1; user <= 3; user++) {
            BillPermQueryParam perm = new BillPermQueryParam();
            perm.setUserId(user);
            perm.setAppNumber("wts");
            perm.setEntityNumber("wts_swshiftbill");
            perm.setOrgKey("org");
            perm.setPerm("view");
            assertEquals(user == 1 ? "B2,B1" : user == 2 ? "" : "B1", query(p -> p.setBillPermQueryParam(perm)));
        }
    }
}
