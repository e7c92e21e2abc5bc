/*
 * Workflow plugin that stamps the bill behind the business key with the current user's id in
 * jrx_auditor and the current time in auditdate, then saves it.
 */
package com.torvilix.cbc.hr.oppplugin.workflow;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 *
 *功能：记录单据的审批人和审批日期 <br>
 *
 */
public class EmplyeetestAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        if(execution.getBusinessKey() != null) {
            //单据主键
            String pk = execution.getBusinessKey();
            // The entity comes from the execution rather than a fixed name, so this works for any
            // bill whose entity has both fields; the stamp is written on every notification,
            // without checking the task name.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());
            //审批人
            obj.set("jrx_auditor", RequestContext.get().getUserId());
            //审批日期
            obj.set("auditdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }


}
