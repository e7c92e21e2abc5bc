/*
 * Workflow hook that loads the jrx_manday record named by the business key. It sets jrx_isyanfa by
 * whether any detail line's project has jrx_class "B", then saves the record.
 */
package com.torvilix.cbc.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 考勤管理审批流插件
 * 计算是否有研发项目
 */
public class PersionIncorrectWorkflow implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            DynamicObject manday = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_manday");
            if (manday != null) {
                DynamicObjectCollection mandaydetail = manday.getDynamicObjectCollection("jrx_mandaydetail");
                // With no detail lines, jrx_isyanfa is left unchanged and nothing is saved.
                if (mandaydetail.size() > 0) {
                    int sgin = 0;
                    for (DynamicObject eachMandaydetail : mandaydetail) {
                        DynamicObject projectnumber = eachMandaydetail.getDynamicObject("jrx_projectnumber");
                        // Lines with no project are skipped and do not count.
                        if (projectnumber != null) {
                            String jrx_class = projectnumber.getString("jrx_class");
                            if (jrx_class.equals("B")) {
                                sgin++;
                            }
                        }
                    }
                    // One match is enough: three lines with one class-B project give sgin 1 and
                    // jrx_isyanfa "A", while no match gives "B".
                    if (sgin > 0) {
                        manday.set("jrx_isyanfa", "A");
                    } else {
                        manday.set("jrx_isyanfa", "B");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{manday});
                    return;
                }
            }
        }
    }
}
