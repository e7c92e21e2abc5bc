/*
 * Supplies approvers for the plan-report workflow. calcUserIds loads the bill named by the
 * execution's business key and entity number, then returns the ids of the users listed in its
 * jrx_departmentspeople field.
 */
package com.torvilix.cbc.legalconstruction.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//方案汇报
public class PlanreportApprova_Workflow implements IWorkflowPlugin {

    public List<Long> calcUserIds(AgentExecution execution) {
        String pkId = execution.getBusinessKey();
        WorkflowServiceHelper.getApproverByBusinessKey(pkId);
        List<Long> list = new ArrayList<>();
        //获取单据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, execution.getEntityNumber());
        //获取部门人员
        DynamicObjectCollection mainteam = dynamicObject.getDynamicObjectCollection("jrx_departmentspeople");
        // With no rows, the empty list is returned, so this field adds no approvers.
        if (mainteam.size() != 0) {
            for (DynamicObject dynamicMain : mainteam) {
                //获取人员
                DynamicObject basedataDynamic = dynamicMain.getDynamicObject("fbasedataid");
                // Rows whose fbasedataid is null are skipped. Duplicates are not removed, so a
                // person listed twice appears twice.
                if (basedataDynamic != null) {
                    //获取人员ID
                    Long id = basedataDynamic.getLong("id");
                    //加入审批人集合
                    list.add(id);
                }
            }
            return list;
        }
        return list;
    }
}
