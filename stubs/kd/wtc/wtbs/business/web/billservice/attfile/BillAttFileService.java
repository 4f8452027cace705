/* Stand-in for the base service's bill-side attendance-file service: versions by date and the job details (work experience) of files, from stored rows. */
package kd.wtc.wtbs.business.web.billservice.attfile;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.billservice.BillAttFileAndJobDetail;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillAttFileService {

    /** Job details: employee, startdate, enddate (null = open). */
    private static final String JOB_DETAIL_ENTITY = "wtbs_jobdetail";
    private static final LocalDate FAR_PAST = LocalDate.of(1, 1, 1);
    private static final LocalDate FAR_FUTURE = LocalDate.of(9999, 12, 31);
    private static final BillAttFileService INS = new BillAttFileService();

    public static BillAttFileService getInstance() {
        return INS;
    }

    /** The first version whose bsed..bsled (null = open) holds the day, or null (also for no date). */
    public DynamicObject getAttFileVersionByDate(List<DynamicObject> versionDys, Date date) {
        for (DynamicObject dy : versionDys) {
            if (WTCDateUtils.betweenDay(date, dy.getDate("bsed"), dy.getDate("bsled"))) {
                return dy;
            }
        }
        return null;
    }

    /** Job details of each version's employee, keyed by the version's file boid (each detail once per file). */
    public Map<Long, List<BillAttFileAndJobDetail>> getJobDetailByAttFile(List<DynamicObject> versionDys) {
        Map<Long, Set<Long>> fileEmpMap = new HashMap<>(16);
        for (DynamicObject dy : versionDys) {
            fileEmpMap.computeIfAbsent(dy.getLong("boid"), k -> new HashSet<>()).add(WTCDynamicObjectUtils.getBaseDataId(dy, "employee"));
        }
        Set<Long> empIds = new HashSet<>();
        fileEmpMap.values().forEach(empIds::addAll);
        Map<Long, List<BillAttFileAndJobDetail>> retMap = new HashMap<>(16);
        if (empIds.isEmpty()) {
            return retMap;
        }
        DynamicObject[] jobDys = new HRBaseServiceHelper(JOB_DETAIL_ENTITY).query("employee,startdate,enddate",
                new QFilter[]{new QFilter("employee", "in", empIds)}, "startdate");
        for (Map.Entry<Long, Set<Long>> entry : fileEmpMap.entrySet()) {
            for (DynamicObject jobDy : jobDys) {
                long empId = WTCDynamicObjectUtils.getBaseDataId(jobDy, "employee");
                if (entry.getValue().contains(empId)) {
                    retMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(new BillAttFileAndJobDetail(
                            entry.getKey(), empId, jobDy.getDate("startdate"), jobDy.getDate("enddate")));
                }
            }
        }
        return retMap;
    }

    /** Gaps (merged day ranges) of start..end where no version or no job detail holds the day. */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> missJobDetail(LocalDate start, LocalDate end, List<DynamicObject> versionDys,
                                                                   List<BillAttFileAndJobDetail> jobDetails) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> gaps = new ArrayList<>();
        LocalDate gapStart = null;
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            LocalDate day = d;
            boolean held = versionDys.stream().anyMatch(dy -> in(day, dy.getDate("bsed"), dy.getDate("bsled")))
                    && jobDetails != null && jobDetails.stream().anyMatch(jd -> in(day, jd.getStartDate(), jd.getEndDate()));
            if (!held && gapStart == null) {
                gapStart = day;
            } else if (held && gapStart != null) {
                gaps.add(Tuples.of(gapStart, day.minusDays(1)));
                gapStart = null;
            }
        }
        if (gapStart != null) {
            gaps.add(Tuples.of(gapStart, end));
        }
        return gaps;
    }

    /** The job details as day ranges (open ends = far past/future). */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> convertJobDetailToTimeLine(List<BillAttFileAndJobDetail> jobDetails) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> ranges = new ArrayList<>();
        for (BillAttFileAndJobDetail jd : jobDetails) {
            ranges.add(Tuples.of(jd.getStartDate() == null ? FAR_PAST : WTCDateUtils.toLocalDate(jd.getStartDate()),
                    jd.getEndDate() == null ? FAR_FUTURE : WTCDateUtils.toLocalDate(jd.getEndDate())));
        }
        return ranges;
    }

    /** True when every date lies in one of the ranges. */
    public boolean inJobDetailInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> timeLine, Set<Date> dates) {
        return dates.stream().map(WTCDateUtils::toLocalDate).allMatch(day -> timeLine.stream()
                .anyMatch(r -> !day.isBefore(r.getT1()) && !day.isAfter(r.getT2())));
    }

    private static boolean in(LocalDate day, Date from, Date to) {
        return (from == null || !day.isBefore(WTCDateUtils.toLocalDate(from)))
                && (to == null || !day.isAfter(WTCDateUtils.toLocalDate(to)));
    }
}
