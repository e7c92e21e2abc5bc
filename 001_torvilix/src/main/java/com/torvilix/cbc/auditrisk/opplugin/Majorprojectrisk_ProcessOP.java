/*
 * Workflow node plugin that appends the current approver's opinion as a new line on the
 * jrx_majorprojectrisk bill named by the process business key, then saves that bill.
 */
package com.torvilix.cbc.auditrisk.opplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/*重大项目风险和应对措施表--流程审批节点插件
1、将当前节点的审批意见追加到单据的jrx_applyopinions字段*/
public class Majorprojectrisk_ProcessOP implements IWorkflowPlugin {
	@Override
	public void notify(AgentExecution execution) {
		
		Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
		
		// The audit message is usually JSON with a zh_CN entry; plain text is used as it is.
		String opinion = currentResule == null ? "" : currentResule.toString();
		// A parse failure and JSON that is not an object, such as an array or a bare number, both
		// fall back to the raw opinion text.
		Object parsed = null;
		try {
			parsed = JSONObject.parse(opinion);
		} catch (RuntimeException e) {
			parsed = null;
		}
		JSONObject resultStr = parsed instanceof JSONObject ? (JSONObject) parsed : null;
		//当前流程的单据ID
        if (execution.getBusinessKey()!=null){
        	String pk = execution.getBusinessKey();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_majorprojectrisk");
            // Each call adds a CRLF and the opinion after the stored text, e.g. "A" with
            // {"zh_CN":"同意"} becomes "A\r\n同意"; earlier text is never replaced.
            StringBuilder message = new StringBuilder(obj.getString("jrx_applyopinions"));
            message.append("\r\n");
            message.append(resultStr != null ? resultStr.getString("zh_CN") : opinion);
            obj.set("jrx_applyopinions", message.toString());
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
	}
}
