/*
 * Workflow plugin that copies the opinion given at the HR division leader approval task into
 * jrx_approvalopinion of the jrx_assignment bill identified by the business key, then saves the
 * bill.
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
 *
 *功能：将审批意见写入调任单 <br>
 *
 */
public class AssignmentAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        // 任务处理人提交意见
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage); 
        AgentTask currentTask = execution.getCurrentTask(); 
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        // 将获取的json串对象转化为JSONObject对象
        String opinion = currentResule == null ? "" : currentResule.toString();
        // Non-JSON text is wrapped as {"zh_CN": text}, so the lookup below works for plain and
        // JSON opinions alike; a missing result gives empty text.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(execution.getBusinessKey() != null) {
            //单据主键
            String pk = execution.getBusinessKey();
            // Long.valueOf requires a numeric business key.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_assignment");
            if("人力资源部分管领导审批".equals(workname)) {
                //审批意见
                obj.set("jrx_approvalopinion", resultStr.getString("zh_CN") );
            }
            
            // The bill is saved on every notification that has a business key, including tasks
            // that changed nothing.
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }


}
