/*
 * Workflow callback that adds one comment line at the front of jrx_approvecomments on the
 * jrx_tipmlapprove bill and saves the bill. The line holds the user name, a colon, the zh_CN text
 * of the audit message, two spaces, the current time and a carriage return. The previous comments
 * follow it, so the latest approval is read first.
 */
package com.torvilix.cbc.softwarelicen.opplugin;

import com.alibaba.fastjson.JSONObject;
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

public class TiPMLApprove_ProcessOP implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // Only the zh_CN text of a JSON audit message is kept; plain text is kept as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        // Plain text is wrapped under zh_CN without parsing, e.g. ok becomes {zh_CN: ok}. A JSON
        // object is parsed as it is, so one without zh_CN makes the read below return null.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if (execution.getBusinessKey() != null) {
            final String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_tipmlapprove");
            String jrx_auditresult = obj.getString("jrx_approvecomments");
            StringBuilder allMessage = new StringBuilder();
            // The name comes from the bos_user record of the current request's user.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            allMessage.append(user.getString("name"));
            allMessage.append(": ");
            // A null zh_CN value is appended as the text null.
            allMessage.append(resultStr.getString("zh_CN"));
            allMessage.append("  ");
            Date date = new Date();
            // The CBDUtils.sdfDateTime instance is used directly, not a copy. Its pattern decides
            // the time text.
            SimpleDateFormat sddate = CBDUtils.sdfDateTime;
            String format = sddate.format(date.getTime());
            date.toString();
            allMessage.append(format);
            allMessage.append("\r");
            // A null earlier comment is treated as empty.
            allMessage.append(jrx_auditresult == null ? "" : jrx_auditresult);
            obj.set("jrx_approvecomments", allMessage.toString());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }

}
