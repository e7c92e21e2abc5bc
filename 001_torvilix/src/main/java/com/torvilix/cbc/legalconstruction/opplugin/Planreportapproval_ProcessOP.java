/*
 * Workflow callback that stamps a jrx_planreportapproval bill with the user handling it and the
 * time. It loads the bill from the business key, loads the current request user as a bos_user,
 * then sets jrx_handler and jrx_endtime and saves.
 */
package com.torvilix.cbc.legalconstruction.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//处理人修改
public class Planreportapproval_ProcessOP implements IWorkflowPlugin {

    /**
     * The business key is used without a null check, so when it is absent Long.valueOf throws
     * before anything is saved.
     */
    @Override
    public void notify(AgentExecution execution) {

        //流程启动成功才会有businessKey
//                 获取当前单据数据包
        String pk = execution.getBusinessKey();
//                加载我们当前单据
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(pk), "jrx_planreportapproval");
        // 获取当前处理人
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
        obj.set("jrx_handler", user);
        // 更新修改时间
        obj.set("jrx_endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
