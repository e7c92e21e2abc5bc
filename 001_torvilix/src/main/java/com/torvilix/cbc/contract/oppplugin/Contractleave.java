/*
 * Workflow plugin that, when notified, loads the approval bill named by the process business key
 * and finds the contract whose number equals the approval's contract number. It copies three
 * fields into that contract, saves it, and then copies attachments from two approval panels into
 * the matching contract panels. Nothing happens if either bill is missing or the approval has no
 * contract number.
 */
package com.torvilix.cbc.contract.oppplugin;

import com.torvilix.att.AttachmentUntil;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class Contractleave implements IWorkflowPlugin{
    @Override
	public void notify(AgentExecution execution)  {
		IWorkflowPlugin.super.notify(execution);
		String businessKey = execution.getBusinessKey();
		DynamicObject capproval = BusinessDataServiceHelper.loadSingle(businessKey, "jrx_capproval");
		if(capproval!=null) {
			Object object = capproval.get("jrx_cno");
			if(object!=null) {
				QFilter qFilter = new QFilter("number", "=", object);
				// Only the id and the three fields overwritten below are loaded.
				DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "id,jrx_ctrdate,jrx_signdate,jrx_ctrnum", qFilter.toArray());
				if(contractinfo!=null) {
					Object id = contractinfo.getPkValue();
					contractinfo.set("jrx_ctrdate", capproval.get("jrx_ctrdate"));
					contractinfo.set("jrx_signdate", capproval.get("jrx_signdate"));
					contractinfo.set("jrx_ctrnum", capproval.get("jrx_ctrnum"));
					SaveServiceHelper.save(new DynamicObject[] {contractinfo});
					
					// The contract is saved before attachments are copied. The general panel goes
					// to jrx_attachmentpanelap, and the jrx_tosigna panel goes to jrx_contractqdj.
					List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_capproval", capproval.getPkValue(), "attachmentpanel");
					AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", contractinfo.getPkValue(), "jrx_attachmentpanelap", attachments);
					
					attachments = AttachmentServiceHelper.getAttachments("jrx_capproval", capproval.getPkValue(), "jrx_tosigna");
					AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", contractinfo.getPkValue(), "jrx_contractqdj", attachments);
				}
			}
		}
	}
}
