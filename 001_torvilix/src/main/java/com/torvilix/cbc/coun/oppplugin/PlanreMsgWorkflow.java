/*
 * When the workflow notifies this plugin, it loads the bill behind the process and copies approval
 * records into that bill's jrx_approvalentry rows. Only record groups whose activity name equals
 * the compared string exactly, including its trailing space, contribute. Each child record becomes
 * one new row holding its message, node name, time, user and result. The bill is saved once after
 * all groups are scanned, even when no row was added.
 */
package com.torvilix.cbc.coun.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class PlanreMsgWorkflow implements IWorkflowPlugin {




    @Override
    public void notify(AgentExecution agentExecution) {
        IWorkflowPlugin.super.notify(agentExecution);

        String key = agentExecution.getBusinessKey();

        DynamicObject obj = null;

        // The business key is the bill's primary key as a decimal string, and Long.valueOf throws
        // if it is not numeric.
        if(agentExecution.getBusinessKey() !=null){
            String pk = agentExecution.getBusinessKey();
             obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), agentExecution.getEntityNumber());
            if(obj !=null){
                // Approval records are fetched by the same business key and come grouped by
                // activity.
                List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(key);
                for (IApprovalRecordGroup rec :allApprovalRecord){
                    if(rec.getActivityName() != null){
                        if("相关人员审批 ".equals(rec.getActivityName())){
                            List<IApprovalRecordItem> children = rec.getChildren();
                            for (IApprovalRecordItem chi : children) {
                                //评审意见
                                DynamicObjectCollection jrx_approvalentry = obj.getDynamicObjectCollection("jrx_approvalentry");
                                // addNew appends to the collection held by obj, so the new rows
                                // are stored when obj is saved below.
                                DynamicObject rexynh = jrx_approvalentry.addNew();
                                rexynh.set("jrx_approvalopinions",chi.getMessage()); // 评论
                                rexynh.set("jrx_approvenode",rec.getActivityName());//节点
                                rexynh.set("jrx_approvaldate",chi.getTime());//日期
                                //审核人录入
                                DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(chi.getUserId()), "bos_user");
                                rexynh.set("jrx_approvaluser",user);//审核人
                                rexynh.set("jrx_approvalresult",chi.getResult()); // 审核结果

                                }
                        }

                    }
                }
                // A single save writes all rows gathered across every matching group.
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
    }
}
