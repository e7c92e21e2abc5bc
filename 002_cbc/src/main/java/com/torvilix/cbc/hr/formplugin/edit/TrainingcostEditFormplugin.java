/*
 * On a new bill, fills jrx_userorg and jrx_function with the department and position from the
 * creator's first job entry. Nothing is set when there is no creator or the creator has no
 * entries.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 培训费用
 *
 */
public class TrainingcostEditFormplugin extends AbstractBillPlugIn {
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		if(null!=creator) {
			DynamicObjectCollection entryentity = creator.getDynamicObjectCollection("entryentity");
			if(entryentity.size()>0) {
				// Only the first entry is used, whether or not it is a part-time job.
				DynamicObject data=entryentity.get(0);
				this.getModel().setValue("jrx_userorg", data.get("dpt"));
				this.getModel().setValue("jrx_function", data.get("position"));
			}
			
		}
		
		
	}
	
	

}
