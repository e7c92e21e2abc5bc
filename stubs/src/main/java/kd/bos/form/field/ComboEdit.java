// Stand-in of the host platform: the edit control of a combo field.
package kd.bos.form.field;

import java.util.List;

public interface ComboEdit extends FieldEdit {

    void setComboItems(List<ComboItem> items);
}
