/*
 * Appends one line for each approval to the jrx_approvecomments field of the jrx_tivueapprove bill
 * named by the workflow's business key, then saves that bill. Each line holds the current user
 * name, the formatted current time and the zh_CN audit text, separated by commas and ended by
 * CRLF.
 */
package com.torvilix.cbc.softwarelicen.opplugin;

import com.alibaba.fastjson.JSONObject;
import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 工作流插件：将审批意见追加到单据的审批意见字段
 */
public class TiVueApprove_ProcessOP implements IWorkflowPlugin{

	@Override
	public void notify(AgentExecution execution) {


		// The audit message is parsed as JSON keyed by locale, and only the zh_CN text is written
		// to the bill; plain text is written as it is.
		Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
		String opinion = currentResule == null ? "" : currentResule.toString();
		JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);


		// Without a business key there is no bill to load, so the opinion is dropped and nothing
		// is saved.
		if (execution.getBusinessKey() != null){
			String pk = execution.getBusinessKey();

			// The business key must hold a numeric primary key; Long.valueOf throws
			// NumberFormatException for any other text.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_tivueapprove");
			String jrx_auditresult = obj.getString("jrx_approvecomments");
			StringBuilder allMessage = new StringBuilder();
			allMessage.append(RequestContext.get().getUserName());
			allMessage.append(",");
			allMessage.append(CBDUtils.sdfDateTime.format(new Date()));
			allMessage.append(",");
			// When the JSON has no zh_CN entry, getString returns null and StringBuilder appends
			// the text "null".
			allMessage.append(resultStr.getString("zh_CN"));
			allMessage.append("\r\n");
			// New text goes after the earlier comments, so the field keeps every approval in the
			// order it happened; a null or empty field starts with this line alone.
			if (jrx_auditresult != null && !"".equals(jrx_auditresult)) {
				obj.set("jrx_approvecomments", jrx_auditresult + allMessage.toString()) ;
			} else {
				obj.set("jrx_approvecomments", allMessage.toString()) ;
			}

			SaveServiceHelper.save(new DynamicObject[] { obj });
			}
	}
}
