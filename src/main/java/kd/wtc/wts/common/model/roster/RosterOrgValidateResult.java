/*
 * Collects the outcome of checking organization rosters: all rows, the rows that passed,
 * organization names, and failure texts per organization. Time overlaps are first gathered with
 * addTimeOverLap and only turned into texts by addTimeOverLapMsgs. That method reads
 * adminOrgNameMap, so names should be set before it is called. Failure texts for other checks are
 * added by callers directly into the lists from getFailMsgMap.
 */
package kd.wtc.wts.common.model.roster;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * 行政组织排班校验结果：全部与通过的排班数据，以及按行政组织的失败信息。
 */
public class RosterOrgValidateResult {
    private List<DynamicObject> allDataList = new ArrayList<>();
    private List<DynamicObject> successList = new ArrayList<>();
    /** 行政组织ID -> (编码, 名称) */
    private Map<Long, Tuple<String, String>> adminOrgNameMap = new HashMap<>();
    /** 行政组织ID -> 失败信息 */
    private Map<Long, List<String>> failMsgMap = new HashMap<>();
    /** 待生成信息的班次时间重叠：行政组织ID -> 排班日期 -> 与之重叠的相邻日期 */
    private final Map<Long, Map<Date, Set<Date>>> timeOverLapMap = new HashMap<>();

    /** 记录 rosterDate 的班次与 otherDate 的班次时间重叠。 */
    public void addTimeOverLap(long adminOrgId, Date rosterDate, Date otherDate) {
        // TreeMap and TreeSet keep days and neighbours in ascending order, so messages come out
        // sorted and a pair recorded twice is kept once.
        timeOverLapMap.computeIfAbsent(adminOrgId, k -> new TreeMap<>())
                .computeIfAbsent(rosterDate, k -> new TreeSet<>()).add(otherDate);
    }

    /** 把已记录的重叠按日期生成失败信息加入 failMsgMap，并清空记录。 */
    public void addTimeOverLapMsgs() {
        for (Map.Entry<Long, Map<Date, Set<Date>>> orgEntry : timeOverLapMap.entrySet()) {
            // An organization with no name entry still gets messages, with an empty name.
            Tuple<String, String> adminTp = adminOrgNameMap.get(orgEntry.getKey());
            List<String> failMsgs = failMsgMap.computeIfAbsent(orgEntry.getKey(), k -> new ArrayList<>());
            for (Map.Entry<Date, Set<Date>> dateEntry : orgEntry.getValue().entrySet()) {
                // Example: day D overlapping D-1 and D+1 gives one message naming D and its two
                // neighbours joined by "、", in ascending order. Organizations are visited in
                // HashMap order, which is not fixed.
                String otherDates = dateEntry.getValue().stream().map(WTSDateUtils::userDate2Str)
                        .collect(Collectors.joining("、"));
                failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_OVERLAP.loadKDString(),
                        adminTp != null ? adminTp.getValue() : "", WTSDateUtils.userDate2Str(dateEntry.getKey()), otherDates));
            }
        }
        // Clearing the records stops a second call from adding the same messages again.
        timeOverLapMap.clear();
    }

    public List<DynamicObject> getAllDataList() { return allDataList; }
    public void setAllDataList(List<DynamicObject> allDataList) { this.allDataList = allDataList; }
    public List<DynamicObject> getSuccessList() { return successList; }
    public void setSuccessList(List<DynamicObject> successList) { this.successList = successList; }
    public Map<Long, Tuple<String, String>> getAdminOrgNameMap() { return adminOrgNameMap; }
    public void setAdminOrgNameMap(Map<Long, Tuple<String, String>> adminOrgNameMap) { this.adminOrgNameMap = adminOrgNameMap; }
    public Map<Long, List<String>> getFailMsgMap() { return failMsgMap; }
}
