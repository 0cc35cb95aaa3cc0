// Stand-in for the host platform: a combo field with its value labels.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends FieldProp {
    private final List<ValueMapItem> comboItems;

    public BillStatusProp(String name, String kind, List<ValueMapItem> comboItems) {
        super(name, kind);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
