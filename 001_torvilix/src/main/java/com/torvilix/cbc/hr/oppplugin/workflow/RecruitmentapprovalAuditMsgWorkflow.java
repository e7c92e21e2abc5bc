/*
 * Records the leadership opinions on a jrx_recruitmentapproval record as the approval workflow
 * passes each node. The current task's auditMessage result is turned into a JSON object keyed by
 * locale. Its zh_CN text is written to the field for that node, and the whole record is saved
 * through SaveServiceHelper.
 */
package com.torvilix.cbc.hr.oppplugin.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 招聘审批单
 */
public class RecruitmentapprovalAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);

        //获取当前任务
        AgentTask currentTask = execution.getCurrentTask();
        //根据执行对象获得当前任务名称
        String workname = currentTask.getName().getLocaleValue_zh_CN();


        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        // Without a business key no record can be located, so nothing is loaded or saved.
        if (execution.getBusinessKey() != null){
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_recruitmentapproval");
            // Node names are compared with the zh_CN value of the task name. A node whose Chinese
            // name differs from these literals leaves every field unchanged.
            if ("人力资源部分管领导审批".equals(workname)){
                obj.set("jrx_leadershipopinion",resultStr.getString("zh_CN"));
            }else if ("总经理审批".equals(workname)){
                obj.set("jrx_generalopinion",resultStr.getString("zh_CN"));
            }else if ("党委书记审批".equals(workname)){
                obj.set("jrx_secretaryopinion",resultStr.getString("zh_CN"));
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
