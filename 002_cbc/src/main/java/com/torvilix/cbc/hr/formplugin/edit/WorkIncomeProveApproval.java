/*
 * On a new form, reloads the creator's bos_user record and sets jrx_department to the dpt of the
 * first entry not marked part-time. If every entry is part-time, the department is left unset.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkIncomeProveApproval extends AbstractFormPlugin {

	//新建表单获得部门
	@Override
	public void afterCreateNewData(EventObject e) {
		//用户
		DynamicObject user = (DynamicObject)this.getModel().getValue("creator");
		// Reloading by id gives the full user record, including its entryentity rows.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");

		//分录
		DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");

		// Part-time entries are skipped; the first main entry's dpt is used.
		for (DynamicObject dynamicObject : obj_dept) {
			if (dynamicObject.getBoolean("ispartjob")) {
				continue;
			}
			DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");

			this.getModel().setValue("jrx_department", Obj_dept);
			break;
		}

		super.afterCreateNewData(e);
	}
}
