/*
 * Workflow callback that writes the current task's audit message into jrx_auditoropinion on the
 * jrx_signandseal bill named by the business key, then saves the bill. Each call overwrites the
 * earlier value.
 */
package com.torvilix.cbc.regulations.oppplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class SignandsealTheheadWork implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        String opinion = currentResule == null ? "" : currentResule.toString();
        // A JSON-object message contributes its zh_CN text. Any other text is wrapped under zh_CN
        // so the read below works the same way, e.g. ok becomes {zh_CN: ok}.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_signandseal");
            obj.set("jrx_auditoropinion", resultStr.getString("zh_CN"));
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
