/*
 * Workflow callback for the third-party patent reject node. When the process has a business key,
 * it loads that jrx_thirdparty bill, sets jrx_manageresult to true and saves it.
 */
package com.torvilix.cbc.intellectual.oppplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//专利第三方 驳回节点
public class ThirdpartyRejectWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        IWorkflowPlugin.super.notify(execution);
        //流程启动成功才会有businessKey

        if (execution.getBusinessKey() != null) {
//                 获取当前单据数据包
            String pk = execution.getBusinessKey();
//                加载我们当前单据
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(pk), "jrx_thirdparty");
            // The flag is set to true no matter what; this callback never reads the task result.
            obj.set("jrx_manageresult", true);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

}
