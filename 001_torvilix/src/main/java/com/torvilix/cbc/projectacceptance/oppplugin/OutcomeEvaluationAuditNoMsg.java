/*
 * Runs as a workflow plugin: when notified, it appends one row to the approval-opinion entry of
 * the jrx_outcomeevaluation record named by the process's business key, and saves the record. The
 * row holds the zh_CN audit text, the first current approver, the current time and the fixed
 * rejection result 驳回.
 */
package com.torvilix.cbc.projectacceptance.oppplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * @Desc 效果评估
 */
public class OutcomeEvaluationAuditNoMsg implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // The audit message is a JSON object of localized texts, and only the zh_CN text is
        // stored; plain text is stored as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            // The business key is parsed with Long.valueOf, so it must be a numeric primary-key
            // string; a non-numeric key throws NumberFormatException.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_outcomeevaluation");
            DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("jrx_eapprvalopnion");
            DynamicObject addNew = dynamicObjectCollection.addNew();
            addNew.set("jrx_approvalopinion", resultStr.getString("zh_CN"));
            // Only the first current approver is recorded as handler; with no approver, the
            // handler column is left unset.
            if (execution.getCurrentApprover().size() > 0) {
                addNew.set("jrx_handler", execution.getCurrentApprover().get(0));
            }
            addNew.set("jrx_approvaldate", new Date());
            addNew.set("jrx_approvalresult", "驳回");
            // Saving the whole loaded record persists the newly added entry row along with it.
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
