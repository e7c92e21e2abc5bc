/*
 * Defaults the org field of a new record from a department of the user held in jrx_approveuser.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 软件通用设置-表单插件
 */
public class SoftCommonSetOrgEdit extends AbstractFormPlugin {
	 @Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		DynamicObject userid = (DynamicObject)model.getValue("jrx_approveuser");
		if(userid !=null) {
			DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
			  DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
			   if(!entryentity.isEmpty()) {
				   // isset records whether a main-job row was found. The first row whose ispartjob
				   // is false wins, so rows [part-time D1, main D2] give D2.
				   boolean isset=false;
				   for(DynamicObject dyo:entryentity) {
					 if(!dyo.getBoolean("ispartjob")) {
						 model.setValue("org", dyo.get("dpt"));
						 isset=true;
						 break;
					 }
				   }
				   // When every row is a part-time job, the first row's department is used
				   // instead. As a result, org is set whenever the user has at least one
				   // department row.
				   if(!isset) {
					   model.setValue("org", entryentity.get(0).get("dpt")); 
				   }
			   }
			  
		}
	}

}
