/*
 * Drives an edit form that links a record to a purchase request and to a bid expert through pop-up
 * list pickers. A click on any of four registered fields opens a list form, and its close callback
 * carries an action id. closedCallBack matches that id, loads the picked record and copies its
 * fields into the model. Clearing jrx_number empties the expert fields on the same row, and
 * jrx_openpurchase opens the referenced request in view mode.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements the F7 listener interface, but beforeF7Select does nothing, so picking on this form
 * goes through click() and closedCallBack instead.
 */
public class PurfileBillEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read, so a change spanning several rows reacts
		// to its first row alone.
		Object newValue = changeSet[0].getNewValue();//新值
		if(propertyName.equals("jrx_number")){
			if(newValue==null||newValue.equals("")){
				// Clearing uses the changed row's index so the other expert fields are emptied on
				// that same row only.
				int index = changeSet[0].getRowIndex();
				this.getModel().setValue("", null, index);
				this.getModel().setValue("jrx_department", null, index);
				this.getModel().setValue("", null, index);
				this.getModel().setValue("jrx_email", null, index);
				this.getModel().setValue("jrx_experttype", null, index);
			}
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without these registrations click() would not fire for the four keys handled below.
		this.addClickListeners("jrx_purreq");
		this.addClickListeners("jrx_number");
		this.addClickListeners("jrx_department");
		this.addClickListeners("jrx_openpurchase");
	}
	public void click(EventObject e){
		super.click(e);
		Control source = (Control) e.getSource();
		String key = source.getKey();
		ListShowParameter para = null;
		//采购申请单
		if("jrx_purreq".equals(key)){
			// The purchase type decides which request list is offered; with no type chosen only a
			// tip is shown and no list opens.
			Object purtype = getModel().getValue("jrx_purtype");
			if(purtype==null || purtype.equals("")){
				this.getView().showTipNotification("");
			}else{
				if (purtype.equals("")){
					para = ShowFormHelper.createShowListForm("jrx_assetpurreqbill", false);
					// The action id given here is the one closedCallBack compares against to know
					// which bill type was picked.
					para.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqbill"));
					this.getView().showForm(para);
				}else{
					//采购申请单
					para = ShowFormHelper.createShowListForm("jrx_purreqbillf7", false);
					para.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbillf7"));
					this.getView().showForm(para);
				}
				
			}
		}
		if("jrx_number".equals(key)){
			para = ShowFormHelper.createShowListForm("jrx_bidexpertlib", false);
			// Only experts whose enable value equals 1 are listed.
			QFilter filter = new QFilter("enable", "=", 1);
			para.getListFilterParameter().setFilter(filter);
			para.setCloseCallBack(new CloseCallBack(this, "jrx_bidexpertlib"));
			this.getView().showForm(para);
		}
		if("jrx_department".equals(key)){
			para = ShowFormHelper.createShowListForm("", false);
			para.setCloseCallBack(new CloseCallBack(this, ""));
			this.getView().showForm(para);
		}else if("jrx_openpurchase".equals(key)){
			//查看采购申请单选择的采购申请单
			String formid = "";
			Object purtype = getModel().getValue("jrx_purtype");
			// The type value picks the form id as in the jrx_purreq branch, so the number is
			// looked up in the kind of bill it was copied from.
			if("".equals(purtype)){
				formid = "jrx_assetpurreqbill";	
			}else{
				formid = "jrx_purreqbill";	
			}
			String purchasenum = (String)getModel().getValue("jrx_purreq");
			// An empty jrx_purreq does nothing; a number with no matching bill shows a tip instead
			// of opening a form.
			if(!StringUtils.isEmpty(purchasenum)){
				QFilter billnofi = new QFilter("billno","=",purchasenum);
				// The bill is found by its number, since only billno is kept on this form, and its
				// primary key is then used to open it.
				DynamicObject purreqbill = BusinessDataServiceHelper.loadSingle(formid, "", billnofi.toArray());
				if(purreqbill!=null){
					BillShowParameter billShowParameter = new BillShowParameter();
					billShowParameter.setPkId(purreqbill.getPkValue());
					billShowParameter.setFormId(formid);
					billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//在主界面新标签页打开
					billShowParameter.setStatus(OperationStatus.VIEW);//设置单据状态为查看
					this.getView().showForm(billShowParameter);
				}else{
					this.getView().showTipNotification("");
				}
			}
			
		}
	}
	/**
	 * Runs when a picker opened in click() closes; returnData is null when it closes without a
	 * choice, and then nothing changes.
	 */
	public void closedCallBack(ClosedCallBackEvent c){
		super.closedCallBack(c);
		String actionId = c.getActionId();
		Object returnData = c.getReturnData();
		//接收弹出窗体返回的主键id
		DynamicObject send = new DynamicObject();
		Object newid = new Object();
		if(returnData != null){
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			// Only the first selected row's key is used; any further selections are ignored.
			newid = rows.getPrimaryKeyValues()[0];
			if("jrx_purreqbillf7".equals(actionId)){
				send = BusinessDataServiceHelper.loadSingle(newid, "jrx_purreqbill");
				this.getModel().setValue("jrx_purreq", send.get("billno"));
				this.getModel().setValue("jrx_purway", send.get("jrx_purway"));
				this.getModel().setValue("jrx_purreqorg", send.get("org"));
				if("".equals(send.get("jrx_purtype"))){
					this.getModel().setValue("jrx_purtype", "");
				}else{
					this.getModel().setValue("jrx_purtype", send.get("jrx_purtype"));
				}
				this.getModel().setValue("jrx_bidamountsum", send.get("jrx_thistotaltaxsum"));
			}
			if("jrx_assetpurreqbill".equals(actionId)){
				send = BusinessDataServiceHelper.loadSingle(newid, "jrx_assetpurreqbill");
				this.getModel().setValue("jrx_purreq", send.get("billno"));
				// An asset request carries no purchase way, so the field is cleared rather than
				// left over from an earlier pick, and the applying department fills the org field.
				this.getModel().setValue("jrx_purway", null);
				this.getModel().setValue("jrx_purreqorg", send.get("jrx_applydept"));
				
				//采购申请总价 = 资产采购申请分录金额求和
				DynamicObjectCollection pjentrycol = send.getDynamicObjectCollection("jrx_assetpurreqentry");
				// Null amounts count as zero; for entry amounts 100.5, null and 20 the sum set is
				// 120.5.
				double totalsum = 0;
				for(int i = 0;i<pjentrycol.size();i++){
					DynamicObject entry = pjentrycol.get(i);
					Object pjtotalobj = entry.get("jrx_amount");
					double total = 0;
					if(!(pjtotalobj==null)){
						total = Double.parseDouble(pjtotalobj.toString());
					}
					totalsum = totalsum + total;
				}
				this.getModel().setValue("jrx_bidamountsum", totalsum);
			}
			if("jrx_bidexpertlib".equals(actionId)){
				// The expert is reloaded by its returned key and the first element of the result
				// is used.
				QFilter filter = new QFilter("", "=", newid);
				//根据返回的主键查询评标专家
				DynamicObject[] load = BusinessDataServiceHelper.load("jrx_bidexpertlib", "", new QFilter[]{filter});
				send = load[0];
				// Fills number, department, email and expert type; clearing jrx_number later
				// empties these same fields through propertyChanged.
				this.getModel().setValue("jrx_number", send.get("number"));
				this.getModel().setValue("", send.get("name"));
				this.getModel().setValue("jrx_department", send.get(""));
				this.getModel().setValue("", send.get(""));
				this.getModel().setValue("jrx_email", send.get("jrx_email"));
				this.getModel().setValue("jrx_experttype", send.get(""));
			}
			// Return from the department picker opened in click(); only the chosen record's name
			// is written to jrx_department.
			if("".equals(actionId)){
				send = BusinessDataServiceHelper.loadSingle(newid, "");
				this.getModel().setValue("jrx_department", send.get("name"));
			}
		}
	
	}
}
