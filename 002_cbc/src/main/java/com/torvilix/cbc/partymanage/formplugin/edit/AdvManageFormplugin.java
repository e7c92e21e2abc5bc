/*
 * Blocks saving while the attachment panel holds no attachment, and on a new record fills org from
 * the department of the user in jrx_applier.
 */
package com.torvilix.cbc.partymanage.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdvManageFormplugin extends AbstractFormPlugin{
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate op = (FormOperate)args.getSource();
		String key = op.getOperateKey();
		//保存
		if("save".equals(key)) {
			AttachmentPanel att = (AttachmentPanel)this.getView().getControl("attachmentpanel");
			// Only the save operation is checked; an empty panel shows a notification and cancels
			// it.
			if(att.getAttachmentData().size() == 0) {
				this.getView().showErrorNotification("\u7487\u8702\u7b02\u6d7c\u72bb\u6aae\u6d60\u8bb9\u7d12");
				args.setCancel(true);
			}
		}
		super.beforeDoOperation(args);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		//人员带出部门
		DynamicObject obj = (DynamicObject)this.getModel().getValue("jrx_applier");
		if(obj != null) {
			QFilter filter = new QFilter("id", "=", obj.getPkValue());
			// Reads the department column of the applier's entry rows; queryOne yields a single
			// row, so a user with several rows contributes only one department.
			DynamicObject dyo = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt", new QFilter[]{filter});
			this.getModel().setValue("org", dyo.get("entryentity.dpt"));
		}
		
		super.afterCreateNewData(e);
	}
}
