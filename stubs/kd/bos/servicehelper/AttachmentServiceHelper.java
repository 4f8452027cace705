/* Stand-in for the host platform's attachment service: attachments are stored "bos_attachment" rows {formid, pkid, attachkey, name, ...}. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /** Attachment fields keyed by bill id text; a row without attachkey belongs to every panel. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                        boolean withUrl) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "in", pkIds);
        for (DynamicObject row : MemoryStore.query("bos_attachment", filter.toArray(), "id", 0)) {
            String key = row.getString("attachkey");
            if (key == null || key.isEmpty() || key.equals(attachKey)) {
                result.computeIfAbsent(row.getString("pkid"), k -> new ArrayList<>()).add(new HashMap<>(row.getValueMap()));
            }
        }
        return result;
    }
}
