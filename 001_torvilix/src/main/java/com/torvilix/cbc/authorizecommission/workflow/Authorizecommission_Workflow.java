/*
 * Workflow node plugin that adds one approval row to the bill behind the process each time it is
 * notified. The result label comes from the task's auditName variable and the opinion from the
 * task's audit message. Each value is read from its zh_CN entry when it is a JSON object and is
 * used as plain text otherwise. The bill is loaded by business key and the process's entity
 * number, gets a new jrx_approvalentry row and a fresh jrx_filedate, and is then saved.
 */
package com.torvilix.cbc.authorizecommission.workflow;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 授权委托流程审批节点处理：记录审批意见到审批分录
 */
public class Authorizecommission_Workflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        String opinion = currentResule == null ? "" : currentResule.toString();
        AgentTask currentTask = execution.getCurrentTask();
        String result = "";
        // auditName must be present on the task, since it is converted with toString before any
        // JSON check.
        Object variable = currentTask.getVariable("auditName");
        if (JSONObject.isValidObject(variable.toString())){
            JSONObject variables = (JSONObject) JSONObject.parse(variable.toString());
            result = variables.getString("zh_CN");
        }else{
            result = variable.toString();
        }
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        String msg = "";
        if (JSONObject.isValidObject(opinion)){
            JSONObject resultStr = (JSONObject) JSONObject.parse(opinion);
            msg = resultStr.getString("zh_CN");
        }else{
            msg = opinion;
        }
        if (execution.getBusinessKey()!=null){
            //当前流程的单据ID
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());
            obj.set("jrx_filedate",new Date());
            DynamicObjectCollection entry = obj.getDynamicObjectCollection("jrx_approvalentry");
            DynamicObject addNew = entry.addNew();
            addNew.set("jrx_approvalopinions",msg);
            addNew.set("jrx_approvenode",workname);
            addNew.set("jrx_approvaldate",new Date());
            // The approver stored on the row is the user running this request, loaded as a
            // bos_user record.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            addNew.set("jrx_approvaluser",loadSingle);
            addNew.set("jrx_approvalresult",result);
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }
}
