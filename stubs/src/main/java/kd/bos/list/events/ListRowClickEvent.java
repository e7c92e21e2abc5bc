// Stand-in of the host platform: a click on a row of a list (the list control, the row).
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRow currentListSelectedRow;
    private final int row;

    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
