/*
 * Shows, inside the customer form, a bill list limited to records whose jrx_unifycode equals this
 * customer's societycreditcode and whose jrx_csort.jrx_iesort is "A", and opens a clicked record
 * in a modal form. registerListener makes this plug-in the list's hyperlink listener,
 * beforeBindData sets the filter before data is shown, and hyperLinkClick reads the selected row.
 */
package com.torvilix.cbc.customer.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class CustomerEditFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener{
    @Override
    public void beforeBindData(EventObject e) {
	super.beforeBindData(e);
	Object societycreditcode = this.getModel().getValue("societycreditcode");
	BillList billlist = (BillList)this.getView().getControl("jrx_billlistap");
	// Both conditions must hold: the and call narrows the unify-code match to category "A"
	// records.
	QFilter filter = new QFilter("jrx_unifycode", QCP.equals,societycreditcode);
	filter.and("jrx_csort.jrx_iesort", QCP.equals, "A");
	billlist.setFilter(filter);
    }
    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
	//列表点击监听
	BillList billlist = (BillList)this.getControl("jrx_billlistap");
	billlist.addHyperClickListener(this);
    }
    //列表点击事件
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
	Tab tabap = this.getControl("tabap");
	String tab = tabap.getCurrentTab();
	BillList billlist = null;
	// Only the jrx_tabpageap tab maps to a list; on any other tab billlist stays null and the
	// click does nothing.
	switch (tab) {
	case "jrx_tabpageap":
	    billlist = (BillList)this.getView().getControl("jrx_billlistap");
		break;
	}
	if(billlist !=null) {
	    ListSelectedRow listSelectedRow = billlist.getCurrentSelectedRowInfo();
	    if(listSelectedRow!=null) {
		    //点击行信息的Id
	    	BaseShowParameter showparameter = new BaseShowParameter();
	    	// The same primary key goes into pkId and into the custom param "id".
	    	showparameter.setPkId(listSelectedRow.getPrimaryKeyValue());
	    	showparameter.setFormId(billlist.getEntityId());
	    	showparameter.getOpenStyle().setShowType(ShowType.Modal);
	    	showparameter.setCustomParam("id",listSelectedRow.getPrimaryKeyValue());
	    	this.getView().showForm(showparameter);
		}
	}
    }
}
