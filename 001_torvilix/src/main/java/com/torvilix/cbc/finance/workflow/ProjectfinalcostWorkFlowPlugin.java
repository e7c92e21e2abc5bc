/*
 * Handles a workflow task notification for a final cost record. It takes the "zh_CN" text of the
 * audit message and appends it to the record's audit opinion field, appends the current user's
 * name to the checker field, then saves the record. Unlike the other callbacks it ignores the
 * audit type and sets no pass flags.
 */
package com.torvilix.cbc.finance.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ksql.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**   
 * @Description 结项成本审批流程-回调
 */
public class ProjectfinalcostWorkFlowPlugin implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution e) {
        IWorkflowPlugin.super.notify(e);
        Object currentResule = e.getCurrentTaskResult(WFTaskResultEnum.auditMessage);//流程审批结果
        // The message is parsed as a locale JSON object, and its "zh_CN" text is the opinion; plain
        // text is the opinion as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(e.getBusinessKey() != null){
            String pk = e.getBusinessKey();//获取到业务单据pk
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_projectfinalcost");
            // Opinions are joined with semicolons and checker names with commas, so two rounds by
            // A with "ok" and B with "fine" give "ok;fine" and "A,B".
            if(StringUtil.isEmpty(obj.getString("jrx_auditopinion"))){
                obj.set("jrx_auditopinion",resultStr.getString("zh_CN"));
            }else{
                obj.set("jrx_auditopinion",obj.getString("jrx_auditopinion")+";"+resultStr.getString("zh_CN"));
            }
            String opName = RequestContext.get().getUserName();
            if(StringUtil.isEmpty(obj.getString("jrx_checktor"))){
                obj.set("jrx_checktor",opName);
            }else{
                obj.set("jrx_checktor",obj.getString("jrx_checktor")+","+opName);
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
