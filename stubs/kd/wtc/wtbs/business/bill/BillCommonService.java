/* Stand-in for the base service's common bill helpers: the strict bill-permission switch (a stored system parameter) and day-range text. */
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.Tuples;

public class BillCommonService {

    /** System parameters: number, value ("true"/"1" = on); this reads number "billauthcheckstrict". */
    private static final String SYS_PARAM_ENTITY = "wtc_sysparam";
    private static final BillCommonService INS = new BillCommonService();

    public static BillCommonService getInstance() {
        return INS;
    }

    /** Whether bills check file-version permission strictly. */
    public static boolean billAuthCheckIsStrict() {
        DynamicObject dy = new HRBaseServiceHelper(SYS_PARAM_ENTITY).queryOne("number,value",
                new QFilter[]{new QFilter("number", "=", "billauthcheckstrict")});
        return dy != null && ("true".equals(dy.getString("value")) || "1".equals(dy.getString("value")));
    }

    /** Day ranges as "yyyy-MM-dd~yyyy-MM-dd" (a one-day range as its day) joined by "、". */
    public String handleTimePariInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> ranges) {
        return ranges.stream().map(r -> r.getT1().equals(r.getT2()) ? r.getT1().toString() : r.getT1() + "~" + r.getT2())
                .collect(Collectors.joining("、"));
    }
}
