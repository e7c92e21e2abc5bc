/*
 * Workflow plugin that writes the current task's opinion into the jrx_laborcontract bill
 * identified by the business key. Eight task names each select their own opinion field: department
 * head, HR head, division leader, HR division leader, general manager, party secretary, the
 * placeholder task name and the employee. Each branch replaces that field's earlier value, and the
 * bill is then saved.
 */
package com.torvilix.cbc.hr.oppplugin.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 *
 *功能：将审批意见写入劳动合同 <br>
 *
 */
public class LaborcontractAuditMsgWorkflow implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {

        // 任务处理人提交意见
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage); 
        AgentTask currentTask = execution.getCurrentTask(); 
        // Task names are compared exactly against the zh_CN name; a renamed task falls through
        // every branch.
        String workname = currentTask.getName().getLocaleValue_zh_CN();
        // 将获取的json串对象转化为JSONObject对象
        String opinion = currentResule == null ? "" : currentResule.toString();
        // A valid JSON object is used directly, while plain text is wrapped as {"zh_CN": text} and
        // a null result becomes empty text, so getString("zh_CN") returns the opinion for each
        // form.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        if(execution.getBusinessKey() != null) {
            //单据主键
            String pk = execution.getBusinessKey();
            // Long.valueOf requires the business key to be a numeric primary key.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_laborcontract");
            if("部门负责人审批".equals(workname)) {
                //单位意见（用工单位）
                obj.set("jrx_deptopinion", resultStr.getString("zh_CN") );
            }else if("人力资源部负责人审批".equals(workname)) {
                //管理机构意见（理论用工）责任主体
                obj.set("jrx_ministerialopinion", resultStr.getString("zh_CN") );
            }else if("分管领导审批".equals(workname)) { 
                //单位分管领导（用工单位）
                obj.set("jrx_deptrshipopinion", resultStr.getString("zh_CN") );  
            }else if("人力资源部分管领导审批".equals(workname)) {
                //管理机构分管领导（理论用工）
                obj.set("jrx_leadershipopinion", resultStr.getString("zh_CN") );
            }else if("总经理审批".equals(workname)) {
                obj.set("jrx_generalopinion", resultStr.getString("zh_CN") );
            }else if("党委书记审批".equals(workname)) {
                obj.set("jrx_secretaryopinion", resultStr.getString("zh_CN") );
            }else if("暂无".equals(workname)) {
                //专业机构（用工）
                obj.set("jrx_supervisoropinion", resultStr.getString("zh_CN") );
            }else if("员工本人审批".equals(workname)) {
                obj.set("jrx_useropinion", resultStr.getString("zh_CN") );
            }
            
            // Saved even when no branch matched, leaving the contract unchanged.
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }


}
