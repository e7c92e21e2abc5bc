/*
 * Workflow callback that rebuilds jrx_approvecomments on the jrx_tivueapprove bill and then saves
 * it. The new value is the user name, two carriage returns, the current date, two carriage
 * returns, the previous comments, a CRLF and the raw audit message. Each call puts the name and
 * date ahead of all earlier text and the new message after it.
 */
package com.torvilix.cbc.softwarelicen.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class TiVueApprove_HSNodeOP implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        String resultStr = currentResule == null ? "" : currentResule.toString();
        if (execution.getBusinessKey() != null) {
            final String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_tivueapprove");
            String jrx_auditresult = obj.getString("jrx_approvecomments");
            StringBuilder allMessage = new StringBuilder();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            allMessage.append(user.getString("name"));
            allMessage.append("\r\r");
            // The date is appended via Date.toString, in the JVM default zone and locale, with no
            // configured pattern.
            allMessage.append(new Date());
            allMessage.append("\r\r");
            allMessage.append(jrx_auditresult == null ? "" : jrx_auditresult);
            allMessage.append("\r\n");
            // The message is appended with no JSON handling, so a localized JSON message is stored
            // in its JSON form. An absent message adds nothing after the CRLF.
            allMessage.append(resultStr.toString());
            obj.set("jrx_approvecomments", allMessage.toString());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }

}
