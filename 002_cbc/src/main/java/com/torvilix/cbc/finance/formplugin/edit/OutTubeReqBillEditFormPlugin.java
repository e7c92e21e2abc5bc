/*
 * Fills fields of an outbound request bill from the records it references. Choosing a requester
 * loads that user and copies the phone and first department. Choosing a contract loads the
 * jrx_contractinfo record and copies the counterparty name, the jrx_cstax amount and the start and
 * end dates. afterCreateNewData runs the same requester lookup for the requester a new bill starts
 * with.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OutTubeReqBillEditFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "jrx_reqperson":
			// 联系方式、 申请部门
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (null != newValue) {
				DynamicObject user = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(), "bos_user");
				this.getModel().setValue("jrx_phone", user.get("phone"));
				DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
				// The department is the first row of the user's department entries, and is cleared
				// when the user has none.
				this.getModel().setValue("jrx_reqdept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
			}
			break;
		case "jrx_contract":
			// 合同带出：对方名称、金额、开始/结束日期
			newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (null != newValue) {
				// The contract is loaded by primary key from jrx_contractinfo; clearing the
				// contract leaves the copied fields unchanged.
				DynamicObject contractInfo = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(), "jrx_contractinfo");
				this.getModel().setValue("jrx_opname", contractInfo.get("jrx_opname"));
				// The bill amount is taken from jrx_cstax.
				this.getModel().setValue("jrx_amount", contractInfo.get("jrx_cstax"));
				this.getModel().setValue("jrx_begindate", contractInfo.get("jrx_sdate"));
				this.getModel().setValue("jrx_enddate", contractInfo.get("jrx_edate"));
			}
			break;
		}
	}

	/**
	 * 新建时带出申请人的联系方式和申请部门
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject curInfo = (DynamicObject) this.getModel().getValue("jrx_reqperson");
		// A new bill without a requester leaves the phone and department empty.
		if (null != curInfo) {
			DynamicObject user = BusinessDataServiceHelper.loadSingle(curInfo.getPkValue(), "bos_user");
			this.getModel().setValue("jrx_phone", user.get("phone"));
			DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
			this.getModel().setValue("jrx_reqdept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
		}
	}
}
