// Stand-in of the host platform: a multi-select drop-down field (value ",a,b,") with its items (see FieldProp for its place).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends TextProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The caption of an item value, or null. */
    public String getItemByName(Object value) {
        for (ValueMapItem i : comboItems) {
            if (i.getValue() != null && i.getValue().equals(String.valueOf(value))) {
                return i.getName().toString();
            }
        }
        return null;
    }
}
