/*
 * Workflow plugin that copies the current task's audit opinion onto the low-value use bill named
 * by the process business key, storing it in jrx_approvalcontext. The use bill's unaudit operation
 * clears that field again.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 *
 * 低值易耗品领用工作流审批消息
 *
 */

public class LowValueUseAuditMsgWorkflow implements IWorkflowPlugin{

    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // A missing opinion becomes an empty string.
        String opinion = currentResule == null ? "" : currentResule.toString();
        String msg="";
        // An opinion stored as a JSON object keeps only its zh_CN value; plain text is stored as
        // it is.
        if(JSONObject.isValidObject(opinion)){
            JSONObject resultStr = (JSONObject) JSONObject.parse(opinion);
            msg = resultStr.getString("zh_CN");
        }else{
            msg = opinion;
        }
        if(execution.getBusinessKey()!=null){
            String pk = execution.getBusinessKey();
            // The business key is parsed as a long bill id, so a non-numeric key throws
            // NumberFormatException.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_lowvalueusebill");
            obj.set("jrx_approvalcontext", msg);
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

}
