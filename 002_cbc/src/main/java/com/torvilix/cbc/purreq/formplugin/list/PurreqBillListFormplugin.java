/*
 * Handles the custom operations and pop-ups of the jrx_purreqbill list. setFilter writes the
 * list's "difference" parameter into every bill's jrx_difference and saves them. beforeShowBill
 * forwards the same parameter to each bill form opened from the list, using 0 for a missing or
 * non-numeric value. After "cancellation" succeeds, a jrx_cancellation dialog opens, and its
 * "cancell" callback writes the choice onto the selected bills. "viewsource" and "viewapprove"
 * open a filtered list of related bills, then open the bill picked there; generate copies one
 * bill's fields, approval rows and attachments into another record, and generateLogoType names the
 * same fields.
 */
package com.torvilix.cbc.purreq.formplugin.list;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 采购申请单列表
 **/
public class PurreqBillListFormplugin extends AbstractListPlugin {
	/**
	 * 设置过滤
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// The value comes from the parameters the list was opened with, so it is the same on every
		// call of setFilter.
		Object difference = this.getView().getFormShowParameter().getCustomParam("difference");
		// No filter is given, so jrx_purreqbill records are loaded with just jrx_difference; every
		// loaded record is rewritten and saved below on each call.
		DynamicObject[] purreqbill = BusinessDataServiceHelper.load("jrx_purreqbill", "jrx_difference", null);

		if(difference == null && difference == ""){
			for (DynamicObject purr : purreqbill){
				purr.set("jrx_difference", 0);
			}
		}else {
			// isNumber returns false for null, so a missing parameter also ends in 0. A "5" is
			// stored as passed in, while "x" or null stores 0.
			boolean is = isNumber(difference);
			if(is){
				for (DynamicObject purr : purreqbill){
					purr.set("jrx_difference",difference);
				}
			}else {
				for (DynamicObject purr : purreqbill) {
					purr.set("jrx_difference",0);
				}
			}
		}
			// Saves all loaded bills in one call, whichever branch set the values.
			SaveServiceHelper.save(purreqbill);
	}
	// 校验是否为数字
	public boolean isNumber(Object obj){
		// 是Number的实例
		if (obj instanceof Number){
			return true;
		}
		// 是String的实例
		if (obj instanceof String){
			try {
				// Any text Double.parseDouble accepts counts as a number: "3.5", "-2" and "1e3"
				// pass, while "abc" fails and lands in the catch.
				Double.parseDouble((String)obj);
				return true;
			}catch (Exception e){
				return false;
			}
		}
		// 啥都不是
		return false;
	}

	/**
	 * 操作前事件
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		//当前操作
		FormOperate source = (FormOperate)args.getSource();
		String key = source.getOperateKey();
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		if("cancellation".equals(key)){

		}


	}

	/**
	 *
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

	}

	/**
	 * 关闭弹窗回调
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// This is the reply from the jrx_cancellation dialog opened in afterDoOperation. Each row
		// still selected in the list gets the dialog's choice and a new status.
		if ("cancell".equals(actionId)){
			BillList list = this.getControl("billlistap");
			ListSelectedRowCollection datas = list.getSelectedRows();
			// The dialog returns a map: "result" tells whether to apply the change, and "choice"
			// is the value written to jrx_cancellation.
			Map<String,Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData!=null) {
				Object result = returnData.get("result");

				// Only a "confirm" result writes anything; any other result leaves the bills
				// unchanged.
				if (result.equals("confirm")){
					for (ListSelectedRow data : datas) {
						// Each bill is loaded in full and saved in its own call.
						DynamicObject purreqbill = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_purreqbill");
						purreqbill.set("jrx_cancellation",returnData.get("choice"));
						// 更新单据状态
						purreqbill.set("billstatus","");
						SaveServiceHelper.save(new DynamicObject[]{purreqbill});
					}
					// Refreshes the list so the updated cancellation and status values show.
					this.getView().updateView();
				}
			}
		}
		// 查看寻源单弹窗回调
		if ("viewsource".equals(actionId)){
			// The return value is the set of rows picked in the source bill list opened by
			// afterDoOperation; only its first key is opened, in view mode.
			ListSelectedRowCollection li= (ListSelectedRowCollection) evt.getReturnData();
			if (li!=null){
				Object id = li.getPrimaryKeyValues()[0];
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setPkId(id);
				billShowParameter.setFormId("jrx_purfindsourcebill");
				billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				billShowParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(billShowParameter);
			}
		}
		// 查看审批单弹窗回调事件
		if("viewapprove".equals(actionId)){
			// Same handling for the approval list: the first picked jrx_capproval record opens in
			// view mode, and a null return opens nothing.
			ListSelectedRowCollection li= (ListSelectedRowCollection) evt.getReturnData();
			if (li!=null){
				Object id = li.getPrimaryKeyValues()[0];
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setPkId(id);
				billShowParameter.setFormId("jrx_capproval");
				billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				billShowParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(billShowParameter);
			}
		}
	}

	/**
	 * 操作后处理事件
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String key = args.getOperateKey();
		// The selection is read from the list itself, not from the operation arguments.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		if("batchpush".equals(key)){

		}
		// The dialog opens only after the cancellation operation itself succeeded; its answer
		// arrives in closedCallBack under "cancell".
		if ("cancellation".equals(key)&&args.getOperationResult().isSuccess()){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("jrx_cancellation");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this,"cancell"));
			this.getView().showForm(showParameter);
		}
		// At most one row passes this check, so the loop opens at most one list. With no row
		// selected nothing opens, and two or more rows fall to the error below.
		if("viewsource".equals(key)&&selectedRows.size()<2){
			for (ListSelectedRow listSelectedRow : selectedRows) {
				ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_purfindsourcebill", false);
				showParameter.setCloseCallBack(new CloseCallBack(this, "viewsource"));
				// Matches any source bill whose jrx_purreq text contains this bill number; for
				// example, a value "PR1,PR2" matches bill PR2.
				QFilter qFilter = new QFilter("jrx_purreq", "like", "%"+listSelectedRow.getBillNo()+"%");
				showParameter.getListFilterParameter().setFilter(qFilter);
				this.getView().showForm(showParameter);
			}
		}
		else if ("viewsource".equals(key)){
			// Shown when two or more rows are selected.
			getView().showErrorNotification("");
		}
		// 选择两条数据提示
		if ("viewapprove".equals(key)&&selectedRows.size()<2){
			for (ListSelectedRow listSelectedRow : selectedRows) {
				// Same pattern as viewsource, but searches jrx_capproval by its jrx_purchasenum
				// text.
				ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_capproval", false);
				showParameter.setCloseCallBack(new CloseCallBack(this,"viewapprove"));
				QFilter qFilter = new QFilter("jrx_purchasenum","like","%"+listSelectedRow.getBillNo()+"%");
				showParameter.getListFilterParameter().setFilter(qFilter);
				this.getView().showForm(showParameter);
			}
		} else if ("viewapprove".equals(key)){
			getView().showErrorNotification("");
		}


	}

	/**
	 * Passes the list's difference parameter on to each bill form opened from the list. A "8" is
	 * forwarded as "8", while "x" and a missing value both become 0.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent args) {
		super.beforeShowBill(args);
		Object difference = this.getView().getFormShowParameter().getCustomParam("difference");
		boolean isdiff = isNumber(difference);
		if (difference != null&& difference != ""){
			if (isdiff){
				args.getParameter().setCustomParam("difference",difference);
			}else {
				args.getParameter().setCustomParam("difference",0);
			}
		}else{
			args.getParameter().setCustomParam("difference",0);
		}
	}


	/**
	 * 生成单据改变
	 * @param fromData
	 * @param toData
	 * @param attachments
	 */
	public void generate(DynamicObject fromData,DynamicObject toData, List<Map<String,Object>> attachments){
		// 变更版数据复制到update变更表数据
		// 单据编号
		toData.set("billno",fromData.get("billno"));
		// 单据状态
		toData.set("billstatus",fromData.get("billstatus"));
		// 申请名称
		toData.set("jrx_purreqbillname",fromData.get("jrx_purreqbillname"));
		// 采购申请类型
		toData.set("jrx_purtype",fromData.get("jrx_purtype"));
		// 申请人
		DynamicObject creator = fromData.getDynamicObject("creator");
		// Base data fields are copied by primary key and only when set, so a null reference leaves
		// the target field as it was.
		if(creator!=null){
			toData.set("creator",creator.getPkValue());
		}
		// 业务单元
		DynamicObject org = fromData.getDynamicObject("org");
		if (org!=null){
			toData.set("org",org.getPkValue());
		}
		// 申请人手机
		toData.set("jrx_creatorphone",fromData.get("jrx_creatorphone"));
		// 答疑截止日期
		toData.set("jrx_finishtime",fromData.get("jrx_finishtime"));
		// 答疑时间
		toData.set("jrx_combofield16",fromData.get("jrx_combofield16"));
		// 指定供应商
		toData.set("jrx_suppliertext",fromData.get("jrx_suppliertext"));
		// 项目名称
		toData.set("jrx_procurement",fromData.get("jrx_procurement"));
		// 采购服务类型
		toData.set("jrx_typeofservice",fromData.get("jrx_typeofservice"));
		// 服务类别
		DynamicObject servicesdetails = fromData.getDynamicObject("jrx_servicesdetails");
		if (servicesdetails!=null){
			toData.set("jrx_servicesdetails",servicesdetails.getPkValue());
		}
		// 采购物品
		toData.set("jrx_purchasematerials",fromData.get("jrx_purchasematerials"));
		// 采购方式
		DynamicObject purway = fromData.getDynamicObject("jrx_purway");
		if (purway!=null){
			toData.set("jrx_purway",purway.getPkValue());
		}
		// 多选基础资料
		DynamicObjectCollection mulbasedatafield = fromData.getDynamicObjectCollection("jrx_mulbasedatafield");
		if (mulbasedatafield.size()>0){
			// The multi-select collection is assigned as it is, and only when it has entries; an
			// empty one leaves the target field unchanged.
			toData.set("jrx_mulbasedatafield",mulbasedatafield);
		}
		// 选价人员
		DynamicObject findingprogrammer = fromData.getDynamicObject("jrx_findingprogrammer");
		if (findingprogrammer!=null){
			toData.set("jrx_findingprogrammer",findingprogrammer.getPkValue());
		}
		// 是否询比价
		toData.set("jrx_combofield",fromData.get("jrx_combofield"));
		// 是否选型审批
		toData.set("jrx_combofield1",fromData.get("jrx_combofield1"));
		// 采购方式备注
		toData.set("jrx_purwayremark",fromData.get("jrx_purwayremark"));
		// 总服务期限
		toData.set("jrx_totalsum",fromData.get("jrx_totalsum"));
		// A服务期限
		toData.set("jrx_aserversum",fromData.get("jrx_aserversum"));
		// B服务期限
		toData.set("jrx_bserversum",fromData.get("jrx_bserversum"));
		// 总含税金额
		toData.set("jrx_thistotaltaxsum",fromData.get("jrx_thistotaltaxsum"));
		// 本次采购金额含税
		toData.set("jrx_tamountinwords",fromData.get("jrx_tamountinwords"));
		// 是否集团或集团级采购
		toData.set("jrx_pooledprocurement",fromData.get("jrx_pooledprocurement"));
		// 采购层级
		toData.set("jrx_procurementlevel",fromData.get("jrx_procurementlevel"));
		//物料类型
		toData.set("jrx_materialtype",fromData.get("jrx_materialtype"));
		// 是否涉及专用软件
		toData.set("jrx_software",fromData.get("jrx_software"));
		// 是否涉及硬件
		toData.set("jrx_hardware",fromData.get("jrx_hardware"));
		// 是否涉及模型购买
		toData.set("jrx_ismodelpur",fromData.get("jrx_ismodelpur"));
		// 是否涉及前置程序开发
		toData.set("jrx_frontprogram",fromData.get("jrx_frontprogram"));
		// 是否涉及软硬件对接
		toData.set("jrx_abutment",fromData.get("jrx_abutment"));
		// 采购原因
		toData.set("jrx_singlesourcereason",fromData.get("jrx_singlesourcereason"));
		toData.set("jrx_reqreason",fromData.get("jrx_reqreason"));
		// 不招/邀标原因
		toData.set("jrx_invitecause",fromData.get("jrx_invitecause"));
		// 是否取消
		toData.set("jrx_cancellation",fromData.get("jrx_cancellation"));
		// 创建时间
		toData.set("createtime",fromData.get("createtime"));
		// 修改人
		DynamicObject modifier = fromData.getDynamicObject("modifier");
		if (modifier!=null){
			toData.set("modifier",modifier.getPkValue());
		}
		// 修改时间
		toData.set("modifytime",fromData.get("modifytime"));
		// 币别
		toData.set("jrx_currency",fromData.get("jrx_currency"));
		// 执行状态
		toData.set("jrx_executestatus",fromData.get("jrx_executestatus"));
		// 来源
		toData.set("jrx_source",fromData.get("jrx_source"));
		// 是否立项审批
		toData.set("jrx_approve",fromData.get("jrx_approve"));
		// 来源采购单据
		DynamicObject purfindsourcebill = fromData.getDynamicObject("jrx_purfindsourcebill");
		if (purfindsourcebill!=null){
			toData.set("jrx_purfindsourcebill",purfindsourcebill.getPkValue());
		}
		// 开放
		toData.set("jrx_epiboly",fromData.get("jrx_epiboly"));
		// 是否已建合同
		toData.set("jrx_contract",fromData.get("jrx_contract"));
		//审批分录
		DynamicObjectCollection objectCollections = fromData.getDynamicObjectCollection("jrx_approvalentry");
		// Approval rows are appended to the target entry, so rows already on toData are kept. For
		// example, two source rows copied onto a target with one row give three rows.
		if (objectCollections.size()>0){
			for (DynamicObject approvalRow : objectCollections) {
				DynamicObjectCollection collection = toData.getDynamicObjectCollection("jrx_approvalentry");
				// addNew creates the row inside the target entry, so no separate add step is
				// needed.
				DynamicObject approvalEntry = collection.addNew();
				approvalEntry.set("jrx_approvenode",approvalRow.get("jrx_approvenode"));
				DynamicObject approvaluser = approvalRow.getDynamicObject("jrx_approvaluser");
				if (approvaluser!=null){
					// The approver is copied by key, like the header base data fields.
					approvalEntry.set("jrx_approvaluser",approvaluser.getPkValue());
				}
				approvalEntry.set("jrx_approvaldate",approvalRow.get("jrx_approvaldate"));
				approvalEntry.set("jrx_approvalresult",approvalRow.get("jrx_approvalresult"));
				approvalEntry.set("jrx_approvalopinions",approvalRow.get("jrx_approvalopinions"));
			}
		}
		// 保存单据并上传附件
		SaveServiceHelper.save(new DynamicObject[]{toData});
		// Uses toData's primary key, so it comes after the save; the attachments go to the
		// attachmentpanel of jrx_purreqbill_inh.
		AttachmentServiceHelper.upload("jrx_purreqbill_inh", toData.getPkValue(), "attachmentpanel", attachments);

	}
	/**
	 * 生成字段
	 * @return
	 */
	public String generateLogoType(){
		// Builds the comma-separated names of every top-level field generate copies, in the same
		// order and with no comma after the last, as in "billno,billstatus,...,jrx_approvalentry".
		StringBuilder builder = new StringBuilder();
        builder.append("").append("billno,")                        // 单据编号
                .append("billstatus,")                      // 单据状态
                .append("jrx_purreqbillname,")              // 申请名称
                .append("jrx_purtype,")                     // 采购申请类型
                .append("creator,")                         // 申请人
                .append("org,")                             // 业务单元
                .append("jrx_creatorphone,")               // 申请人手机
                .append("jrx_finishtime,")                 // 答疑截止日期
                .append("jrx_combofield16,")               // 答疑时间
                .append("jrx_suppliertext,")                // 指定供应商
                .append("jrx_procurement,")                // 项目名称
                .append("jrx_typeofservice,")               // 采购服务类型
                .append("jrx_servicesdetails,")              // 服务类别
                .append("jrx_purchasematerials,")            // 采购物品
                .append("jrx_purway,")                       // 采购方式
                .append("jrx_mulbasedatafield,")            // 多选基础资料
                .append("jrx_findingprogrammer,")            // 选价人员
                .append("jrx_combofield,")                    // 是否询比价
                .append("jrx_combofield1,")                 // 是否选型审批
                .append("jrx_purwayremark,")                //采购方式备注
                .append("jrx_totalsum,")                    //总服务期限
                .append("jrx_aserversum,")                  //A服务期限
                .append("jrx_bserversum,")                  //B服务期限
                .append("jrx_thistotaltaxsum,")             //总含税金额
                .append("jrx_tamountinwords,")              //本次采购金额含税
                .append("jrx_pooledprocurement,")           // 是否集团或集团级采购
                .append("jrx_procurementlevel,")            //采购层级
                .append("jrx_materialtype,")               //物料类型
                .append("jrx_software,")                   // 是否涉及专用软件
                .append("jrx_hardware,")                   // 是否涉及硬件
                .append("jrx_ismodelpur,")                 // 是否涉及模型购买
                .append("jrx_frontprogram,")               // 是否涉及前置程序开发
                .append("jrx_abutment,")                   // 是否涉及软硬件对接
                .append("jrx_singlesourcereason,")         // 采购原因
                .append("jrx_reqreason,")                  // 编辑模式询比价原因
                .append("jrx_invitecause,")                // 不招/邀标原因
                .append("jrx_cancellation,")              // 是否取消
                .append("createtime,")                    // 创建时间
                .append("modifier,")                       // 修改人
                .append("modifytime,")                     // 修改时间
                .append("jrx_currency,")                   // 币别
                .append("jrx_executestatus,")              // 执行状态
                .append("jrx_source,")                     // 来源
                .append("jrx_approve,")                  // 是否立项审批
                .append("jrx_purfindsourcebill,")          // 来源采购单据
                .append("jrx_epiboly,")                   // 开放
                .append("jrx_contract,")                  // 是否已建合同
                .append("jrx_approvalentry");                // 审批分录
		return builder.toString();
	}

}
