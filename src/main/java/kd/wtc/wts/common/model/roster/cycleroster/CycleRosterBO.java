package kd.wtc.wts.common.model.roster.cycleroster;

/**
 * 循环排班的设置（校验中仅作参数传递）。
 */
public class CycleRosterBO {
}
