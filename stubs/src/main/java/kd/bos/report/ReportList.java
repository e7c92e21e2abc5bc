// Stand-in of the host platform: the grid of a report form (rows shown, rows selected).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final EntryState entryState = new EntryState();
    private final List<DynamicObject> rows = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void selectRows(int... rows) {
        entryState.selectedRows = rows == null ? new int[0] : rows;
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
