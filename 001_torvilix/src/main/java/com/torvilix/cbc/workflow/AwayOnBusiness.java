/*
 * Workflow hook that loads the jrx_outgoingfrom record named by the business key, sets
 * jrx_saccount from its first entry's jrx_isusecar value, and saves the record.
 */
package com.torvilix.cbc.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 审批流执行插件
 * 出差管理
 * 按第一条分录是否用车赋值
 */
public class AwayOnBusiness implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            // The business key must be a numeric string, because it is parsed as the record's long
            // primary key.
            DynamicObject manday = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_outgoingfrom");
            if (manday != null) {
                DynamicObjectCollection mandaydetail = manday.getDynamicObjectCollection("jrx_entryentity");
                if (mandaydetail.size() > 0) {
                    // Both branches return, so only the first entry is read: "true" there sets
                    // jrx_saccount true, and any other value sets it false. With no entries
                    // nothing is saved.
                    for (DynamicObject eachMandaydetail : mandaydetail) {
                        String flag = eachMandaydetail.get("jrx_isusecar").toString();
                        if ("true".equals(flag)) {
                            manday.set("jrx_saccount", true);
                            SaveServiceHelper.save(new DynamicObject[]{manday});
                            return;
                        } else {
                            manday.set("jrx_saccount", false);
                            SaveServiceHelper.save(new DynamicObject[]{manday});
                            return;
                        }
                    }
                }
            }
        }
    }
}
