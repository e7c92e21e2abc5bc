/*
 * Workflow callback for plan reporting. Once the process has a business key, it loads the bill of
 * whatever entity the execution names, sets jrx_drafter to true and saves it. Because the entity
 * number comes from the execution, the same callback works for any bill it is bound to.
 */
package com.torvilix.cbc.legalconstruction.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//方案汇报
public class Planreport_Workflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution e) {
        IWorkflowPlugin.super.notify(e);
        //流程启动成功才会有businessKey

        if (e.getBusinessKey() != null) {
//                 获取当前单据数据包
            String pk = e.getBusinessKey();
//                加载我们当前单据
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(pk), e.getEntityNumber());
            // 是否起草人修改
            obj.set("jrx_drafter", true);

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

}
