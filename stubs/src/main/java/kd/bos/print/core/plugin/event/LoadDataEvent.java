// Stand-in of the host platform: what the print plug-in events of one data source carry.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

abstract class LoadDataEvent {
    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows;
    private boolean cancel;

    LoadDataEvent(CustomDataSource dataSource, List<DataRowSet> customDataRows) {
        this.dataSource = dataSource;
        this.customDataRows = customDataRows;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
