/*
 * On a new training plan, sets org from the creator's job entries. Every other override only
 * delegates to the base class.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TrainplanEditFormplugin extends AbstractFormPlugin {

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
		// Each entry that is not a part-time job overwrites org, so with two full-time entries the
		// later one in the collection wins. With none, org keeps its default.
		for(DynamicObject items:entryentity) {
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob) {
				this.getModel().setValue("org",items.get("dpt"));
			}
		}
	
	
	}
	/**
	 * This override and those below add no behaviour beyond the base class.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
}
