/*
 * Builds a running approval log in the jrx_approval field of a jrx_resignation record as the
 * resignation workflow moves through its nodes. Each entry is the node name, a colon, the
 * approver's zh_CN text and a newline. The first node resets the log and later nodes append to it,
 * so the log reads in the order the nodes actually ran.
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
 * 辞职审批
 */
public class ResignationAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);

        //获取当前任务
        AgentTask currentTask = execution.getCurrentTask();
        //根据执行对象获得当前任务名称
        String workname = currentTask.getName().getLocaleValue_zh_CN();

        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if (execution.getBusinessKey() != null){
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_resignation");
            // A task named "人力资源部负责人审批" matches here before the append branch is tried, so it
            // resets the log rather than adding to it.
            if ("人力资源部负责人审批".equals(workname) || "部门负责人审批".equals(workname)){
                //首个审批节点覆盖写入审批意见
                obj.set("jrx_approval",workname+":"+resultStr.getString("zh_CN")+"\n");
            } else if ("部门分管领导审批".equals(workname)
                    ||"人力资源部负责人审批".equals(workname)
                    ||"人力资源部分管领导审批".equals(workname)
                    ||"人力资源部分管领导审批".equals(workname)
                    ||"总经理审批".equals(workname)
                    ||"党委书记审批".equals(workname)
                    ||"人力资源部负责人审核".equals(workname)){
                //后续审批节点追加审批意见
                String string = obj.getString("jrx_approval");
                // Example: a log holding "部门负责人审批:OK\n" followed by task "总经理审批" with text
                // Approved becomes "部门负责人审批:OK\n总经理审批:Approved\n".
                obj.set("jrx_approval",string+workname+":"+resultStr.getString("zh_CN")+"\n");
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
