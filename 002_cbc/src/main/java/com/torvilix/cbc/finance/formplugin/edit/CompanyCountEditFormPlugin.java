/*
 * Highlights summary rows in the jrx_entryentity grid after data is bound: each row whose funds
 * project matches one of the five listed total labels gets a colored background and font size 17
 * on every column in FIELDS.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CompanyCountEditFormPlugin extends AbstractFormPlugin {
/**
 * 财务单据-资金计划系统-公司汇总度计划编辑界面插件
 */
	
	private static String[] FIELDS=new String[] {"jrx_fundsproject","jrx_firstweek","jrx_secondweek","jrx_thirdweek",
			                                      "jrx_fourthweek","jrx_fifthweek","jrx_amount","jrx_remark"}; 
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int entryRowCount=this.getModel().getEntryRowCount("jrx_entryentity");
		// Styles are sent once per matching row, each call covering all eight fields of that row
		// only.
		for(int i=0;i<entryRowCount;i++) {
			String value =(String)this.getModel().getValue("jrx_fundsproject",i);
			if("期初资金总结余".equals(value)||"现金流入".equals(value)||"现金流出".equals(value)||"资金净流入".equals(value)||"期末资金总结余".equals(value)) {
				EntryGrid entryGrid=(EntryGrid) this.getView().getControl("jrx_entryentity");
				List<CellStyle> cellStyles=new ArrayList<CellStyle>();
		    	for (String key:FIELDS) {
		    		CellStyle ce=new CellStyle();
		    		ce.setBackColor("#FAEBD7");
		    		ce.setFontSize(17);
		    		ce.setRow(i);
		    		ce.setFieldKey(key);
		    		cellStyles.add(ce);
		    	}
		        entryGrid.setCellStyle(cellStyles);	
			}
		}
	}
	
}
