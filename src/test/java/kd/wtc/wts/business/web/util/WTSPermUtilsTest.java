/*
 * Checks how the filter from WTSPermUtils.getDataRule narrows four shift-bill rows for different
 * users: setUp seeds grants and a data rule, and match applies one user's filter and joins the
 * passing ids in list order.
 */
package kd.wtc.wts.business.web.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wts.TestData;

public class WTSPermUtilsTest {
    private List<DynamicObject> rows;

    @Before
    public void setUp() {
        TestData.reset();
        TestData.save("bos_app", "id", 7L, "number", "wts");
        TestData.save("perm_superuser", "user", 1L);
        for (long org : new long[]{100L, 300L}) {
            TestData.save("perm_userperm", "user", 2L, "app", "wts", "entity", "wts_swshiftbill", "permitem", "view", "org", org);
        }
        // Org 0 here; the test expects this grant to admit rows of every org.
        TestData.save("perm_userperm", "user", 4L, "app", "wts", "entity", "wts_swshiftbill", "permitem", "view", "org", 0L);
        // Only user 2 has this rule, so its result also drops row 4, whose billstatus is C.
        TestData.save("wtbs_datarule", "user", 2L, "entitynum", "wts_swshiftbill", "field", "billstatus", "operator", "=", "value", "B");
        rows = Arrays.asList(TestData.row("wts_swshiftbill", "id", 1L, "org", 100L, "billstatus", "B"),
                TestData.row("wts_swshiftbill", "id", 2L, "org", 300L, "billstatus", "B"),
                TestData.row("wts_swshiftbill", "id", 3L, "org", 200L, "billstatus", "B"),
                TestData.row("wts_swshiftbill", "id", 4L, "org", 100L, "billstatus", "C"));
    }

    private String match(long user) {
        QFilter filter = WTSPermUtils.getDataRule(user, "wts", "wts_swshiftbill", "org", "view", null);
        return rows.stream().filter(filter::test).map(dy -> dy.getString("id")).collect(Collectors.joining(","));
    }

    @Test
    public void dataRuleAndPermittedOrgs() {
        // Row 3 fails on org 200, and row 4 fails on billstatus.
        assertEquals("1,2", match(2L));
    }

    @Test
    public void superUserAllOrgsAndNoOrg() {
        assertEquals("1,2,3,4", match(1L));
        assertEquals("1,2,3,4", match(4L));
        // User 3 has no grant, so no row passes and the join is empty.
        assertEquals("", match(3L));
    }
}
