// Stand-in of the host platform: the design of a group of entry grid fields.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<Control> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
