/* Stand-in for the host platform's combo field: maps stored values to item labels from the metadata. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ComboProp extends FieldProp {
    private final Map<String, String> items;

    public ComboProp(String name, LocaleString displayName, Map<String, String> items) {
        super(name, displayName, null);
        this.items = items;
    }

    /** Label of the item whose value is given; "" when there is none. */
    public String getItemByName(String value) {
        String label = items.get(value);
        return label == null ? "" : label;
    }
}
