/*
 * Holds the replace flag for a copy; it is null until set, and the class checks no value.
 */
package kd.wtc.wts.common.model.roster.copyroster;

/**
 * 复制排班的设置。
 */
public class CopyRosterBO {
    /** 当日已有排班时是否替换班次："1" 替换 */
    private String replaceExistShift;

    public String getReplaceExistShift() { return replaceExistShift; }
    public void setReplaceExistShift(String replaceExistShift) { this.replaceExistShift = replaceExistShift; }
}
