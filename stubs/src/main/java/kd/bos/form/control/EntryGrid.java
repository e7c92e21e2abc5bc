// Stand-in of the host platform: the grid of an entry (selected rows, sums, listeners).
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public interface EntryGrid extends AbstractGrid {

    int[] getSelectRows();

    void selectRows(int... rows);

    BigDecimal getSum(String field);

    List<FieldEdit> getFieldEdits();

    void setFloatButtomData(Map<String, ?> data);

    void setRowBackcolor(String color, int[] rows);

    void addRowClickListener(RowClickEventListener listener);

    void addCellClickListener(CellClickListener listener);

    void addHyperClickListener(HyperLinkClickListener listener);
}
