/*
 * Runs as a workflow node plugin. It loads the bill behind the workflow and sets its start time to
 * now. If the bill has a unit, it closes the most recently created other bill of that unit that
 * has a start time but no end time, by setting that bill's end time to now. Each change is saved
 * right away.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/*
 * 类名：涉密人员保密上岗上任申报
 * 功能简述：流程节点进入时将当前时间赋值给开始时间，并将同一单位最近创建的另一单据的结束时间赋值为当前时间
 * */
public class ComrecommendWorkFlowPlugin implements IWorkflowPlugin {

	@Override
	public void notify(AgentExecution execution) {
		IWorkflowPlugin.super.notify(execution);
		execution.getCurrentTask();
		String pk = execution.getBusinessKey();
		// The business key is the bill's primary key as a string, and the entity number comes from
		// the workflow.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), execution.getEntityNumber());
		obj.set("jrx_starttime", new Date());
		// Saved before the search; the current bill is excluded from it by id anyway.
		SaveServiceHelper.save(new DynamicObject[] {obj});
		if(obj.getDynamicObject("jrx_org")!=null) {
			QFilter filter=new QFilter("jrx_org","=",obj.getLong("jrx_org.id"));
			filter.and(QFilter.isNull("jrx_endtime"));
			filter.and(QFilter.isNotNull("jrx_starttime"));
			filter.and("id", "!=", obj.get("id"));
			// Candidates are always loaded from jrx_comrecommend, whatever the workflow's entity
			// number is.
			DynamicObject[] jrx_comrecommend = BusinessDataServiceHelper.load("jrx_comrecommend", "jrx_starttime,jrx_endtime,createtime", filter.toArray());
			DynamicObject data=null;
			// The first candidate is kept as the starting choice and is replaced only by a later
			// createtime. For example, bills created on day 1 and day 3 leave the day 3 bill
			// chosen. A candidate with no createtime never replaces the current choice.
			for (DynamicObject comrecommend : jrx_comrecommend) {
				if (data!= null && comrecommend.getDate("createtime") != null && data.getDate("createtime") != null 
						&& comrecommend.getDate("createtime").compareTo(data.getDate("createtime"))==1) {
					data = comrecommend;
				}
				else if (data == null) {
					data = comrecommend;
				}
			}
			// 同一单位没有其他单据时无需回写结束时间
			if (data != null) {
				data.set("jrx_endtime", new Date());
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
		}else {
			// Without a unit, only the start time is set.
			return;
		}
		
		
		
	}

}
