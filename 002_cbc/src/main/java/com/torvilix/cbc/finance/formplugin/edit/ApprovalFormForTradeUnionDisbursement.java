/*
 * Fills an application form's applicant fields and amount text. On a new form the current user
 * becomes the applicant, and the applicant org is taken from that user's department entries.
 * Changing the applicant derives the org again the same way. Changing the amount writes the text
 * from NumberToCNHelper.number2CNMontrayUnit into jrx_amounttext. The other overrides only call
 * the base class.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import com.torvilix.cbd.common.util.NumberToCNHelper;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApprovalFormForTradeUnionDisbursement extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("jrx_applyuser".equals(name)) {
			DynamicObject user=(DynamicObject)this.getModel().getValue("jrx_applyuser");
			if(user == null) {
				return;
			}
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
			DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
			Iterator iterator = obj_dept.iterator();
			// Each department entry overwrites jrx_applyorg, so the last entry wins; with no
			// entries the org already on the form is left unchanged.
			while(iterator.hasNext()) {
				DynamicObject Obj_dept = (DynamicObject)iterator.next();
				DynamicObject dept = Obj_dept.getDynamicObject("dpt");
				this.getModel().setValue("jrx_applyorg", dept);
			}
		}else if("jrx_applyamount".equals(name)) {
			BigDecimal decimal = (BigDecimal)this.getModel().getValue("jrx_applyamount");
			String amount = NumberToCNHelper.number2CNMontrayUnit(decimal);
			this.getModel().setValue("jrx_amounttext", amount);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String userId = RequestContext.get().getUserId();
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
		Iterator iterator = obj_dept.iterator();
		// jrx_applyuser is set only inside the loop, so a user with no department entries is not
		// filled in as applicant; with several entries the department of the last one is kept.
		while(iterator.hasNext()) {
			this.getModel().setValue("jrx_applyuser", loadSingle);
			DynamicObject Obj_dept = (DynamicObject)iterator.next();
			DynamicObject dept = Obj_dept.getDynamicObject("dpt");
			this.getModel().setValue("jrx_applyorg", dept);
		}
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
	}

	
	
	
}
