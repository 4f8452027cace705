/* Stand-in for the SDK's event args of RosterValidatorExtPlugin.onForbidRoster: files and dates in, forbidden days out. */
package kd.sdk.wtc.wts.business.roster;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OnRosterForbidEventArgs {
    private Collection<Long> attFileBoIds;
    private Date startDate;
    private Date endDate;
    /** file boid -> yyyy-MM-dd -> (key -> value) describing why the day may not be rostered. */
    private Map<Long, Map<String, Map<String, String>>> forbidRetMap = new HashMap<>();

    public Collection<Long> getAttFileBoIds() { return attFileBoIds; }
    public void setAttFileBoIds(Collection<Long> attFileBoIds) { this.attFileBoIds = attFileBoIds; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public Map<Long, Map<String, Map<String, String>>> getForbidRetMap() { return forbidRetMap; }
    public void setForbidRetMap(Map<Long, Map<String, Map<String, String>>> forbidRetMap) { this.forbidRetMap = forbidRetMap; }
}
