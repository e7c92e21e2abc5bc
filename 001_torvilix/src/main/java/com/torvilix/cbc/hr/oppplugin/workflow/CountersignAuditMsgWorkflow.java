/*
 * Workflow plugin that writes the current task's opinion into the jrx_countersign bill identified
 * by the business key. The recipient task fills jrx_textfieldopinions and the department head task
 * fills jrx_superopinions, replacing the earlier text.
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
 *功能：将审批意见写入会签单 <br>
 *
 */
public class CountersignAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        // 任务处理人提交意见
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage); 
        AgentTask currentTask = execution.getCurrentTask(); 
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        // 将获取的json串对象转化为JSONObject对象
        String opinion = currentResule == null ? "" : currentResule.toString();
        // Plain text is wrapped as {"zh_CN": text} so getString("zh_CN") reads both plain and JSON
        // opinions; a null result becomes empty text.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(execution.getBusinessKey() != null) {
            //单据主键
            String pk = execution.getBusinessKey();
            // Long.valueOf requires the business key to be numeric.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_countersign");
            if("接收人".equals(workname)) {
                //审批意见
                obj.set("jrx_textfieldopinions", resultStr.getString("zh_CN") );
            }else if("部门负责人审批".equals(workname)) {
                obj.set("jrx_superopinions", resultStr.getString("zh_CN") );
            }
            
            // Saved after every notification with a business key, even when no field was set.
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }


}
