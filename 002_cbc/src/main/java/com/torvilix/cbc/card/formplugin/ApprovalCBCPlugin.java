/*
 * Adjusts an approval page after data binding. It hides the close icon unless a page parameter was
 * passed, and shows the title labels only for device calls or one approval page form id. The title
 * comes from the workflow task found by the passed taskId, the business object that task points
 * to, and a parameter table that maps form keys to a field name. A separate handler clears the
 * approval opinion when the decision changes and the opinion holds one of two preset texts.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ApprovalCBCPlugin extends AbstractFormPlugin {
	   
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 默认关闭图标
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(!customParams.containsKey("page")) {
			this.getView().setVisible(false, "close");
		}

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object formId = params.get("formId");	
        //有device参数或formId为wf_approvalpage_bac的时候显示
        if(!params.containsKey("device") && (ObjectUtils.isEmpty(formId) ||((!ObjectUtils.isEmpty(formId))&&!"wf_approvalpage_bac".equals(formId)))) {
        	this.getView().setVisible(false, "jrx_labelap","jrx_labelap1");
        }else {
        	// 流程任务ID
    		// 从审批中心传入的taskID
			QFilter filter = new QFilter("id", "=", Long.valueOf(String.valueOf(params.get("taskId"))));
			// taskId must be present and numeric here, because String.valueOf turns a missing
			// value into "null" and Long.valueOf then throws. The task supplies the form key,
			// business key, starter name and entity name used below.
			DynamicObject wf_task  = QueryServiceHelper.queryOne("wf_task",
					"formkey,startname,entityname,businesskey", filter.toArray());
			if(wf_task != null){
				
				Label billname = getControl("jrx_labelap");
				String title = wf_task.getString("startname") + "的" + wf_task.getString("entityname");
				
				// 获取目标表单对象。业务数据ID,流程对应的表单标识
				DynamicObject data=BusinessDataServiceHelper.loadSingle(wf_task.getString("businesskey"), wf_task.getString("formkey"));
				 // 合同审批参数表,根据流程对应的表单标识获取
				QFilter filters = new QFilter("jrx_billnameent.jrx_bill", "=", wf_task.getString("formkey"));
				DynamicObjectCollection jrx_billnames = QueryServiceHelper.query("jrx_billnames2",
						"jrx_billnameent.jrx_bill,jrx_billnameent.jrx_billname", filters.toArray());
				
				// For each parameter row whose bill equals the task's form key, the row's
				// jrx_billname is read as a field name on the loaded business object, and that
				// field's value is appended after a hyphen. With no matching row, the title stays
				// "starter name 的 entity name".
				for (DynamicObject name : jrx_billnames) {
					// 判断合同所处的流程
					if(wf_task.getString("formkey").equals(name.get("jrx_billnameent.jrx_bill"))){
						// 通过合同对象，实体名称  获取title名称
						title += "-" + data.getString(name.getString("jrx_billnameent.jrx_billname"));
					}
				}
				billname.setText(title);
			}
        }
	}

	/**
	 * 审批决策变更时处理审批意见
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 判断当前审批意见为不同意和驳回是清楚审批意见字段的内容
        if ("combo_decision".equals(name)){
			OrmLocaleValue msg_approval = (OrmLocaleValue) this.getModel().getValue("msg_approval");
			// The check reads the opinion's Simplified Chinese text, not the decision value. So
			// only an opinion that is exactly one of these two words is cleared, and msg_approval
			// is expected to hold a localized value here.
			if ("不同意".equals(msg_approval.getLocaleValue_zh_CN()) || "驳回".equals(msg_approval.getLocaleValue_zh_CN())){
				getModel().setValue("msg_approval",null);
			}
		}
	}
}
