// Stand-in of the host platform: makes mobile table rows.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public final class MobTableRowBuilder {
    private MobTableRowBuilder() {
    }

    /** A row with every column present and empty. */
    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(index);
        if (columns != null) {
            for (MobTableColumn c : columns) {
                row.setValue(c.getKey(), null);
            }
        }
        return row;
    }
}
