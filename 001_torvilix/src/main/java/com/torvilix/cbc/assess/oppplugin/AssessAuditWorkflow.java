/*
 * Copies the current user's name into the assessment bill's jrx_assesser field when a workflow
 * reaches one of three named review steps. The workflow's business key is the bill's primary key
 * as a string. The bill is saved whenever a business key is present, whether or not a step
 * matched.
 */
package com.torvilix.cbc.assess.oppplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class AssessAuditWorkflow implements IWorkflowPlugin {
	@Override
	public void notify(AgentExecution execution) {
		AgentTask currentTask = execution.getCurrentTask();
		String workname = currentTask.getName().getLocaleValue_zh_CN();

		if (execution.getBusinessKey() != null) {
			String pk = execution.getBusinessKey();
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_customerassess");
			if ("业务部门评估".equals(workname) ||"财务部门评估".equals(workname) ||"客户信用管理部门核对及修改".equals(workname)) {
				// Each matching step adds the user name followed by ";" to any existing text, so
				// two reviewers u1 then u2 leave "u1;u2;".
				if(obj.get("jrx_assesser")!=null && !obj.get("jrx_assesser").equals(""))
				obj.set("jrx_assesser",obj.get("jrx_assesser") +RequestContext.get().getUserName()+ ";");
				else obj.set("jrx_assesser", RequestContext.get().getUserName()+";");
				}
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
	}
}
