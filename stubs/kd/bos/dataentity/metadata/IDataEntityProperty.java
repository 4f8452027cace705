/* Stand-in for the host platform's entity property: name, display name and value access. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Object getValueFast(Object dataEntity);
}
