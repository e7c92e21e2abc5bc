/*
 * Edit-form plugin that fills default organisation fields on a new bill and lets the user pick
 * purchase request bills for the jrx_purreq field. A new bill gets the current user's main
 * organisation in jrx_purreqorg and that organisation's company id in jrx_bidfilecompile. Clicking
 * jrx_purreq opens a list of jrx_purreqbillf7 with a close callback; registerListener must wire up
 * that click first. When the list closes, closedCallBack loads each picked row as jrx_purreqbill
 * and writes their bill numbers, comma-joined, back into jrx_purreq.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 中标通知单编辑界面插件 
 */
public class ComfirmBidBillEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener{

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		
	}
		
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String uid = RequestContext.get().getUserId();
		// The user id from the request context is a string, so it is converted to Long before the
		// main-organisation lookup.
		long orgId = UserServiceHelper.getUserMainOrgId(Long.valueOf(uid));
		Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
		getModel().setValue("jrx_bidfilecompile", companyfromOrg.get("id"));
		
		getModel().setValue("jrx_purreqorg",orgId );
	}
	
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		ListShowParameter formShowParameter = null;
		
		Control control = (Control)e.getSource();
		String key = control.getKey();
		if("jrx_purreq".equals(key)) {
			formShowParameter = ShowFormHelper.createShowListForm("jrx_purreqbillf7",true);
			// The callback makes the platform call closedCallBack on this plugin with the selected
			// rows when the list closes.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbillf7"));
			getView().showForm(formShowParameter);
		}
	}
	
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		DynamicObject obj = new DynamicObject() ; 
		Object id = new Object();
		
		if(returnData != null) {
			ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
			StringBuffer buffer_prereq = new StringBuffer();
			for(int i = 0 ; i<li.size();i++) {
				id = li.getPrimaryKeyValues()[i];
				obj = BusinessDataServiceHelper.loadSingle(id, "jrx_purreqbill");
				buffer_prereq.append(obj.get("billno")+",");
			}
			// Each bill number is followed by a comma, so the last character is cut: numbers A and
			// B give "A,B," and then "A,B".
			getModel().setValue("jrx_purreq",buffer_prereq.substring(0,(buffer_prereq.length())-1));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click never fires for jrx_purreq and the selection list cannot
		// open.
		addClickListeners("jrx_purreq");
	}
}
