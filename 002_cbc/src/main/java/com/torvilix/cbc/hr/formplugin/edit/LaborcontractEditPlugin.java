/*
 * Fills a labor contract form from a chosen user. Clicking jrx_signname opens a user list. When
 * that list returns a selection, closedCallBack loads the user and copies department, position,
 * name, number, induction date and phone onto the form. propertyChanged copies jrx_inductiondate
 * into jrx_contractstartdate whenever the induction date changes.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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

public class LaborcontractEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs); // 操作执行完成之后的事件
	}
	
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// beforef7 selecting event
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
	    String name = e.getProperty().getName();

	    this.getView();
	    this.getPageCache();
	    ChangeData[] valueSet =  e.getChangeSet();
	    for (int i = 0; i < valueSet.length; i++) {
	    	valueSet[i].getRowIndex();
	    	// The copy repeats for each entry in the change set and writes the same value each
	    	// time.
	    	if ("jrx_inductiondate".equals(name)) {
	    		getModel().setValue("jrx_contractstartdate", getModel().getValue("jrx_inductiondate"));
	    	}
	    }
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		ListShowParameter showParameter = null;
		if ("jrx_signname".equals(key)) {
			// The callback id matches the field key, which is how closedCallBack tells that this
			// list has returned.
			showParameter = ShowFormHelper.createShowListForm("bos_user",false);
			showParameter.setCloseCallBack(new CloseCallBack(this,"jrx_signname"));
			getView().showForm(showParameter);
		}
	}
	
	public void closedCallBack(ClosedCallBackEvent c) {
		super.closedCallBack(c);
		String actionId = c.getActionId();
		Object returnData = c.getReturnData();
		// When the return data is null, the form is left unchanged.
		if ("jrx_signname".equals(actionId) && returnData != null) {
			ListSelectedRowCollection li = (ListSelectedRowCollection)returnData;
			// Only the first selected key is used, even if more rows come back.
			Object id = li.getPrimaryKeyValues()[0];
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bos_user");
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
			
			for (DynamicObject items : entryentity) {
				boolean ispartjob = items.getBoolean("ispartjob");
				// Department and position come from rows that are not part-time. If there are
				// several, the last one wins.
				if (!ispartjob) {
					this.getModel().setValue("jrx_inductiondept", items.get("dpt"));
					this.getModel().setValue("jrx_position", items.get("position"));
				}
			}
			
			this.getModel().setValue("jrx_signname", obj.get("name"));
			this.getModel().setValue("jrx_employeecode", obj.get("number"));
			// This is the value that propertyChanged copies into jrx_contractstartdate.
			this.getModel().setValue("jrx_inductiondate", obj.get("jrx_inductiondate"));
			this.getModel().setValue("jrx_phone", obj.get("phone"));
		}
	}

	public void registerListener( EventObject e) {
		super.registerListener(e); // listener register
		// Without this, click is never called for jrx_signname.
		addClickListeners(new String[]{"jrx_signname"});
	}
}
