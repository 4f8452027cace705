/* Stand-in for the host platform's row collection (entries, query results): added rows get the owner as parent. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    Object parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        if (type == null) {
            type = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    private void link(DynamicObject row) {
        if (parent != null && row != null) {
            row.parent = parent;
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        link(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        link(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::link);
        return super.addAll(rows);
    }
}
