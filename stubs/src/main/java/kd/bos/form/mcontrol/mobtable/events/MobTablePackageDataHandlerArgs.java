// Stand-in of the host platform: the arguments of packing a mobile table's data (its columns).
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {
    private final List<MobTableColumn> mobTableColumns;

    public MobTablePackageDataHandlerArgs(List<MobTableColumn> columns) {
        this.mobTableColumns = columns == null ? new ArrayList<MobTableColumn>() : columns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
