/*
 * Drives the edit form of an investment project. On new or empty bills it seeds fixed phase rows
 * into the milestone and non-milestone entries. It keeps the mandatory flags on several date and
 * text fields in step with the jrx_emphasis, jrx_pcainvet and jrx_whetherovsein values. Phase
 * fields open a filtered jrx_investstage list, and the chosen stage name comes back through
 * closedCallBack. A copy made while a bill number waits in the distributed "customRegion" cache
 * becomes a new version of that bill. The copy takes the bill's dates, budget and entries and a
 * raised version number. A later successful save or submit then clears jrx_edition on the bill it
 * came from.
 */
package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class InvestProjectEditFormplugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The current user's main organisation fills both org and jrx_branch on a new bill.
		String userID = RequestContext.get().getUserId();
		long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
		getModel().setValue("org", Long.valueOf(detpID));
		getModel().setValue("jrx_branch", Long.valueOf(detpID));
		// A new bill always gets the full set of seeded phase rows in both entries.
		milestone();
		nomilestone();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rows are seeded only when an entry is empty, so reopening a saved bill does not add the
		// fixed phases a second time.
		DynamicObjectCollection milestoneent = getModel().getEntryEntity("jrx_milestone");
		if (milestoneent.size() == 0) {
			milestone();
		}
		DynamicObjectCollection nomilestoneent = getModel().getEntryEntity("jrx_nomilestone");
		if (nomilestoneent.size() == 0) {
			nomilestone();
		}
		landmark();
	}

	/**
	 * Appends one row to jrx_milestone per array element and writes the element into
	 * jrx_definitionphase. Calling it twice doubles the rows, which is why afterBindData checks
	 * for an empty entry first.
	 */
	private void milestone() {
		String[] milestone = { "", "",
				"", "",
				"", "" };
		for (String string : milestone) {
			int row = getModel().createNewEntryRow("jrx_milestone");
			getModel().setValue("jrx_definitionphase", string, row);
		}
	}

	/**
	 * Same as milestone, but for the jrx_nomilestone entry and its jrx_nodefinitionphase field.
	 */
	private void nomilestone() {
		String[] nomilestone = { "",
				"", "", "",
				"" };
		for (String string : nomilestone) {
			int row = getModel().createNewEntryRow("jrx_nomilestone");
			getModel().setValue("jrx_nodefinitionphase", string, row);
		}
	}

	/**
	 * Changes the mandatory flag on both the edit control and its bound DateProp for each field,
	 * so the two are set in the same way every time.
	 */
	private void landmark() {
		boolean emphasis = (boolean) getModel().getValue("jrx_emphasis");

		// With emphasis set, the milestone start and end dates are required and the non-milestone
		// ones are not; without it, the reverse holds.
		if (emphasis) {
			DateEdit starttime = (DateEdit) getView().getControl("jrx_starttime");
			starttime.setMustInput(true);
			DateProp sta = (DateProp) starttime.getProperty();
			sta.setMustInput(true);

			DateEdit endtime = (DateEdit) getView().getControl("jrx_endtime");
			endtime.setMustInput(true);
			DateProp end = (DateProp) endtime.getProperty();
			end.setMustInput(true);

			DateEdit nostart = (DateEdit) getView().getControl("jrx_nostarttime");
			nostart.setMustInput(false);
			DateProp notsta = (DateProp) nostart.getProperty();
			notsta.setMustInput(false);

			DateEdit noendtime = (DateEdit) getView().getControl("jrx_noendtime");
			noendtime.setMustInput(false);
			DateProp noend = (DateProp) noendtime.getProperty();
			noend.setMustInput(false);

		} else {
			DateEdit starttime = (DateEdit) getView().getControl("jrx_starttime");
			starttime.setMustInput(false);
			DateProp sta = (DateProp) starttime.getProperty();
			sta.setMustInput(false);

			DateEdit endtime = (DateEdit) getView().getControl("jrx_endtime");
			endtime.setMustInput(false);
			DateProp end = (DateProp) endtime.getProperty();
			end.setMustInput(false);

			DateEdit nostart = (DateEdit) getView().getControl("jrx_nostarttime");
			nostart.setMustInput(true);
			DateProp notsta = (DateProp) nostart.getProperty();
			notsta.setMustInput(true);

			DateEdit noendtime = (DateEdit) getView().getControl("jrx_noendtime");
			noendtime.setMustInput(true);
			DateProp noend = (DateProp) noendtime.getProperty();
			noend.setMustInput(true);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// The bill number is keyed by "billno" plus the parent page id, so only a copy opened from
		// that page picks it up.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("customRegion");
		String no = (String) cache.get("billno" + getView().getFormShowParameter().getParentPageId());
		// With no cached number the copy stays an ordinary copy, and nothing below runs.
		if (no == null) {
			return;
		}
		getModel().setValue("jrx_numberno", no);
		QFilter qFilter = new QFilter("billno", "=", no);
		// The first load finds the source bill by billno, and the second reloads it by key as a
		// full jrx_investproject object, so its entries can be read.
		DynamicObject man = BusinessDataServiceHelper.loadSingle("jrx_investproject", "", qFilter.toArray());
		DynamicObject query = BusinessDataServiceHelper.loadSingle(man.get(""), "jrx_investproject");
		getModel().setValue("jrx_predictstarttime", query.get("jrx_predictstarttime"));
		getModel().setValue("jrx_predictcolatime", query.get("jrx_predictcolatime"));
		getModel().setValue("jrx_budgety", query.get("jrx_budgety"));

		DynamicObjectCollection yearlybudget = query.getDynamicObjectCollection("jrx_yearlybudget");
		// Values are copied by row index, so row i of the copy gets row i of the source.
		for (int i = 0; i < yearlybudget.size(); i++) {
			getModel().setValue("", yearlybudget.get(i).get(""), i);
		}

		// Only the start and end dates are copied here; the phase names come from the rows seeded
		// when the copy was created.
		DynamicObjectCollection milestone = query.getDynamicObjectCollection("jrx_milestone");
		for (int i = 0; i < milestone.size(); i++) {
			getModel().setValue("jrx_starttime", milestone.get(i).get("jrx_starttime"), i);
			getModel().setValue("jrx_endtime", milestone.get(i).get("jrx_endtime"), i);
		}

		DynamicObjectCollection nomilestone = query.getDynamicObjectCollection("jrx_nomilestone");
		for (int i = 0; i < nomilestone.size(); i++) {
			getModel().setValue("jrx_nostarttime", nomilestone.get(i).get("jrx_nostarttime"), i);
			getModel().setValue("jrx_noendtime", nomilestone.get(i).get("jrx_noendtime"), i);
		}
		// The cache entry is removed once used, so a later copy from the same parent page starts
		// as a plain copy.
		cache.remove("billno" + getView().getFormShowParameter().getParentPageId());
		// Only the last character of the version is treated as a number, and it must be a digit.
		// For example, "V1" becomes "V2", and "V9" becomes "V10", after which "V10" splits into
		// "V1" and "0" and becomes "V11".
		String versions = query.get("jrx_versions").toString();
		Object front = versions.substring(0, versions.length() - 1);
		Object behind = versions.substring(versions.length() - 1, versions.length());
		int sub = Integer.parseInt((String) behind);
		sub++;
		getModel().setValue("jrx_versions", front.toString() + sub);
		getModel().setValue("jrx_projectleader", query.get("jrx_projectleader"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The flag rules below run on every property change, whichever field changed.
		int row = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		// jrx_pcainvet decides whether jrx_Addnextyincome or jrx_prjrunresult is required, and a
		// null value leaves both flags as they were.
		String pcainvet = (String) getModel().getValue("jrx_pcainvet");
		if (pcainvet != null) {
			if ("".equals(pcainvet) || "".equals(pcainvet)) {
				TextEdit plan = (TextEdit) getView().getControl("jrx_Addnextyincome");
				plan.setMustInput(true);
				TextEdit plan1 = (TextEdit) getView().getControl("jrx_prjrunresult");
				plan1.setMustInput(false);
			} else {
				TextEdit plan = (TextEdit) getView().getControl("jrx_prjrunresult");
				plan.setMustInput(true);
				TextEdit plan1 = (TextEdit) getView().getControl("jrx_Addnextyincome");
				plan1.setMustInput(false);
			}
		}

		// Exactly one of the overseas site and the domestic site is required, and the other is
		// cleared, so a bill never keeps both.
		Boolean reg = (Boolean) getModel().getValue("jrx_whetherovsein");
		if(reg){
			TextEdit plan = (TextEdit) getView().getControl("jrx_prjovsesite");
			plan.setMustInput(true);
			TextEdit plan1 = (TextEdit) getView().getControl("jrx_prjchursite");
			plan1.setMustInput(false);
			getModel().setValue("jrx_prjchursite", null);
		}else{
			TextEdit plan = (TextEdit) getView().getControl("jrx_prjovsesite");
			plan.setMustInput(false);
			TextEdit plan1 = (TextEdit) getView().getControl("jrx_prjchursite");
			plan1.setMustInput(true);
			getModel().setValue("jrx_prjovsesite", null);
		}

		// A change to either predicted date re-checks the pair.
		if ("jrx_predictstarttime".equals(name)) {
			beginDateAndEndDateCompare();
		} else if ("jrx_predictcolatime".equals(name)) {
			beginDateAndEndDateCompare();
		}

		// Mandatory date flags switch as soon as jrx_emphasis changes, not only when the bill is
		// bound.
		if ("jrx_emphasis".equals(name)) {
			landmark();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String[] str = new String[] { "" };
		addClickListeners(str);

		// The phase fields react to clicks by opening a stage picker instead of taking free text.
		String[] str1 = new String[] { "jrx_definitionphase" };
		addClickListeners(str1);
		String[] str2 = new String[] { "jrx_nodefinitionphase" };
		addClickListeners(str2);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Runs only for save and submit, and only when the operation succeeded.
		if (key.equals("save") || key.equals("submit")) {
			boolean success = e.getOperationResult().isSuccess();
			if (!success) {
				return;
			}
			Object number = getModel().getValue("jrx_numberno");
			boolean edition = (boolean) getModel().getValue("jrx_edition");
			// Only a bill made by the versioned copy above carries jrx_numberno. jrx_edition must
			// also be set for the source bill to change.
			if (!number.equals("") && !number.equals(null) && edition) {
				QFilter qFilter = new QFilter("billno", "=", number);
				DynamicObject man = BusinessDataServiceHelper.loadSingle("jrx_investproject", "", qFilter.toArray());
				DynamicObject query = BusinessDataServiceHelper.loadSingle(man.get(""), "jrx_investproject");
				// Clearing jrx_edition on the source bill and saving it directly updates the
				// stored bill outside this form.
				query.set("jrx_edition", false);
				SaveServiceHelper.update(query);
			}
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control con = (Control) e.getSource();
		String key = con.getKey();
		// Both branches open the same filtered jrx_investstage list, which shows one selection at
		// a time. Only the callback id differs, and closedCallBack uses it to pick the field to
		// fill.
		if (key.equals("jrx_definitionphase")) {
			ListShowParameter showParameter = ShowFormHelper
					.createShowListForm("jrx_investstage", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "stage"));
			QFilter qFilter = new QFilter("enable", "", "1");
			qFilter.and("status", "=", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			getView().showForm(showParameter);
		} else if ("jrx_nodefinitionphase".equals(key)) {
			ListShowParameter showParameter = ShowFormHelper
					.createShowListForm("jrx_investstage", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "nostage"));
			QFilter qFilter = new QFilter("enable", "", "1");
			qFilter.and("status", "=", "");
			showParameter.getListFilterParameter().setFilter(qFilter);
			getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (actionId.equals("stage")) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if (select != null) {
				// Only the first selected row is used, and a closed picker with no return data
				// leaves the field unchanged.
				Object primary = select.get(0).getPrimaryKeyValue();
				QFilter filters = new QFilter("", "=", primary);
				DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_investstage", "id,name", filters.toArray());
				getModel().setValue("jrx_definitionphase", queryOne.get("name"));
			}
		} else if ("nostage".equals(actionId)) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if (select != null) {
				Object primary = select.get(0).getPrimaryKeyValue();
				QFilter filters = new QFilter("", "=", primary);
				DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_investstage", "id,name", filters.toArray());
				getModel().setValue("jrx_nodefinitionphase", queryOne.get("name"));
			}
		}
	}

	/**
	 * Does nothing until both predicted dates are filled. When CBDUtils.dateCompareTo returns
	 * false for the pair, both dates are cleared together and a tip is shown.
	 */
	public void beginDateAndEndDateCompare() {
		Date beginDate = (Date) getModel().getValue("jrx_predictstarttime");
		Date endDate = (Date) getModel().getValue("jrx_predictcolatime");
		if (beginDate == null || endDate == null) {
			return;
		}
		boolean dateCompareTo = CBDUtils.dateCompareTo(beginDate, endDate);
		if (!dateCompareTo) {
			getModel().setValue("jrx_predictstarttime", null);
			getModel().setValue("jrx_predictcolatime", null);
			getView()
					.showTipNotification("");
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		if (sourceData == null || sourceData.size() <= 0) {
			return;
		}
		// Each non-empty imported row has jrx_budgety set to the current date, which replaces any
		// value in the import data.
		sourceData.put("jrx_budgety", new Date());
	}

}
