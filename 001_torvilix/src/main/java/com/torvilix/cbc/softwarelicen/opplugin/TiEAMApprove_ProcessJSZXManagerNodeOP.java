/*
 * Workflow callback that rebuilds jrx_mmtcopinion on the jrx_tieamapprove bill and then saves it.
 * The new value is the user name, two carriage returns, the current date, two carriage returns,
 * the existing field text, a CRLF and the zh_CN text of the audit message. Every call puts the
 * name and date ahead of all earlier text and the new opinion behind it.
 */
package com.torvilix.cbc.softwarelicen.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class TiEAMApprove_ProcessJSZXManagerNodeOP implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // Only the zh_CN text of a JSON audit message is kept; plain text is kept as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if (execution.getBusinessKey() != null) {
            final String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_tieamapprove");
            String jrx_auditresult = obj.getString("jrx_mmtcopinion");
            StringBuilder allMessage = new StringBuilder();
            // The user is the bos_user record of the current request's user id.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            allMessage.append(user.getString("name"));
            allMessage.append("\r\r");
            // Date.toString gives the JVM default zone and locale form rather than a formatted
            // pattern.
            allMessage.append(new Date());
            allMessage.append("\r\r");
            // A null earlier value is treated as empty.
            allMessage.append(jrx_auditresult == null ? "" : jrx_auditresult);
            allMessage.append("\r\n");
            // If the JSON message has no zh_CN key, getString returns null and the text null is
            // appended.
            allMessage.append(resultStr.getString("zh_CN"));
            obj.set("jrx_mmtcopinion", allMessage.toString());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
