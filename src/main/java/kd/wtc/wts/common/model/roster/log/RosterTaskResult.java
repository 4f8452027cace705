/*
 * Holds the outcome of a roster task as six id lists: all, failed and not-executed, each kept once
 * for attendance-file bo ids and once for person ids. Every list starts empty, so callers can add
 * to it straight away, and distinct() replaces each list with a copy that keeps only the first of
 * each id, in the original order.
 */
package kd.wtc.wts.common.model.roster.log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 排班任务（或子任务）的执行结果：全部、失败、未执行的考勤档案与人员。
 */
public class RosterTaskResult {
    /**
     * All six lists start as empty modifiable lists; setAllAttFileBoIds must not be given null,
     * since distinct() streams every list.
     */
    private List<Long> allAttFileBoIds = new ArrayList<>();
    private List<Long> failFileBoIds = new ArrayList<>();
    private List<Long> unExeFileBoIds = new ArrayList<>();
    private List<Long> allPersonIds = new ArrayList<>();
    private List<Long> failPersonIds = new ArrayList<>();
    private List<Long> unExePersonIds = new ArrayList<>();

    /** 各列表去重。 */
    public void distinct() {
        // Assigns a new list rather than editing in place, so a list taken earlier from a getter
        // keeps its duplicates; for example [3, 1, 3] becomes a new [3, 1].
        allAttFileBoIds = distinct(allAttFileBoIds);
        failFileBoIds = distinct(failFileBoIds);
        unExeFileBoIds = distinct(unExeFileBoIds);
        allPersonIds = distinct(allPersonIds);
        failPersonIds = distinct(failPersonIds);
        unExePersonIds = distinct(unExePersonIds);
    }

    /**
     * Stream distinct compares the Long values by equals and keeps the first occurrence, so the
     * order is preserved.
     */
    private static List<Long> distinct(List<Long> ids) {
        return ids.stream().distinct().collect(Collectors.toList());
    }

    /**
     * The getters hand out the stored lists themselves, so callers add ids through them; only the
     * all-file list has a setter to replace it.
     */
    public List<Long> getAllAttFileBoIds() { return allAttFileBoIds; }
    public void setAllAttFileBoIds(List<Long> allAttFileBoIds) { this.allAttFileBoIds = allAttFileBoIds; }
    public List<Long> getFailFileBoIds() { return failFileBoIds; }
    public List<Long> getUnExeFileBoIds() { return unExeFileBoIds; }
    public List<Long> getAllPersonIds() { return allPersonIds; }
    public List<Long> getFailPersonIds() { return failPersonIds; }
    public List<Long> getUnExePersonIds() { return unExePersonIds; }
}
