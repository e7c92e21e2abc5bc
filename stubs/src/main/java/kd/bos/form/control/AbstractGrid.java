// Stand-in of the host platform: a grid control.
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.report.CellStyle;

public interface AbstractGrid {

    String getKey();

    String getEntryKey();

    void setCellStyle(List<CellStyle> styles);
}
