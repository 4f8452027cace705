package kd.wtc.wts.business.web.roster;

import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * Roster settings service.
 */
public class RosterService {
    private static final RosterService INSTANCE = new RosterService();

    public static RosterService getInstance() {
        return INSTANCE;
    }

    /** Whether shift-group auth is on: the rostered person's admin org must hold the shift too. */
    public boolean getShiftGrpAuth() {
        return RosterSysParamQueryUtil.isOn(RosterSysParamQueryUtil.SHIFT_GRP_AUTH);
    }
}
