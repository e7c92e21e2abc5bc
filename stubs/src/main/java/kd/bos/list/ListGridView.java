// Stand-in of the host platform: the grid container of a list control, holding its columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListGridView extends Control implements Container {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
