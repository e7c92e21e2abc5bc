/*
 * Builds a workflow node's participant list by loading the business record behind the execution
 * and reading a comma-separated field of user IDs into longs. A missing record, or a null or empty
 * field, gives an empty list.
 */
package com.torvilix.cbc.contract.oppplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//会签的实现类
public class CountersignWorkflow implements IWorkflowPlugin {
	@Override
	public List<Long> calcUserIds(AgentExecution execution) {
		String pkId = execution.getBusinessKey();
		List<Long> list=new ArrayList<Long>();// 组合存储登记会签人员
		DynamicObject	dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, execution.getEntityNumber());
		if(dynamicObject==null) {
			return list;
		}
		String nodeparticipant = (String) dynamicObject.get("jrx_nodeparticipant");
		if(nodeparticipant ==null || nodeparticipant.equals("")) {
			return list;
		}
		// For example, "101,202" gives [101, 202]. A blank or non-numeric piece makes
		// Long.parseLong throw NumberFormatException.
		String[] split = nodeparticipant.split(",");
		for(String CyrPk: split){
			list.add(Long.parseLong(CyrPk));
		}
		return list;
	}
}
