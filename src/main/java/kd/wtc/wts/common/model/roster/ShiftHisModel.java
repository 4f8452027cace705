/*
 * Holds a shift's versions and picks the one in effect on a given date.
 */
package kd.wtc.wts.common.model.roster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.ShiftModel;

/**
 * 一个班次的全部历史版本。
 */
public class ShiftHisModel {
    private final List<ShiftModel> versions = new ArrayList<>();

    public void addVersion(ShiftModel version) {
        versions.add(version);
    }

    /** 在指定日期生效的版本（bsed <= date <= bsled，bsled 为空表示一直有效）；没有时返回 null。 */
    public ShiftModel getVersionModelByDate(Date date) {
        // Versions are searched in the order they were added and the first match wins, so
        // overlapping ranges resolve to the earliest added. No match gives null.
        for (ShiftModel version : versions) {
            if (WTCDateUtils.betweenDate(date, version.getBsed(), version.getBsled())) {
                return version;
            }
        }
        return null;
    }
}
