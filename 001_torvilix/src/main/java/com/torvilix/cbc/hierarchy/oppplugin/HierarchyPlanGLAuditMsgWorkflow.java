package com.torvilix.cbc.hierarchy.oppplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**   
 * @Description 专业级分包投标方案申请表-数智化管理部审批意见隐射
 */
public class HierarchyPlanGLAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution e) {
        Object currentResule = e.getCurrentTaskResult(WFTaskResultEnum.auditMessage);//流程审批结果
        // The message is parsed as a locale JSON object, and only the "zh_CN" text is kept; plain
        // text is kept as it is.
        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(e.getBusinessKey() != null){
            String pk = e.getBusinessKey();//获取到业务单据pk
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_hierarchyplan");
            // Overwrites rather than appends, so the field holds only the most recent opinion.
            obj.set("jrx_gldeptopinion",resultStr.getString("zh_CN"));
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
