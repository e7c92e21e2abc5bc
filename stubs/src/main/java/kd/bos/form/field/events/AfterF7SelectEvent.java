// Stand-in of the host platform: the event after an F7 selection (the selected rows).
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private ListSelectedRowCollection listSelectedRowCollection;
    private int row;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int row) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.row = row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }
}
