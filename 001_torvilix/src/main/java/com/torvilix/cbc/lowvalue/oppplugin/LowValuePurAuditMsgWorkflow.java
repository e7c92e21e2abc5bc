/*
 * Workflow node callback for low-value purchase bills that records who handled the node and when.
 * It loads the jrx_lowvaluepurbill from the business key, stores the first current approver in
 * jrx_handler if there is one, stamps jrx_finishtime with the current time and saves.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 低值易耗品采购单审批节点：记录处理人和完成时间
 */
public class LowValuePurAuditMsgWorkflow implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {
        if (execution.getBusinessKey() != null) {
            // 获取当前单据数据包
            String pk = execution.getBusinessKey();
            // 加载我们当前单据
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(pk), "jrx_lowvaluepurbill");

            // With no current approver, jrx_handler keeps its previous value while the finish time
            // is still updated.
            if (execution.getCurrentApprover().size() > 0) {
                // 取第一位处理人
                obj.set("jrx_handler", execution.getCurrentApprover().get(0));
            }

            obj.set("jrx_finishtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});

        }
    }
}
