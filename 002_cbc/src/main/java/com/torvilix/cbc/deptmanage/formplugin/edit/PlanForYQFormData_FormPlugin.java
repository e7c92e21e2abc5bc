/*
 * Before a save, stamps each entryentity row with the header's creator and org and sets its
 * jrx_billstatus to "A", so the rows carry these values when saved.
 */
package com.torvilix.cbc.deptmanage.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PlanForYQFormData_FormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	super.beforeDoOperation(args);
	FormOperate source = (FormOperate) args.getSource();
	String operateKey = source.getOperateKey();
	if("save".equals(operateKey)) {
	    // Operations other than save pass through untouched; an empty entry means the save changes
	    // nothing here.
	    DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
	    DynamicObject user = (DynamicObject) getModel().getValue("creator");
	    DynamicObject org = (DynamicObject) getModel().getValue("org");
	    for (DynamicObject item : entry) {
		item.set("jrx_fcreator", user);
		item.set("jrx_org", org);
		item.set("jrx_billstatus", "A");
	    }
	    
	}
    }
}
