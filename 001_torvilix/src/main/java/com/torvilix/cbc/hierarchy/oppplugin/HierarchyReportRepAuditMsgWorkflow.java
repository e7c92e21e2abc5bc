/*
 * For a hierarchy report record, adds an entry holding the current approver's name and the task's
 * audit name result to the representative opinion field, then saves the record.
 */
package com.torvilix.cbc.hierarchy.oppplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**   
 * @Description 专业级分包投标报价申请表-科技代表审批意见隐射
 */
public class HierarchyReportRepAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution e) {
        // The auditName task result is used here, where the opinion callbacks read the
        // auditMessage instead.
        Object currentResule = e.getCurrentTaskResult(WFTaskResultEnum.auditName);//流程审批结果
        if(e.getBusinessKey() != null){
            String pk = e.getBusinessKey();//获取到业务单据pk
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_hierarchyreport");
            String string = obj.getString("jrx_representopinion");
            // The approver's name is read from the bos_user record matching the request context's
            // user id.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");/* 当前审批用户 */
            // Entries end with a semicolon and are appended in order, so "A:X;" followed by
            // approver B with result Y becomes "A:X;B:Y;".
            obj.set("jrx_representopinion",string + user.getString("name")+":"+currentResule.toString()+";");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
