// Stand-in of the host platform: all rows of an entry were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private EntryProp entryProp;

    public AfterDeleteEntryEventArgs(Object source, EntryProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
