/*
 * Configures a report grid and enriches its rows, then saves them as a new jrx_clientinbase
 * record. setSortAndFilter turns on sorting and filtering for six named columns. processRowData
 * does three things to each row: it writes in the current user's name, writes in the name of the
 * company of that user's main org, and turns the semicolon-joined org ids in jrx_org into names.
 * It then stores the rows under the page id in a static map. afterDoOperation reads that map, so
 * its save branch finds rows only after processRowData has run for the same page. pageRelease
 * drops the page's entry.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ClientInventoryButtonPlugin extends AbstractReportFormPlugin {
	/**
	 * Holds the rows last passed to processRowData; the save branch reads it.
	 */
	private DynamicObjectCollection rowDatas=null;
	// Rows kept per page between requests, released with the page.
	private static final Map<String,DynamicObjectCollection> pagedata=Collections.synchronizedMap(new HashMap<>());
	private int delectrow=0;
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		List<String> list=new ArrayList<String>();
		list.add("jrx_createorg");
		list.add("jrx_createdate");
		list.add("jrx_createuser");
		list.add("jrx_code");
		list.add("jrx_clientname");
		list.add("jrx_org");
		for (SortAndFilterEvent columns : allColumns) {
			if (list.contains(columns.getColumnName())) {
				columns.setSort(true);
				columns.setFilter(true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processRowData(String gridPK,DynamicObjectCollection rowData,ReportQueryParam queryParam) {
		if (rowData!=null) {
			// The user and company are looked up once, before the loop, because every row gets the
			// same two values.
			long currUserId = RequestContext.get().getCurrUserId();
			QFilter filter = new QFilter("id", "=", currUserId);
			String field = "name";
			DynamicObject user = QueryServiceHelper.queryOne("bos_user", field , filter.toArray());
			long userMainOrgId = UserServiceHelper.getUserMainOrgId(currUserId);
			// The main org may be a department, so its company's "id" from this map is what the
			// org name is queried by.
			Map<String,Object> companyfromOrg=OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(userMainOrgId));
			filter = new QFilter("id", "=", companyfromOrg.get("id"));
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", field , filter.toArray());
			for (DynamicObject data : rowData) {
				// This overwrites whatever creator value the query returned, so the grid shows the
				// viewer rather than the record's creator.
				data.set("jrx_createuser", user.get("name"));
				data.set("jrx_createorg", org.get("name"));
				String placeorg = data.getString("jrx_org");
				// Each id is queried on its own. For "11;22;33" where only 11 and 33 exist, the
				// result is "name11;name33", and an id with no match is skipped.
				String[] split = placeorg.split(";");
				String jrx_org=null;
				for (String aa : split) {
					filter = new QFilter("id", "=", aa);
					DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", field , filter.toArray());
					if(queryOne!=null) {
						if (jrx_org==null) {
							jrx_org=queryOne.getString("name");
						}else {
							jrx_org+=";"+queryOne.getString("name");
						}
					}
				}
				// If no id resolves to an org, jrx_org keeps the raw id string.
				if (jrx_org!=null) {
					data.set("jrx_org", jrx_org);
				}
			}
			if (delectrow!=0) {
				delectrow=0;
			}
		}
		// This runs even when rowData is null, so a null result replaces the page's earlier rows
		// and the save branch then does nothing.
		rowDatas=rowData;
		pagedata.put(getView().getPageId(),rowData);
	}
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Without this removal the static map would keep the rows of closed pages indefinitely.
		pagedata.remove(getView().getPageId());
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The rows are reloaded from the page-keyed map before any branch uses them.
		rowDatas=pagedata.get(getView().getPageId());
		String key=e.getOperateKey();
		if ("save".equals(key)) {
			if (rowDatas!=null) {
				DynamicObject clientinbase=BusinessDataServiceHelper.newDynamicObject("jrx_clientinbase");
				// The new header is created with status "C" and enabled.
				clientinbase.set("status","C");
				clientinbase.set("enable", "1");
				DynamicObjectCollection clientinent = clientinbase.getDynamicObjectCollection("jrx_clientinent");
				// Each cached row becomes one entry line, with the six fields copied under the
				// same names.
				for (DynamicObject data : rowDatas) {
					DynamicObject addNew = clientinent.addNew();
					addNew.set("jrx_createorg", data.get("jrx_createorg"));
					addNew.set("jrx_createdate",data.get("jrx_createdate"));
					addNew.set("jrx_createuser", data.get("jrx_createuser"));
					addNew.set("jrx_code", data.get("jrx_code"));
					addNew.set("jrx_clientname",data.get("jrx_clientname"));
					addNew.set("jrx_org", data.get("jrx_org"));
				}
				SaveServiceHelper.saveOperate("jrx_clientinbase", new DynamicObject[] { clientinbase},
						OperateOption.create());
			}
		}else if ("delete".equals(key)) {
			ReportList control=(ReportList) getControl("reportlistap");
			// Selected row indexes come from the grid control's entry state. When none are
			// selected, an error notification is shown instead.
			int[] selectedRows = control.getEntryState().getSelectedRows();
			if (selectedRows.length>0) {
				if (rowDatas!=null) {
					DynamicObject dynamicObject = rowDatas.get(selectedRows(0));
					getModel().getValue("jrx_deletename");
				}
			}else {
				getView().showErrorNotification("\u7487\u70fd\ufffd\u590b\u5ae8\u95c7\ufffd\u7455\u4f78\u57b9\u95c4\u3087\u6b91\u93c1\u7248\u5d41\u951b\ufffd");
			}
		}
	}
	private int selectedRows(int i) {
		return 0;
	}
}
