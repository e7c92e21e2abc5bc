/*
 * Drives a training record form. On a new record it sets org from the creator's job entries. The
 * fields jrx_trainplan and jrx_lecturer act as click targets that open filtered list pickers, and
 * each picker's callback is tagged with an action id. closedCallBack matches that id, queries the
 * picked record by primary key, and writes its bill number or user name into the field as plain
 * text.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TrainimpEditPlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {		
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();		
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		
		
	}
	@Override
	public void afterCreateNewData(EventObject e) {		
		super.afterCreateNewData(e);
		
		// The creator is dereferenced directly, so it must be set when new data is created.
		DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
		
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		// Every entry that is not a part-time job overwrites org, so with several full-time
		// entries the last one wins. With none, org keeps its default.
		for(DynamicObject items:entryentity) {
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob) {
				this.getModel().setValue("org",items.get("dpt"));
			}
		}
		
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);	
		
		// click only reacts to keys registered here, so a new picker field needs both a listener
		// here and a branch in click.
		this.addClickListeners(new String[] {"jrx_trainplan"});
		this.addClickListeners(new String[] {"jrx_lecturer"});
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control con = (Control)evt.getSource();
		String key = con.getKey();		
		
		if("jrx_trainplan".equals(key)) {	//选择培训计划	
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_trainplan", false);
			// The action id trainplan must match the string tested in closedCallBack. Only plans
			// with billstatus C are listed.
			showParameter.setCloseCallBack(new CloseCallBack(this, "trainplan"));	
			QFilter qFilter = new QFilter("billstatus","=","C");			
			showParameter.getListFilterParameter().setFilter(qFilter);		
			this.getView().showForm(showParameter);	
		}
		
		if("jrx_lecturer".equals(key)) {	//选择讲师	
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
			// The action id user must match the string tested in closedCallBack.
			showParameter.setCloseCallBack(new CloseCallBack(this, "user"));	
			// Lists only users whose enable value is in 1 and whose status is C.
			QFilter qFilter = new QFilter("enable","in","1");	
			qFilter.and("status","=","C");	
			showParameter.getListFilterParameter().setFilter(qFilter);		
			this.getView().showForm(showParameter);	
		}
		
		
		
		
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		// The action id set in click tells which picker closed. A null return data skips the
		// update.
		String actionId = e.getActionId();		
		
		if(actionId.equals("trainplan")) { //培训计划选择返回值
			ListSelectedRowCollection select = (ListSelectedRowCollection) (e.getReturnData());
			
			if (select != null) {
				// Only the first selected row is used. The plan is queried by id for its billno,
				// and that text is stored rather than a reference.
				Object primary=select.get(0).getPrimaryKeyValue();					
				QFilter filters = new QFilter("id", "=", primary);				
				DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_trainplan", "id,billno", filters.toArray());
				
				this.getModel().setValue("jrx_trainplan", queryOne.get("billno"));
			}
			
		}
		
		if(actionId.equals("user")) { //讲师选择返回值
			ListSelectedRowCollection select = (ListSelectedRowCollection) (e.getReturnData());
			
			if (select != null) {	
				
				// Same lookup for the lecturer: the user's name is stored as text, not the user
				// reference.
				Object primary=select.get(0).getPrimaryKeyValue();					
				QFilter filters = new QFilter("id", "=", primary);				
				DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "id,name", filters.toArray());
				
				this.getModel().setValue("jrx_lecturer", queryOne.get("name"));
			}		
			
		}

	}
	
	/**
	 * These overrides only delegate to the base class.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
}
