/*
 * Workflow callback that adds one line at the front of jrx_approvecomments on the jrx_tipmlapprove
 * bill and saves it. The line holds the current user's name, a colon, the raw audit message, two
 * spaces, the formatted current time and a carriage return. The older comments follow, so the
 * newest entry is always first. The audit message is not parsed, so a localized JSON message is
 * stored in its JSON form.
 */
package com.torvilix.cbc.softwarelicen.opplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class TiPMLApprove_HSNodeOP implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        String resultStr = currentResule == null ? "" : currentResule.toString();
        if (execution.getBusinessKey() != null) {
            final String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_tipmlapprove");
            String jrx_auditresult = obj.getString("jrx_approvecomments");
            StringBuilder allMessage = new StringBuilder();
            // The name comes from the bos_user record of the current request's user.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            allMessage.append(user.getString("name"));
            allMessage.append(": ");
            allMessage.append(resultStr);
            allMessage.append("  ");
            Date date = new Date();
            // Formats with the CBDUtils.sdfDateTime instance itself, not a copy. The pattern set
            // there decides the time text.
            SimpleDateFormat sddate = CBDUtils.sdfDateTime;
            String format = sddate.format(date.getTime());
            date.toString();
            allMessage.append(format);
            allMessage.append("\r");
            // A null earlier comment becomes empty, so the first entry ends with a bare carriage
            // return.
            allMessage.append(jrx_auditresult == null ? "" : jrx_auditresult);
            obj.set("jrx_approvecomments", allMessage.toString());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }

}
