/* Stand-in for the host platform's field property: name, display name and, for an id reference, the entity it points to. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String ref;

    public FieldProp(String name, LocaleString displayName, String ref) {
        this.name = name;
        this.displayName = displayName;
        this.ref = ref;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Entity number an id held in this field refers to, or null. */
    public String getRef() {
        return ref;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
