/*
 * Workflow plugin that stamps the low-value use bill named by the business key with the first
 * current approver (jrx_handler) and the current time (jrx_handtime). The use bill's unaudit
 * operation clears the time again.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 *
 * 低值易耗品领用工作流处理时间
 *
 */

public class LowValueUseHandTimeWorkflow implements IWorkflowPlugin{

    @Override
    public void notify(AgentExecution execution) {
        if(execution.getBusinessKey()!=null){
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_lowvalueusebill");
            // The handler is set only when there is at least one current approver, while the time
            // is set on every call with a business key.
            if(execution.getCurrentApprover().size() > 0)
            	obj.set("jrx_handler", execution.getCurrentApprover().get(0));
            obj.set("jrx_handtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

}
