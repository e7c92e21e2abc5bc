/*
 * When a new record is created, fills jrx_responsibilitydep with the department on the first row
 * of the creator's user entry. It loads the full bos_user record to read those entryentity rows.
 * Nothing is set when there is no creator or the user has no department rows.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MajorprojectriskFormEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 责任部门默认当前人员部门
		DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
		if (user != null) {
			DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
			DynamicObjectCollection orgent = bos_user.getDynamicObjectCollection("entryentity");
			if (orgent.size() > 0) {
				this.getModel().setValue("jrx_responsibilitydep", orgent.get(0).get("dpt"));
			}
		}
	}
}
