/* Stand-in for the host platform's property list of an entity type: properties by name. */
package kd.bos.dataentity.metadata;

import java.util.concurrent.ConcurrentHashMap;

public class DataEntityPropertyCollection extends ConcurrentHashMap<String, IDataEntityProperty> {
}
