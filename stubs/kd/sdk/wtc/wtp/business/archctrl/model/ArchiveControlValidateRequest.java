/* Stand-in for the SDK's archive-control request: the control item key, operation time and the items to check. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveControlValidateRequest {
    private String itemKey;
    private Date operateDate;
    private List<ArchiveControlItem> items = new ArrayList<>();
    private boolean onlyCheckStorage;
    private Map<String, Object> paramMap = new HashMap<>();

    public static ArchiveControlValidateRequest of(String itemKey, Date operateDate, List<ArchiveControlItem> items) {
        ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();
        request.itemKey = itemKey;
        request.operateDate = operateDate;
        request.items = items;
        return request;
    }

    public String getItemKey() { return itemKey; }
    public Date getOperateDate() { return operateDate; }
    public List<ArchiveControlItem> getItems() { return items; }
    public boolean isOnlyCheckStorage() { return onlyCheckStorage; }
    public void setOnlyCheckStorage(boolean onlyCheckStorage) { this.onlyCheckStorage = onlyCheckStorage; }
    public Map<String, Object> getParamMap() { return paramMap; }
}
