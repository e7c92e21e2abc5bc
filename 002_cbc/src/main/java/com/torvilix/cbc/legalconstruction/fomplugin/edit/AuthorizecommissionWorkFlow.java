/*
 * Runs as a workflow plugin. When the execution carries a business key, notify parses it as a Long
 * id, loads that bill from the execution's entity, sets jrx_president to "A" and saves it.
 * Executions without a business key change nothing.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 审批流通知时更新单据的 jrx_president 字段
 */

public class AuthorizecommissionWorkFlow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        //有业务单据时才改状态
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());

            obj.set("jrx_president", "A");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
