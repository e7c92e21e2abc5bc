// Stand-in of the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The distinct primary keys, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            pks.add(r.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getEntryPrimaryKeyValue();
        }
        return pks;
    }

    /** The rows of distinct bills (the first row of each pk). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (pks.add(r.getPrimaryKeyValue())) {
                rows.add(r);
            }
        }
        return rows;
    }

    public Object[] getPKEntryIdValues() {
        return getEntryPrimaryKeyValues();
    }
}
