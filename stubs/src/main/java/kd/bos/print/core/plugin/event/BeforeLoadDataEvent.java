// Stand-in of the host platform: print plug-in event (BeforeLoadDataEvent) for one data source.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

public class BeforeLoadDataEvent extends LoadDataEvent {
    public BeforeLoadDataEvent(CustomDataSource dataSource, List<DataRowSet> customDataRows) {
        super(dataSource, customDataRows);
    }
}
