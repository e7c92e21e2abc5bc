/*
 * Before each list operation runs, the handler calls the base step, casts the event source to a
 * FormOperate and reads its operation key.
 */
package com.torvilix.cbc.projectfinalcost.formplugin.list;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class ProjectfinalcostListFormplugin extends AbstractListPlugin {
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate)e.getSource();
		formOperate.getOperateKey();	// 操作的功能标识
	}
}
