/*
 * Handles a workflow task notification for a project contract task record: it reads the current
 * task's audit message and audit type, loads the record named by the business key, and appends one
 * approval row holding the current user, the current time and a prefixed result text. It then sets
 * the pass and unpass flags from the audit type and saves the record. toLocaleJson turns the
 * message into the locale object from which notify reads the "zh_CN" text.
 */
package com.torvilix.cbc.finance.workflow;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 项目合同任务审批流程-回调
 */
public class ProjectContractTaskWorkFlowPlugin implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution e) {
        IWorkflowPlugin.super.notify(e);
        Object currentResule = e.getCurrentTaskResult(WFTaskResultEnum.auditMessage);//流程审批结果
        Object auditType = e.getCurrentTaskResult(WFTaskResultEnum.auditType);//审批标识
        // The audit message is normally a JSON object keyed by locale, and only its "zh_CN" text
        // goes into the record; a plain text or empty message is used as it is.
        JSONObject resultStr = toLocaleJson(currentResule);
        if(e.getBusinessKey() != null){
            String pk = e.getBusinessKey();//获取到业务单据pk
            // The business key must be a decimal long; a key that is not numeric makes
            // Long.valueOf throw NumberFormatException before anything is loaded.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_projectcontracttask");
            DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("jrx_approveentry");
            // The new row is appended to obj's own entry collection, so saving obj stores it; each
            // notification adds one more row and earlier rows stay.
            DynamicObject addNew = dynamicObjectCollection.addNew();
            //添加流程审批记录
            addNew.set("jrx_approveuser",RequestContext.get().getUserId());
            addNew.set("jrx_approvedate",new Date());
            // Approve and reject set the two flags as opposites. Any other audit type, or none,
            // leaves both flags and the result text unset, but the row with user and date is still
            // saved.
            if(auditType != null && "approve".equals(auditType.toString())){
                obj.set("jrx_pass",true);
                obj.set("jrx_unpass",false);
                addNew.set("jrx_approveresult","同意:"+resultStr.getString("zh_CN"));
            }
            if(auditType != null && "reject".equals(auditType.toString())){
                obj.set("jrx_pass",false);
                obj.set("jrx_unpass",true);
                addNew.set("jrx_approveresult","驳回:"+resultStr.getString("zh_CN"));
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    /**
     * Only a JSON object text is returned as parsed. Arrays, numbers, empty or null parse results
     * and parse errors all fall through to the wrapper, so "ok" becomes {"zh_CN":"ok"} and a null
     * message becomes {"zh_CN":""}.
     */
    private static JSONObject toLocaleJson(Object message) {
        String text = message == null ? "" : message.toString();
        try {
            Object parsed = JSONObject.parse(text);
            if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            }
        } catch (RuntimeException ex) {
            // not JSON: keep the text as it is
        }
        JSONObject json = new JSONObject();
        json.put("zh_CN", text);
        return json;
    }
}
