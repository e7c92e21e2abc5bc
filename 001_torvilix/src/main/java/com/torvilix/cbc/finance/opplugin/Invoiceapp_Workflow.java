/*
 * Workflow plugin that, when notified, writes the current task's assignee id into jrx_drawer on
 * the business record the process runs on, then saves that record. The business key is parsed as a
 * Long primary key, and nothing changes when it is null.
 */
package com.torvilix.cbc.finance.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 发票申请流程插件类
 */
public class Invoiceapp_Workflow implements IWorkflowPlugin {

	@Override
	public void notify(AgentExecution execution) {
		IWorkflowPlugin.super.notify(execution);
		AgentTask currentTask = execution.getCurrentTask();
		Long assigneeId = currentTask.getAssigneeId();
		if (execution.getBusinessKey() != null) {
			String pk = execution.getBusinessKey();
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());
			obj.set("jrx_drawer", assigneeId);//制单人员
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
	}

}
