/*
 * Appends the current workflow task's approval opinion to the audit-result text of the
 * jrx_disputecasemanage record whose primary key is the process's business key, then saves that
 * record. The record is loaded, extended and saved within the same notify call.
 */
package com.torvilix.cbc.disputecasemanage.opplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class DisputecasemanageProcess_SaveMessageUOP implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution agentExecution) {
        //获取审批意见
        Object currentResule = agentExecution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // The audit message is parsed as a JSON object keyed by locale, and only its "zh_CN" text
        // is appended below; plain text is appended as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        // With no business key there is no record to update, so the opinion is dropped.
        if(agentExecution.getBusinessKey()!=null){
            String pk=agentExecution.getBusinessKey();
            // The business key is parsed as a long primary key, so a non-numeric key fails with
            // NumberFormatException.
            DynamicObject obj= BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_disputecasemanage");
            String jrx_auditresult=obj.getString("jrx_auditresult");
            StringBuilder allMessage=new StringBuilder(jrx_auditresult);//使用StringBuilder来拼接审批意见
            // Each approval lands on its own line; for example, existing "同意" plus a new opinion
            // "退回" gives "同意\r\n退回".
            allMessage.append("\r\n");
            allMessage.append(resultStr.getString("zh_CN"));
            obj.set("jrx_auditresult",allMessage.toString());
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }


    }

}
