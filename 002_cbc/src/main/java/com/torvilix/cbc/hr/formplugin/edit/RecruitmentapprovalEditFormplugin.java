/*
 * Sets the org of a new recruitment approval from the department of the creator's non-part-time
 * entry, and the other overrides only delegate to the base class.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RecruitmentapprovalEditFormplugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Assumes the change set holds at least one entry; an empty one throws
		// ArrayIndexOutOfBoundsException.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		getView();
		getPageCache();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//添加单据时让主业岗位赋值到"所属组织"
		DynamicObject user  = (DynamicObject) getModel().getValue("creator");
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject items : entryentity) {
			//判断是否是兼职
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob){
				getModel().setValue("org", items.get("dpt"));
			}
		}
	}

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
