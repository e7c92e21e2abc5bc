/*
 * Workflow plugin that writes the current task's approval opinion into jrx_approvalopinions of the
 * jrx_assessment bill named by the business key, then saves it. The work-summary task replaces the
 * text, and the listed approval tasks append to it. Each entry has the form "task name:opinion"
 * plus a newline.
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
 *功能：将审批意见写入考核单 <br>
 *
 */
public class AssessmentAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        // 任务处理人提交意见
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage); 
        AgentTask currentTask = execution.getCurrentTask(); 
        // The task's zh_CN name selects the branch below, and names are compared exactly.
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        // 将获取的json串对象转化为JSONObject对象
        String opinion = currentResule == null ? "" : currentResule.toString();
        // A valid JSON object is used as is, plain text is wrapped as {"zh_CN": text}, and a null
        // result becomes empty text, so getString("zh_CN") yields the opinion in every case.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(execution.getBusinessKey() != null) {
            //单据主键
            String pk = execution.getBusinessKey();
            // Long.valueOf requires the business key to be a numeric primary key and throws
            // otherwise.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_assessment");
            if("被考核人工作总结".equals(workname)) {
                //审批意见
                obj.set("jrx_approvalopinions", workname+":" + resultStr.getString("zh_CN") + "\n");
            }else if("人力资源部负责人审批".equals(workname) || "被考核人部门分管领导审批".equals(workname) || "被考核人直属上级审批".equals(workname) ||
                    "组织转正述职".equals(workname) || "人力资源部分管领导审批".equals(workname) ||
                    "被考核人部门负责人审批".equals(workname) || "总经理审批".equals(workname) || "党委书记审批".equals(workname)) {
                //审批意见，追加到已有意见之后
                String string = obj.getString("jrx_approvalopinions");
                // Example: a field holding "summary:done\n" and an opinion "ok" at the superior
                // task become "summary:done\n" followed by "superior:ok\n".
                obj.set("jrx_approvalopinions", string+workname+":" + resultStr.getString("zh_CN") + "\n");
            }
            
            // The bill is saved even when the task name matched no branch, in which case it is
            // unchanged.
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }


}
