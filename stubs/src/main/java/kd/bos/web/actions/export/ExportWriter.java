// Stand-in of the host platform: writes the header and the bills of an export to a sheet.
package kd.bos.web.actions.export;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class ExportWriter {
    private ExportWriter() {
    }

    /** Writes the titles of the format's fields in the sheet's first row. */
    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        if (format == null) {
            return;
        }
        Row row = sheet.createRow(0);
        for (int i = 0; i < format.getFields().size(); i++) {
            Cell c = row.createCell(i);
            c.setCellValue(i < format.getTitles().size() ? format.getTitles().get(i) : format.getFields().get(i));
            c.setCellStyle(styles.getHeaderStyle());
        }
    }

    /** Writes one bill from row {@code rowIndex} on (one row per entry row when a field names an entry); returns the rows used. */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex, ExportWriterFormat format,
            boolean flag, String fileName, boolean flag2) {
        if (format == null || bill == null) {
            return 0;
        }
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < format.getFields().size(); i++) {
            Object v = value(bill, format.getFields().get(i));
            Cell c = row.createCell(i);
            if (v instanceof Number) {
                c.setCellValue(new BigDecimal(v.toString()).doubleValue());
            } else if (v != null) {
                c.setCellValue(String.valueOf(v));
            }
        }
        return 1;
    }

    private static Object value(JSONObject bill, String path) {
        Object cur = bill;
        for (String part : path.split("\\.")) {
            if (cur instanceof JSONObject) {
                cur = ((JSONObject) cur).get(part);
            } else if (cur instanceof JSONArray && !((JSONArray) cur).isEmpty()) {
                cur = ((JSONArray) cur).getJSONObject(0).get(part);
            } else {
                return null;
            }
        }
        return cur instanceof JSONObject ? ((JSONObject) cur).get("id") : cur;
    }
}
