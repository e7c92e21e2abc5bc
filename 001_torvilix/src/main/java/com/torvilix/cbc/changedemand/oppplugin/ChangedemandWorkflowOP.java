/*
 * Workflow plugin that picks a participant for a change demand. It loads the demand by the
 * execution's business key and finds the jrx_basics record whose module equals the demand's
 * function module. It returns that record's jrx_affirm user id as a one-element list.
 */
package com.torvilix.cbc.changedemand.oppplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class ChangedemandWorkflowOP implements IWorkflowPlugin {

    public List<Long> calcUserIds(AgentExecution execution) {
        String pkId = execution.getBusinessKey();
        List<Long> list = new ArrayList<>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "jrx_changedemand");
        QFilter filter = new QFilter("jrx_module","=",dynamicObject.get("jrx_funmodule"));
        DynamicObject basics = QueryServiceHelper.queryOne("jrx_basics", "jrx_affirm", filter.toArray());
        // When no basics record matches, the method returns null rather than an empty list.
        if (basics!=null){
            list.add(basics.getLong("jrx_affirm"));
        }else {
            return null;
        }
        return list;
    }
}
