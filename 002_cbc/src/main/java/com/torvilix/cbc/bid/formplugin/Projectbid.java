/*
 * Runs the bid form and manages which fields are required, what the pickers offer and what they
 * write back. beforeBindData marks the two file-person text fields as required or not, depending
 * on the custom parameter "principal". Clicks on five fields open list pickers, each tagged with
 * an action id, and closedCallBack switches on that id to copy values from the picked record into
 * the form. The project-number F7 is limited to the selected org, and the authorization dates are
 * checked whenever either date changes.
 */
package com.torvilix.cbc.bid.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Projectbid extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Both dates are re-read from the model, so the check sees the new value and the other,
		// unchanged one.
		super.propertyChanged(e);
		//日期判断
		String name = e.getProperty().getName();
		if ("jrx_accreditbegin".equals(name) || "jrx_accreditend".equals(name)) {
			Date begin = (Date) this.getModel().getValue("jrx_accreditbegin");
			Date end = (Date) this.getModel().getValue("jrx_accreditend");
			dateComparison(begin, end);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Any non-blank "principal" makes the file-person fields required; a missing or blank
		// value takes the else branch.
		String principal = (String) this.getView().getFormShowParameter().getCustomParam("principal");
		if (StringUtils.isNotBlank(principal)) {
			TextEdit skills =  (TextEdit)this.getControl("jrx_skillfileperson");
			// The flag is set on the edit control and on its underlying property alike.
			skills.setMustInput(true); // 设为必录项
			TextProp skillfileperson = (TextProp) skills.getProperty();
			skillfileperson.setMustInput(true);
			TextEdit business = (TextEdit)this.getControl("jrx_businessfileperson");
			business.setMustInput(true); // 设为必录项
			TextProp businessfileperson = (TextProp)business.getProperty();
			businessfileperson.setMustInput(true);
		}else{
			TextEdit skills =  (TextEdit)this.getControl("jrx_skillfileperson");
			skills.setMustInput(false); // 取消必录
			TextProp skillfileperson = (TextProp) skills.getProperty();
			skillfileperson.setMustInput(false);
			TextEdit business = (TextEdit)this.getControl("jrx_businessfileperson");
			business.setMustInput(false); // 取消必录
			TextProp businessfileperson = (TextProp)business.getProperty();
			businessfileperson.setMustInput(false);
			// Only the blank-principal path touches jrx_ifbiddingtext; with a principal its
			// required flag is left as it was.
			TextEdit ifbiddingtext2 = (TextEdit)this.getControl("jrx_ifbiddingtext");
			ifbiddingtext2.setMustInput(false); // 取消必录
			TextProp ifbid = (TextProp)ifbiddingtext2.getProperty();
			ifbid.setMustInput(false);
		}
	}
	@Override
	public void  registerListener(EventObject e){
		super.registerListener(e);
		// The keys registered here are the ones click() tests; a field missing from this list
		// never reaches click().
		this.addClickListeners(new String[] { "jrx_project" });
		this.addClickListeners(new String[] { "jrx_skillfileperson" });
		this.addClickListeners(new String[] { "jrx_businessfileperson" });
		this.addClickListeners(new String[] { "jrx_client" });
		this.addClickListeners(new String[] { "jrx_tenderagency" });
		// 给投标编号添加过滤
		BasedataEdit jrx_projectnumber = (BasedataEdit) this.getView().getControl("jrx_projectnumber");
		// Only jrx_projectnumber sends its F7 through beforeF7Select; other base-data fields keep
		// their default pickers.
		jrx_projectnumber.addBeforeF7SelectListener(this); // 添加f7前的监听
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		QFilter qFilter = null;
		// 列表f7，显示参数为ListShowParameter
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 按所选组织过滤投标编号
		if ("jrx_projectnumber".equals(key)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org!=null) {
				// The picker then shows only records whose jrx_org id equals the selected org's
				// id.
				qFilter = new QFilter("jrx_org.id", "=", org.get("id"));
				showParameter.getListFilterParameter().setFilter(qFilter);
			}else{
				// With no org chosen, the picker is cancelled and not opened unfiltered.
				e.setCancel(true);
				this.getView().showErrorNotification("请先选择申请部门！");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs d) {
		super.afterDoOperation(d);
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Each branch passes its own action id to CloseCallBack; closedCallBack uses that id to
		// decide which fields to fill.
		if (key.equals("jrx_project")) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_projectinfo", false);
			// Only jrx_projectinfo records with status "C" and jrx_class "A" are offered.
			QFilter qFilter = new QFilter("status", "=", "C");
			qFilter.and("jrx_class", "=", "A");
			showParameter.getListFilterParameter().setFilter(qFilter);
			showParameter.setCloseCallBack(new CloseCallBack(this, "project"));
			this.getView().showForm(showParameter);
		}else if (key.equals("jrx_skillfileperson")) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "skill"));
			this.getView().showForm(showParameter);
		}else if (key.equals("jrx_businessfileperson")) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bus"));
			this.getView().showForm(showParameter);
		}else if (key.equals("jrx_client")) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_customer", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "client"));
			this.getView().showForm(showParameter);
		}else if ("jrx_tenderagency".equals(key)) {
			// Unlike the other branches, this one compares with the constant first, so a null key
			// would not throw here.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_tenderagency", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "tenderagency"));
			this.getView().showForm(showParameter);
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The project branch first clears the 31 project-derived fields, so values from an earlier
		// project don't survive; jrx_other is reset to an empty string rather than null.
		if (e.getReturnData()!=null&&StringUtils.equals("project", e.getActionId())) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if (!select.equals(null) || !select.equals("")) {
				this.getModel().setValue("jrx_manager",null);
				this.getModel().setValue("jrx_phone",null);
				this.getModel().setValue("jrx_client",null);
				this.getModel().setValue("jrx_societycreditcode",null);
				this.getModel().setValue("jrx_markettype",null);
				this.getModel().setValue("jrx_clienttype",null);
				this.getModel().setValue("jrx_product",null);
				this.getModel().setValue("jrx_tprojectname",null);
				this.getModel().setValue("jrx_selltime",null);
				this.getModel().setValue("jrx_bidopeningtime",null);
				this.getModel().setValue("jrx_tenderagency",null);
				this.getModel().setValue("jrx_cashdeposit",null);
				this.getModel().setValue("jrx_taxprice",null);
				this.getModel().setValue("jrx_taxexclusiveprice",null);
				this.getModel().setValue("jrx_taxexclusivecost",null);
				this.getModel().setValue("jrx_grossmargin",null);
				this.getModel().setValue("jrx_period",null);
				this.getModel().setValue("jrx_maintain",null);
				this.getModel().setValue("jrx_survey",null);
				this.getModel().setValue("jrx_business",null);
				this.getModel().setValue("jrx_sepcification",null);
				this.getModel().setValue("jrx_riskstep",null);
				this.getModel().setValue("jrx_financialdata",null);
				this.getModel().setValue("jrx_other","");
				this.getModel().setValue("jrx_skillfileperson",null);
				this.getModel().setValue("jrx_businessfileperson",null);
				this.getModel().setValue("jrx_textfield",null);
				this.getModel().setValue("jrx_unit1",null);
				this.getModel().setValue("jrx_unit2",null);
				this.getModel().setValue("jrx_unit3",null);
				this.getModel().setValue("jrx_summary",null);
			}


			// 获取选择的数据
			Object primary = select.get(0).getPrimaryKeyValue();
			// 获取到项目信息单据
			DynamicObject project = BusinessDataServiceHelper.loadSingle(primary, "jrx_projectinfo");
			IDataModel model = getModel();
			BigDecimal amout = (BigDecimal) project.get("jrx_amount");
			// The project's jrx_amount becomes the bid's tax-inclusive price, and its number is
			// written as plain text into jrx_project.
			model.setValue("jrx_taxprice", amout);
			String sur = (String) project.get("jrx_survey");
			model.setValue("jrx_survey", sur);
			String projectno = project.getString("number");
			model.setValue("jrx_project", projectno);
			// 根据项目中的人员带出项目经理
			Object name = project.get("jrx_user");
			// The manager and the class-A details are filled only when the project has a jrx_user;
			// otherwise only price, survey and project number are set.
			if (name!=null) {
				Object namePK = project.getDynamicObject("jrx_user").getPkValue();
				model.setValue("jrx_manager", namePK);
				String number = project.getString("jrx_user.number");
				QFilter f2 = new QFilter("number", "in", number);
				String kind = project.getString("jrx_class");
				// The picker in click lists only class A projects, so this check normally passes
				// for a picked project.
				if ("A".equals(kind)){
					// The project is read again by its number. The first match supplies client
					// name, credit code, project name, product and survey, and this survey replaces
					// the one set above.
					QFilter fil = new QFilter("number", "in", projectno);
					DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectinfo",
							"jrx_clientname,jrx_societycreditcode,name,jrx_ascription,jrx_survey", fil.toArray());
					model.setValue("jrx_client",load[0].getString("jrx_clientname"));
					model.setValue("jrx_societycreditcode",load[0].getString("jrx_societycreditcode"));
					model.setValue("jrx_tprojectname",load[0].getString("name"));
					model.setValue("jrx_product", load[0].getDynamicObject("jrx_ascription").getPkValue());
					model.setValue("jrx_survey",load[0].getString("jrx_survey"));
				}

			}
		} else if (e.getReturnData()!=null&&StringUtils.equals("skill", e.getActionId())) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if (!select.equals(null)||!select.equals("")) {
				// The user record is loaded by the row's key, and its name, not its key, is
				// written into the text field.
				Object primary = select.get(0).getPrimaryKeyValue();
				DynamicObject user = BusinessDataServiceHelper.loadSingle(primary,"bos_user");
				DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
				DynamicObject dynamicObject = entryentity.isEmpty() ? null : entryentity.get(0);
				IDataModel model = getModel();
				model.setValue("jrx_skillfileperson",user.getString("name"));
			}
		}else if (e.getReturnData()!=null&&StringUtils.equals("bus", e.getActionId())) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if (!select.equals(null)||!select.equals("")) {
				// Same steps as the "skill" branch, but the name goes to jrx_businessfileperson.
				Object primary = select.get(0).getPrimaryKeyValue();
				DynamicObject user = BusinessDataServiceHelper.loadSingle(primary,"bos_user");
				DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
				DynamicObject dynamicObject = entryentity.isEmpty() ? null : entryentity.get(0);
				IDataModel model = getModel();
				model.setValue("jrx_businessfileperson",user.getString("name"));
			}
		}else if (e.getReturnData()!=null&&StringUtils.equals("client", e.getActionId())) {
			ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
			if(select!=null){
				// The picked customer fills the client name, credit code, market type and client
				// type; other client fields keep their values.
				Object primary = select.get(0).getPrimaryKeyValue();
				DynamicObject budgetmodel= BusinessDataServiceHelper.loadSingle(primary,"bd_customer");
				Object name = budgetmodel.get("name");
				this.getModel().setValue("jrx_client",name);
				this.getModel().setValue("jrx_societycreditcode",budgetmodel.get("societycreditcode"));
				this.getModel().setValue("jrx_markettype",budgetmodel.get("jrx_markettype"));
				this.getModel().setValue("jrx_clienttype",budgetmodel.get("jrx_clienttype"));

			}
		}
		else if (e.getReturnData()!=null&&StringUtils.equals("tenderagency", e.getActionId())) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			// With an empty selection nothing is written; otherwise the row's display name is
			// stored directly, without loading the record.
			if (returnData.size() > 0) {
				// 获取返回的selectedrow（选择行项）
				ListSelectedRow listSelectedRow = returnData.get(0);
				// 设置具体值到对应字段
				this.getModel().setValue("jrx_tenderagency", listSelectedRow.getName());

			}
		}
	}
	private void financing() {
		String jrx_financialdata = (String) this.getModel().getValue("jrx_financialdata");
		if (StringUtils.isNotEmpty(jrx_financialdata)){
			// 设置不可见
			this.getView().setVisible(false, "jrx_financialstatement");
			TextEdit financialdata =  (TextEdit)this.getControl("jrx_financialdata");
			financialdata.setMustInput(true); // 设为必录项
			TextProp financial = (TextProp) financialdata.getProperty();
			financial.setMustInput(true);
			MulComboEdit financialstatemen =  (MulComboEdit)this.getControl("jrx_financialstatement");
			financialstatemen.setMustInput(false); // 取消必录
			MulComboProp statemen = (MulComboProp) financialstatemen.getProperty();
			statemen.setMustInput(false);
		}else{
			// 设置不可见
			this.getView().setVisible(false, "jrx_financialdata");
			TextEdit financialdata =  (TextEdit)this.getControl("jrx_financialdata");
			financialdata.setMustInput(false); // 取消必录
			TextProp financial = (TextProp) financialdata.getProperty();
			financial.setMustInput(false);
			MulComboEdit financialstatemen =  (MulComboEdit)this.getControl("jrx_financialstatement");
			financialstatemen.setMustInput(true); // 设为必录项
			MulComboProp statemen = (MulComboProp) financialstatemen.getProperty();
			statemen.setMustInput(true);
		}

	}
	private void dateComparison(Date begin, Date end) {
		if (begin != null && end != null) {
			// For example, a begin of the 10th and an end of the 5th compare as 1, so both dates
			// are cleared; equal dates compare as 0 and are kept.
			if (begin.compareTo(end) == 1) {
				this.getView().showErrorNotification("授权起始日不能大于授权终止日！");
				// If clearing the dates fires propertyChanged again, the null dates make that
				// second check do nothing.
				this.getModel().setValue("jrx_accreditbegin", null);
				this.getModel().setValue("jrx_accreditend", null);
			}
		}
	}


}
