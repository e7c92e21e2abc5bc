/*
 * Runs as a workflow notify hook for the supplier evaluation bill. It reads the current task's
 * audit message and node name, then loads the bill named by the business key. Only at the contract
 * executor scoring node does it stamp the current user onto every scoring row and derive a total
 * score and a grade letter. The bill is saved on every notification that carries a business key,
 * whether or not the scoring node matched.
 */
package com.torvilix.cbc.sup.oppplugin.workflow;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * @Description: 供应商评估审批工作流插件，用于合同执行人打分完成后的数据处理
 */
public class SupevaluationAuditMsgWorkflow implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        // 获取当前环节
        AgentTask currentTask = execution.getCurrentTask();
        String workname = currentTask.getName().getLocaleValue_zh_CN(); // 获取当前环节名称

        String opinion = currentResule == null ? "" : currentResule.toString();
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);

        if (execution.getBusinessKey() != null) {
            String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk),"jrx_supevaluation");
            // The node is matched on its Simplified Chinese name, so the scoring step runs only
            // when that localized name equals this text exactly.
            if ("合同执行人打分".equals(workname)){
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
                DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("jrx_entryentity1");
                BigDecimal zero = BigDecimal.ZERO;
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("jrx_executoruser", loadSingle);
                    // The total is the plain sum of jrx_escorevalue over all rows of
                    // jrx_entryentity1; an empty entry leaves it at zero, which falls to grade D.
                    zero=zero.add(dynamicObject.getBigDecimal("jrx_escorevalue"));
                }
                obj.set("jrx_totalscore", zero);

                // A total of 90 or more gives B, above 80 and below 90 gives C, and 80 or less
                // gives D; BigDecimal compareTo returns -1, 0 or 1, so ==1 means strictly greater.
                // For example, rows scoring 30, 30 and 25 total 85 and get C, while exactly 80
                // gets D.
                if (zero.compareTo(new BigDecimal("90"))>=0){
                    obj.set("jrx_supclassification", "B");
                }else if(zero.compareTo(new BigDecimal("80"))==1){
                    obj.set("jrx_supclassification", "C");
                }else{
                    obj.set("jrx_supclassification", "D");
                }

                obj.set("jrx_totalscore", zero);
            }

            SaveServiceHelper.save(new DynamicObject[]{obj});

        }
    }
}
