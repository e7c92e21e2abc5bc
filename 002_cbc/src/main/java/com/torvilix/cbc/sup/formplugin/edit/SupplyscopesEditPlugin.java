/*
 * Lets the "group" field of a supply scope be edited only while it is empty, checked after new
 * data is created and again after binding. Changing the name copies it into jrx_thissupplyofscope.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 供货范围编辑器插件
 *
 *
 */
public class SupplyscopesEditPlugin extends AbstractFormPlugin{
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object value = this.getModel().getValue("group");
		//新增
		if(value == null) {
			// An empty group is taken as a new record, so the field stays editable; once set, it
			// is locked.
			this.getView().setEnable(true, "group");
		}else {
			this.getView().setEnable(false, "group");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object value = this.getModel().getValue("group");
		//新增
		if(value == null) {
			this.getView().setEnable(true, "group");
		}else {
			this.getView().setEnable(false, "group");
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		this.getView();
		this.getPageCache();
		ChangeData[] valueSet = e.getChangeSet();	
		for (int i = 0; i < valueSet.length; i++) {
			valueSet[i].getRowIndex();
			if("name".equals(name)) {
				// The whole current name is copied, so jrx_thissupplyofscope always follows the
				// latest name edit.
				this.getModel().setValue("jrx_thissupplyofscope", this.getModel().getValue("name"));
			}
		}
		
	}
}
