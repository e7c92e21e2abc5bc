/*
 * Lets the user pick export templates from a list limited to one business object and returns the
 * chosen keys to the form that opened it. The opener passes BillTypeId and TemplateType as custom
 * parameters. afterCreateNewData filters the list by BillTypeId. click either returns the
 * selection or opens a form for a new template, and closedCallBack reloads the list when a child
 * form closes. Clicking a row's name opens that template for editing.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JrxSelectExportTemplatePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		// Without these registrations, click and hyperLinkClick are not called for these controls.
		this.addClickListeners(new String[]{"jrx_btnok", "jrx_newtemplate"});
		BillList list = (BillList)this.getControl("jrx_billlistap");
		list.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		BillList list = (BillList)this.getControl("jrx_billlistap");
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		FilterParameter filterParameter = new FilterParameter();
		String templateType = (String)showParameter.getCustomParam("TemplateType");
		// BillTypeId is looked up as an entity number in bos_entityobject. The list then shows
		// only rows whose bizobject equals that entity's primary key.
		QFilter filter = new QFilter("number", "=", showParameter.getCustomParam("BillTypeId"));
		DynamicObject billTypeId = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter[]{filter});
		filterParameter.setFilter(new QFilter("bizobject", "=", billTypeId.getPkValue()));
		list.setQueryFilterParameter(filterParameter);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		byte action = -1;
		// Each case is confirmed with equals, so only the exact keys set an action. Any other key
		// leaves -1 and nothing happens.
		switch(key.hashCode()) {
		case 440369257:
			if (key.equals("jrx_btnok")) {
				action = 0;
			}
			break;
		case 1782450315:
			if (key.equals("jrx_newtemplate")) {
				action = 1;
			}
		}

		Object[] templates;
		BillList billList;
		switch(action) {
		case 0:
			billList = (BillList)this.getView().getControl("jrx_billlistap");
			templates = billList.getSelectedRows().getPrimaryKeyValues();
			// A null or empty selection shows an error and keeps this form open.
			if (templates != null && templates.length != 0) {
				this.getView().returnDataToParent(templates);
				this.getView().close();
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择模板", "SelectExportTemplatePlugin_0", "bos-form-business", new Object[0]));
			}
			break;
		case 1:
			FormShowParameter parameter = new BillShowParameter();
			parameter.setFormId("bos_importtemplate");
			parameter.setStatus(OperationStatus.ADDNEW);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// bindEntityId is read from this page's cache, so it carries a value only if something
			// stored one there earlier.
			parameter.setCustomParam("bindEntityId", this.getPageCache().get("bindEntityId"));
			parameter.setCustomParam("templatetype", this.getView().getFormShowParameter().getCustomParam("TemplateType"));
			parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
			this.getView().showForm(parameter);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Runs for both the "newtemplate" and "viewtemplate" callbacks, because the action id is
		// not checked.
		BillList list = (BillList)this.getControl("jrx_billlistap");
		list.refreshData();
	}

	public void hyperLinkClick(HyperLinkClickEvent e) {
		// Only clicks in the name column open a template, and the row opened is the focused one.
		if ("name".equals(e.getFieldName())) {
			BillList billList = (BillList)this.getView().getControl("jrx_billlistap");
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(billList.getEntityId());
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setPkId(billList.getFocusRowPkId());
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, "viewtemplate"));
			this.getView().showForm(parameter);
		}

	}

}
