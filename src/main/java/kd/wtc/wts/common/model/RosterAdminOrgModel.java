/*
 * Holds one organization's id as text and its day list. The list is final and created empty, so
 * callers fill it through the getter rather than replace it.
 */
package kd.wtc.wts.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个行政组织的排班（页面模型），id 为行政组织ID的文本。
 */
public class RosterAdminOrgModel {
    private String id;
    private final List<RosterInfoModel> adminOrgRosterList = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<RosterInfoModel> getAdminOrgRosterList() { return adminOrgRosterList; }
}
