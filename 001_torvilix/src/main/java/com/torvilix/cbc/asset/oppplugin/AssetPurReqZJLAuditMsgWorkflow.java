/*
 * Workflow plugin that stores the current task's audit message in jrx_operateopinion on the
 * jrx_assetpurreqbill bill whose primary key is the process business key, then saves that bill.
 */
package com.torvilix.cbc.asset.oppplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class AssetPurReqZJLAuditMsgWorkflow implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {

        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // Of a JSON object message only its zh_CN entry is stored, and a missing entry stores
        // null; plain text is stored as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);

        // Without a business key nothing is written, even though the message was already parsed
        // above.
        if(execution.getBusinessKey() != null){
            String pk = execution.getBusinessKey();
            // The business key is parsed with Long.valueOf as the bill's primary key, so a key
            // that is not a decimal long throws NumberFormatException here.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_assetpurreqbill");
            obj.set("jrx_operateopinion",resultStr.getString("zh_CN"));
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }
}
