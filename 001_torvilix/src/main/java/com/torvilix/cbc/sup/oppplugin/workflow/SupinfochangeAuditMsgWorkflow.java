/*
 * Workflow notify hook for the supplier information change bill that appends one audit-history row
 * to jrx_entryentity each time it fires. Each row holds the approval comment, node name, current
 * time, current user and a result text taken from the task variable auditName. The comment is
 * accepted either as a JSON object with a zh_CN key or as plain text wrapped under zh_CN, so both
 * forms are read the same way. Nothing is written when the execution has no business key.
 */
package com.torvilix.cbc.sup.oppplugin.workflow;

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
 * @Description: 供应商变更审批工作流插件，用于记录审批意见
 */
public class SupinfochangeAuditMsgWorkflow implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // 获取当前环节
        AgentTask currentTask = execution.getCurrentTask();
        Object variable = currentTask.getVariable("auditName");
        // auditName is expected to hold JSON text; its zh_CN value becomes the review result
        // written below.
        JSONObject variables = (JSONObject) JSONObject.parse(variable.toString());
        String workname = currentTask.getName().getLocaleValue_zh_CN(); // 获取当前环节名称
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);

        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_supinfochange");
            DynamicObjectCollection entry = obj.getDynamicObjectCollection("jrx_entryentity");
            // addNew appends rather than overwrites, so repeated notifications on the same bill
            // build up one row per pass.
            DynamicObject addNew = entry.addNew();
            addNew.set("jrx_reviewcomments", resultStr.getString("zh_CN"));
            addNew.set("jrx_reviewnode", workname);
            addNew.set("jrx_reviewdate", new Date());
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
            addNew.set("jrx_reviewuser", loadSingle);
            addNew.set("jrx_reviewresult", variables.getString("zh_CN"));

            SaveServiceHelper.save(new DynamicObject[]{obj});

        }
    }
}
