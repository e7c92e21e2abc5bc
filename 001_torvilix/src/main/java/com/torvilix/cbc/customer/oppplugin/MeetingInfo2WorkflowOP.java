/*
 * Computes workflow participants for a meeting bill. It starts from the execution's approvers,
 * then appends the user ids of the attendees and the absentees recorded on the bill.
 */
package com.torvilix.cbc.customer.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class MeetingInfo2WorkflowOP implements IWorkflowPlugin {
    public List<Long> calcUserIds(AgentExecution execution) {
        //获取主表id
        String pkId = execution.getBusinessKey();
        // The business key is used as the bill's id to load it from jrx_meetinginfobill.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "jrx_meetinginfobill");

        // Ids are added to the list getAllApprover returned, so existing approvers stay at the
        // front.
        List<Long> list = execution.getAllApprover();
        //参会人员
        DynamicObjectCollection joinpersonbase = obj.getDynamicObjectCollection("jrx_joinpersonbase");
        // Attendees are appended before absentees. An id found in both fields, or already among
        // the approvers, appears more than once.
        for (DynamicObject join:joinpersonbase){
            list.add((Long)join.get("fbasedataid_id"));
        }
        //缺席人员
        DynamicObjectCollection absentpersonbase = obj.getDynamicObjectCollection("jrx_absentpersonbase");
        // Absentee rows use the same fbasedataid_id column and Long cast as the attendee rows.
        for (DynamicObject abse:absentpersonbase){
            list.add((Long)abse.get("fbasedataid_id"));
        }
        return list;
    }
}
