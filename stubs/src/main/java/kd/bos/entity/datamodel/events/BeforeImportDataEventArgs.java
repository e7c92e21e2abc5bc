// Stand-in of the host platform: the event before one row is imported (its source data), cancellable.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source, sourceData);
    }

    public void addCancelMessage(int index, int row, String message) {
        getCancelMessages().computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }
}
