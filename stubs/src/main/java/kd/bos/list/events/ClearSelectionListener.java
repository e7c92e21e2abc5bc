// Stand-in of the host platform: listener of a list control's selection being cleared.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
