/*
 * Computes workflow participants for a meeting bill. It starts from the execution's current
 * approvers and appends every user id in the bill's jrx_anchorbase multi-select field.
 */
package com.torvilix.cbc.customer.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class MeetingInfo1WorkflowOP implements IWorkflowPlugin {



    public List<Long> calcUserIds(AgentExecution execution) {
        String pkId = execution.getBusinessKey();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "jrx_meetinginfobill");
        DynamicObjectCollection dc = obj.getDynamicObjectCollection("jrx_anchorbase");
        // New ids are appended to the list that getAllApprover returned, with no check for
        // duplicates.
        List<Long> list = execution.getAllApprover();
        for (DynamicObject dcc:dc){
            // Each multi-select row stores the referenced user id in fbasedataid_id, and the cast
            // expects it to be a Long.
            list.add((Long)dcc.get("fbasedataid_id"));
        }
        return list;
    }
}
