/*
 * Hooks into bill import for investment projects. Before each non-empty source row is imported, it
 * stamps jrx_budgety with the current date. The initialisation and after-import hooks only pass to
 * the base class beyond the empty-list check.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;

public class InvestProjectImportPlugin extends AbstractBillPlugIn{
	
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> dataList = e.getSourceDataList();
		if (dataList == null || dataList.size() <= 0) {
			return;
		}
		for (Map map : dataList) {

		}
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Null or empty rows are passed through untouched.
		if (sourceData == null || sourceData.size() <= 0) {
			return;
		}
		// Overwrites any jrx_budgety value supplied in the import data.
		sourceData.put("jrx_budgety", new Date());
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
	}
	
}
