/*
 * Workflow callback that appends one row to the bill's jrx_approvalentry table and then saves the
 * bill. The row records the opinion, node name, current time, current user and result name, and
 * jrx_party is cleared. The audit message and the task variable auditName may each be a JSON
 * object of localized texts. In that case the zh_CN value is taken; text that fails to parse or
 * cast is kept as it is.
 */
package com.torvilix.cbc.regulations.oppplugin;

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

public class SignandsealPartyWork implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        String opinion = currentResule == null ? "" : currentResule.toString();
        AgentTask currentTask = execution.getCurrentTask();
        String result = "";
        Object variable = currentTask.getVariable("auditName");
        try {
            // auditName must be set on the task, because both this line and the catch call
            // toString on it. A JSON object without a zh_CN key yields null here, not the raw
            // text.
            JSONObject variables = (JSONObject) JSONObject.parse(variable.toString());
            result = variables.getString("zh_CN");
        } catch (Exception e) {
            result = variable.toString();
        }
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        String msg = "";
        try {
            // An empty opinion parses to null, so getString throws. The catch then stores the
            // empty string.
            JSONObject resultStr = (JSONObject) JSONObject.parse(opinion);
            msg = resultStr.getString("zh_CN");
        } catch (Exception e) {
            msg = opinion;
        }
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            // The business key is the bill's numeric id. The bill is loaded with the execution's
            // own entity number, so any bill type that has these fields can run this node.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());
            DynamicObjectCollection entry = obj.getDynamicObjectCollection("jrx_approvalentry");
            DynamicObject addNew = entry.addNew();
            addNew.set("jrx_approvalopinions", msg);
            addNew.set("jrx_approvenode", workname);
            addNew.set("jrx_approvaldate", new Date());
            // The approver recorded is the bos_user of the current request's user.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            addNew.set("jrx_approvaluser", loadSingle);
            addNew.set("jrx_approvalresult", result);
            // jrx_party is set to false on every notify, together with the new row, in a single
            // save.
            obj.set("jrx_party", false);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
