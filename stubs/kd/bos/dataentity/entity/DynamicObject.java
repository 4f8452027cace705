/* Stand-in for the host platform's data row: values by property name, dotted paths read through references and entries. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.entity.property.FieldProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** Live value map (for the other stand-ins). */
    public Map<String, Object> getValueMap() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        // A name that was never set reads as null here, and an unset dotted path is resolved
        // through MemoryStore; on the platform, reading a property the type does not define
        // throws.
        Object v = values.get(name);
        if (v != null || name.indexOf('.') < 0 || values.containsKey(name)) {
            return v;
        }
        return MemoryStore.value(this, name, false);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            coll.parent = this;
            coll.forEach(row -> row.parent = this);
        }
        values.put(name, value);
        // Any name that is not yet a property is added to the type here as a plain field, so every
        // name can be set; the platform's DynamicObject instead throws for a property its type
        // does not define.
        if (!type.getProperties().containsKey(name)) {
            type.getProperties().put(name, new FieldProp(name, null, null));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return MemoryStore.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public java.util.Date getDate(String name) {
        Object v = get(name);
        return v instanceof java.util.Date ? (java.util.Date) v : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO
                : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** The referenced row, held as an object or as an id resolved through the metadata "ref". */
    public DynamicObject getDynamicObject(String name) {
        Object v = MemoryStore.value(this, name, true);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry collection; an unset entry gets a new empty collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && name.indexOf('.') < 0) {
            DynamicObjectCollection coll = new DynamicObjectCollection(type.getEntryType(name), this);
            set(name, coll);
            return coll;
        }
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
