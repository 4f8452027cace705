/*
 * Checks that SwShiftBillContext, built for app wtp, entity wtp_attfilebase and org key "org",
 * fills two saved bills of file 11 from stored file versions and rosters. fillDataInfo loads the
 * data, and fillBillEntryInfo then writes the header and entry references. Dates are offsets from
 * today, so the versions cover the bill days whenever the test runs.
 */
package kd.wtc.wts.business.web.swshift;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wts.TestData;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;

public class SwShiftBillContextTest {

    private static Date d(int n) {
        return TestData.day(LocalDate.now().plusDays(n).toString());
    }

    /**
     * Saves the bill with one entry and loads it back, so the context reads stored values,
     * including the empty strings given for swtype and torostertype.
     */
    private static DynamicObject bill(String type, Object... kv) {
        DynamicObject b = TestData.row("wts_swshiftbill", "swshifttype", type,
                "attfile", new HRBaseServiceHelper("wtp_attfilebase").loadSingle(11L));
        DynamicObject e = b.getDynamicObjectCollection("entryentity").addNew();
        e.set("seq", 1);
        e.set("fromrostertype", "0");
        for (int i = 0; i < kv.length; i += 2) {
            e.set((String) kv[i], kv[i + 1]);
        }
        new HRBaseServiceHelper("wts_swshiftbill").saveOne(b);
        return new HRBaseServiceHelper("wts_swshiftbill").loadSingle(b.getLong("id"));
    }

    /**
     * Prints the base data id of each field in order; an unset reference shows as 0.
     */
    private static String ids(DynamicObject dy, String fields) {
        return Stream.of(fields.split(",")).map(f -> String.valueOf(WTCDynamicObjectUtils.getBaseDataId(dy, f)))
                .collect(Collectors.joining(","));
    }

    @Test
    public void fillDataInfoThenBillEntryInfo() {
        TestData.reset();
        TestData.save("perm_userperm", "user", 1L, "app", "wtp", "entity", "wtp_attfilebase", "permitem", "view", "org", 100L);
        TestData.save("wtc_employee", "id", 1L, "name", "张三");
        TestData.save("wtp_atttag", "id", 1L, "attendstatus", "1");
        TestData.save("wtp_atttag", "id", 2L, "attendstatus", "0");
        // Version 111 ends on day 3 and 112 starts on day 4, so the swap's day 2 lies in 111 and
        // its target day 5 in 112.
        TestData.save("wtp_attfilebase", "id", 11L, "boid", 11L, "iscurrentversion", true, "employee", 1L, "org", 100L, "usablestatus", "0",
                "startdate", d(-30), "enddate", d(300), "atttag", 1L);
        TestData.save("wtp_attfilebase", "id", 111L, "boid", 11L, "employee", 1L, "org", 100L, "bsed", d(-30), "bsled", d(3), "atttag", 1L);
        TestData.save("wtp_attfilebase", "id", 112L, "boid", 11L, "employee", 1L, "org", 100L, "bsed", d(4), "atttag", 2L);
        // Rosters on days 2 and 5 supply the shift and date type pairs 21/31 and 22/32 read into
        // the entries.
        TestData.save("wts_roster", "attfilebase", 11L, "rosterdate", d(2), "rostertype", "0", "shift", 21L, "datetype", 31L);
        TestData.save("wts_roster", "attfilebase", 11L, "rosterdate", d(5), "rostertype", "0", "shift", 22L, "datetype", 32L);
        // a swap type and a target roster type stored empty take the defaults as null ones do
        DynamicObject swap = bill("2", "swdate", d(2), "todate", d(5), "swapscope", "A", "swtype", "", "torostertype", "");
        DynamicObject modify = bill("1", "swdate", d(5), "aftershift", 21L, "afterdatetype", 31L, "swapscope", "B");
        SwShiftBillContext ctx = new SwShiftBillContext("wtp", "wtp_attfilebase", "org", Arrays.asList(swap, modify));
        ctx.fillDataInfo();
        ctx.fillBillEntryInfo();
        String fields = "employee,attfilebasef7,attfile";
        assertEquals("1,111,11", ids(swap, fields));
        assertEquals("1,111,11", ids(modify, fields));
        fields = "fromattfilebo,toattfilebo,fromattfilebase,toattfilebase,fromshift,fromdatetype,toshift,todatetype,"
                + "beforeshift,beforedatetype,aftershift,afterdatetype";
        DynamicObject e = swap.getDynamicObjectCollection("entryentity").get(0);
        // With scope A the after side takes the target day's shift 22 but keeps the from day's
        // date type 31.
        assertEquals("11,11,111,112,21,31,22,32,21,31,22,31", ids(e, fields));
        assertEquals("2 0 A", e.getString("swtype") + " " + e.getString("torostertype") + " " + e.getString("swapscope"));
        e = modify.getDynamicObjectCollection("entryentity").get(0);
        // The modify bill has no target, so its to fields and from shift stay 0; its before values
        // come from the day-5 roster, its after values from the bill, and its scope B is widened
        // to "A,B".
        assertEquals("11,0,112,0,0,0,0,0,22,32,21,31", ids(e, fields));
        assertEquals("1 A,B", e.getString("swtype") + " " + e.getString("swapscope"));
    }
}
