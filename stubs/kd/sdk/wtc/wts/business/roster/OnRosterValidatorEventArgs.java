/* Stand-in for the SDK's event args of RosterValidatorExtPlugin.onValidate: the rosters in force in, rejections out. */
package kd.sdk.wtc.wts.business.roster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OnRosterValidatorEventArgs {
    private List<DynamicObject> dynamicObjectList;
    private String operateType;
    private Long rosterLogId;
    private Map<String, Object> paramMap;
    private List<DynamicObject> originalRosterData;
    private DynamicObject[] alreadyExistPersonRosterData;
    private Map<Long, Map<String, Long>> fileAndRosterDateWithShiftVid;
    /** file boid -> yyyy-MM-dd -> message of a rejected day. */
    private Map<Long, Map<String, String>> result = new HashMap<>();

    public List<DynamicObject> getDynamicObjectList() { return dynamicObjectList; }
    public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) { this.dynamicObjectList = dynamicObjectList; }
    public String getOperateType() { return operateType; }
    public void setOperateType(String operateType) { this.operateType = operateType; }
    public Long getRosterLogId() { return rosterLogId; }
    public void setRosterLogId(Long rosterLogId) { this.rosterLogId = rosterLogId; }
    public Map<String, Object> getParamMap() { return paramMap; }
    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
    public List<DynamicObject> getOriginalRosterData() { return originalRosterData; }
    public void setOriginalRosterData(List<DynamicObject> originalRosterData) { this.originalRosterData = originalRosterData; }
    public DynamicObject[] getAlreadyExistPersonRosterData() { return alreadyExistPersonRosterData; }
    public void setAlreadyExistPersonRosterData(DynamicObject[] data) { this.alreadyExistPersonRosterData = data; }
    public Map<Long, Map<String, Long>> getFileAndRosterDateWithShiftVid() { return fileAndRosterDateWithShiftVid; }
    public void setFileAndRosterDateWithShiftVid(Map<Long, Map<String, Long>> map) { this.fileAndRosterDateWithShiftVid = map; }
    public Map<Long, Map<String, String>> getResult() { return result; }
    public void setResult(Map<Long, Map<String, String>> result) { this.result = result; }
}
