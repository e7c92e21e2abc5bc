// Stand-in of the host platform: the cell styles of an export sheet.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final CellStyle header;

    public ExportSheetStyle(Workbook wb) {
        header = wb.createCellStyle();
        Font f = wb.createFont();
        f.setBold(true);
        header.setFont(f);
    }

    public CellStyle getHeaderStyle() {
        return header;
    }
}
