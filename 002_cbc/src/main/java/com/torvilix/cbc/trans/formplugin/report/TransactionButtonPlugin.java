/*
 * Lets the user save the rows of a report query as a new jrx_transactionbill record by pressing a
 * toolbar button. processRowData stores each page's latest rows in a static map keyed by page id
 * and resets the isSave page-cache flag to "no". Pressing jrx_savebar shows an error when the flag
 * is "yes" and otherwise asks for confirmation. A Yes answer runs saveData, which copies the
 * stored rows into bill entries, saves the bill and sets the flag to "yes". A query must therefore
 * run before a save, and each query result can be saved only once until the next query.
 */
package com.torvilix.cbc.trans.formplugin.report;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransactionButtonPlugin extends AbstractReportFormPlugin implements ItemClickListener {

	/**
	 * Set from pagedata on each save; nothing else in this class reads it.
	 */
	private DynamicObjectCollection rowDatas = null;

	// Rows kept per page between requests, released with the page.
	private static final Map<String, DynamicObjectCollection> pagedata = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Without this removal, the static map would keep each closed page's rows for as long as
		// the class stays loaded.
		pagedata.remove(getView().getPageId());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// itemClick below receives toolbar clicks only because this listener is added to the
		// toolbarap control here.
		Toolbar toolbar = getView().getControl("toolbarap");
		toolbar.addItemClickListener(this);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		return super.verifyQuery(queryParam);
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// The entry is replaced on every query, so a save always uses the latest rows, and
		// resetting the flag to "no" lets new rows be saved even after an earlier save.
		pagedata.put(getView().getPageId(), rowData);
		this.getPageCache().put("isSave", "no");

	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		if ("jrx_savebar".equals(itemKey)) {
			// A missing flag (null) is treated like "no", so the confirmation dialog is shown.
			String isSave = this.getPageCache().get("isSave");
			if ("yes".equals(isSave)) {

				getView().showErrorNotification("\u8930\u64b3\u58a0\u93c1\u7248\u5d41\u5bb8\u53c9\u58bd\u741b\u5c83\u7e43\u6dc7\u6fc6\u74e8");
			} else {
				// This callback id is the one checked in confirmCallBack, which ties the dialog's
				// answer to this button.
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
				getView().showConfirm("\u93ae\u3127\u2018\u7481\u3089\u6e36\u7455\u4f77\u7e5a\u701b\u6a3a\u7d8b\u9353\u5d86\u669f\u93b9\ue1bc\u60a7\u951b\ufffd", MessageBoxOptions.YesNo, confirmCallBackListener);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes answer to this button's dialog saves; a No answer or any other dialog leaves
		// the data and the flag unchanged.
		if (StringUtils.equals("jrx_savebar", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			saveData();
		}
	}

	private void saveData() {
		rowDatas = pagedata.get(getView().getPageId());
		// Null means no query has filled this page's entry yet or the entry was released; an empty
		// result is not null and still saves a bill with no entry rows.
		if (rowDatas == null) {
			getView().showErrorNotification("请先查询数据");
			return;
		}
		DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_transactionbill");

		// The bill number comes from the coding rule for jrx_transactionbill, evaluated against
		// the new, still empty object.
		String number = CodeRuleServiceHelper.getNumber("jrx_transactionbill", dataInfo, null);
		dataInfo.set("billno", number);
		dataInfo.set("createtime", new Date());
		// EntryField
		DynamicObjectCollection entryColl = dataInfo.getDynamicObjectCollection("jrx_entryentity");
		DynamicObjectType entryType = entryColl.getDynamicObjectType();

		// Each entry copies the same eight row keys one to one, and seq is 1-based, so the row at
		// index 0 gets seq 1 and the row at index 4 gets seq 5.
		for (int i = 0; i < rowDatas.size(); i++) {
			DynamicObject rowObj = rowDatas.get(i);
			DynamicObject entryInfo = new DynamicObject(entryType);
			entryInfo.set("seq", i + 1);
			entryInfo.set("jrx_opname", rowObj.getString("jrx_opname"));
			entryInfo.set("jrx_contractinfo", rowObj.get("jrx_contractinfo"));
			entryInfo.set("jrx_signperson", rowObj.get("jrx_signperson"));
			entryInfo.set("jrx_signdate", rowObj.getDate("jrx_signdate"));
			entryInfo.set("jrx_createorg", rowObj.get("jrx_createorg"));
			entryInfo.set("jrx_csort", rowObj.get("jrx_csort"));
			entryInfo.set("jrx_status", rowObj.get("jrx_status"));
			entryInfo.set("jrx_ctrdate", rowObj.get("jrx_ctrdate"));
			entryColl.add(entryInfo);
		}
		// The bill and all its entries are saved in one call, and the flag is set only afterwards,
		// so it becomes "yes" only if the save returns without throwing.
		SaveServiceHelper.save(new DynamicObject[] { dataInfo });
		getView().showSuccessNotification("\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db");
		this.getPageCache().put("isSave", "yes");
	}

}
