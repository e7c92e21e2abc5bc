// Stand-in of the host platform: event after a report grid's columns are made.
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class CreateColumnEvent extends EventObject {
    private final List<String> columns;

    public CreateColumnEvent(Object source, List<String> columns) {
        super(source);
        this.columns = columns == null ? new ArrayList<String>() : columns;
    }

    public List<String> getColumns() {
        return columns;
    }
}
