/*
 * Exports the bill open in a form view to an .xlsx file, with its entry collection limited to the
 * selected entry rows when any are selected, and returns a download URL. export builds a streaming
 * POI workbook and asks getExportWriterFormatAndWriteHead for the export template, which also
 * writes the header row. It then serializes the bill to JSON and hands it to
 * ExportWriter.writeData below the header. writeFile turns the finished workbook into bytes and
 * stores them, and export disposes the workbook's temp files in every outcome, including when
 * writeFile throws.
 */
package com.torvilix.cbc.hr.formplugin.edit.importExcel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AccpExecleUtil {
	/**
	     * 导出Excel
	 * @throws IOException
	     */
	    public static String export(IFormView view, String routeAppId, String formId, Long template) throws IOException {
	    	
	    	// The streaming workbook keeps up to 50000 rows in memory and flushes older ones to
	    	// temporary files, which the finally block deletes with dispose(); export returns null
	    	// when no template format is found.
	    	SXSSFWorkbook wb = new SXSSFWorkbook(50000);
	    	try {
	 	   wb.setCompressTempFiles(true);
	 	   SXSSFSheet sheet = wb.createSheet("sheet1");
	 	   ExportSheetStyle styles = new ExportSheetStyle(wb);
	 	   ExportWriterFormat format = getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template,null);
		   if (format == null) {
			return null;
		   }
		   
		   // getLastRowNum is the last row the header wrote, so data begins on the next row; with
		   // a one-row header at index 0, data starts at index 1.
		   int currRowIndex = sheet.getLastRowNum();
		   int rowIndex = currRowIndex + 1;
		   
		   List<DynamicObject> exportList = new ArrayList<DynamicObject>();
		   
		   EntryGrid grid = (EntryGrid) view.getControl("jrx_entryentity");
		   view.getModel().getEntryEntity("jrx_entryentity");
		   // getSelectRows gives indexes into the entry grid, the same indexes getEntryRowEntity
		   // reads below.
		   int[] num = grid.getSelectRows();
		   
		   // 如果单据分录行未选择，默认全选中
		   if(num .length == 0) {
			   // With no rows selected, the export object carries only the bill id and an empty
			   // entry collection.
			   DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("jrx_assignment");
			   exportRow.set("id", view.getModel().getValue("id"));
			   exportList.add(exportRow);
		   } else {
			   // With entry rows selected, the bill is exported with those rows only.
			   DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("jrx_assignment");
			   exportRow.set("id", view.getModel().getValue("id"));
			   for (int row : num) {
				   exportRow.getDynamicObjectCollection("jrx_entryentity").add(view.getModel().getEntryRowEntity("jrx_entryentity", row));
			   }
			   exportList.add(exportRow);
		   }

	 	  // Passing the list through the platform serializer and then fastjson yields the
	 	  // JSONObject form that ExportWriter.writeData takes.
	 	  String json = SerializationUtils.toJsonString(exportList);
	 	  JSONArray billArr = JSONArray.parseArray(json);

	       // MMdd uses the current date, so an export on 7 March gets a name ending in _0307.xlsx.
	       String fileName = "引出_" + "加班分配任务_分录_" + new SimpleDateFormat("MMdd").format(new Date())
	               + ".xlsx";
	       for (int i = 0; i < billArr.size(); i++) {
	           JSONObject bill = billArr.getJSONObject(i);
	           int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false, fileName, true);
	           // writeData returns how many rows a bill took, so a bill spread over three rows
	           // moves rowIndex by three, while 0 or 1 still advances one row so the next bill
	           // does not write over this one.
	           if (offset > 1) {
	               rowIndex += offset;
	           } else {
	               rowIndex++;
	           }
	       }
	        
	       return writeFile(wb, fileName);
	    	} finally {
	    		wb.dispose();
	    	}

		
	}
	    
	    /**
	 *@Description 获取导出文件模板和写入第一行信息到sheet
	 *@Return kd.bos.web.actions.export.ExportWriterFormat
	**/
	private static ExportWriterFormat
	getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet,
	ExportSheetStyle styles, String routeAppId, Object formId, Object schemeNumber, Object extendData) {
	//读取表单模板设置
	ExportWriterFormat format = null;
	// The metadata service of the routed app returns the template as JSON, either an array of
	// formats or a single object.
	String exportJSon = (String)DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId,
			"MetadataService", "getExportWriter", new Object[] {formId, schemeNumber, "", extendData });
	// For an array the first format is used, and an empty array leaves format null.
	if (!StringUtils.isEmpty(exportJSon) && exportJSon.startsWith("[")) {
		List<ExportWriterFormat> formatArr =JSONArray.parseArray(exportJSon, ExportWriterFormat.class);
		if (formatArr != null && formatArr.size() > 0) {
			format = formatArr.get(0);
		}
	} else {
		format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
	}
	// The header is written before returning so the caller can start data on the row after
	// getLastRowNum.
	ExportWriter.writeHeader(wb, sheet, styles, format);
	return format;
	}
	    
	    /**
	     * 将工作簿写入临时文件缓存并返回下载地址
	     */
	    private static String writeFile(SXSSFWorkbook  wb, String fileName) throws IOException   {
	        String url = "";
	        ByteArrayOutputStream outStream = null;
	        ByteArrayInputStream inStream = null;
	        try {
	            outStream = new ByteArrayOutputStream();
	            // The whole workbook is written into memory before being cached, so memory use
	            // grows with the file size.
	            wb.write(outStream);
	            outStream.flush();
	            inStream = new ByteArrayInputStream(outStream.toByteArray());
	            // saveAsUrl stores the bytes under fileName and returns the URL that export hands
	            // back to its caller.
	            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 1000 * 10);
	            
	        } finally {

	            if (outStream != null) {
	            	outStream.close();
	            }
	            if (inStream != null) {
	                inStream.close();
	            }
	            
	        }

	        return url;
	    }
}
