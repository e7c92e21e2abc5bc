/*
 * Keeps the header amount in step with the detail rows. Whenever a row's jrx_amounts changes, all
 * rows of entryentity are summed into jrx_applyamount, and the sum's text from NumberToCNHelper
 * goes into jrx_amounttext. The other overrides only call the base class.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import com.torvilix.cbd.common.util.NumberToCNHelper;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ApprovalOfUnionReimbursement extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("jrx_amounts".equals(name)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// The total is rebuilt from every row, not adjusted by the changed cell, so rows of
			// 100, 250.50 and 0 give 350.50.
			BigDecimal answer = BigDecimal.ZERO ;
			for (DynamicObject obj : entryentity) {
				BigDecimal object = (BigDecimal)obj.get("jrx_amounts");
				answer = answer.add(object);
			}
			String amount = NumberToCNHelper.number2CNMontrayUnit(answer);
			this.getModel().setValue("jrx_amounttext", amount);
			this.getModel().setValue("jrx_applyamount", answer);
		}
	}




	@Override
	public void afterCreateNewData(EventObject e) {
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
