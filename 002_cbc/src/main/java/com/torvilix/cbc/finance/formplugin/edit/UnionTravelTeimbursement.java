/*
 * Fills a travel reimbursement form from the traveller and keeps its total up to date. Choosing a
 * traveller loads the user and sets the position. A change to any of the four expense amounts
 * recomputes jrx_amountlast as their sum. afterCreateNewData sets the position for the traveller a
 * new bill starts with and clears the borrowed amount and bill count.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UnionTravelTeimbursement extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("jrx_traveluser".equals(name) && this.getModel().getValue("jrx_traveluser") != null) {
			DynamicObject user= (DynamicObject) this.getModel().getValue("jrx_traveluser");
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
			DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
			// The loop writes each department row's position in turn, so the last row wins; a user
			// with no rows leaves the position unchanged.
			for(DynamicObject dynamicObject:obj_dept) {
				this.getModel().setValue("jrx_position",dynamicObject.get("position"));
			}
		}
		// The accommodation test calls endsWith on the literal, so it holds for the full field
		// name and for any name that is a tail of it.
		if("jrx_tripshelp".equals(name) || "jrx_accommodation".endsWith(name) || "jrx_caramount".equals(name) || "jrx_otheramount".equals(name)) {
			 BigDecimal jrx_tripshelp = (BigDecimal) this.getModel().getValue("jrx_tripshelp");
			 BigDecimal jrx_accommodation = (BigDecimal) this.getModel().getValue("jrx_accommodation");
			 BigDecimal jrx_caramount = (BigDecimal) this.getModel().getValue("jrx_caramount");
			 BigDecimal jrx_otheramount = (BigDecimal) this.getModel().getValue("jrx_otheramount");
			 BigDecimal answer = BigDecimal.ZERO;
			 // Worked total: 100 + 200 + 50 + 0 puts 350 in jrx_amountlast. All four fields need a
			 // value for the additions to run.
			 answer = answer.add(jrx_tripshelp).add(jrx_accommodation).add(jrx_caramount).add(jrx_otheramount);
			 this.getModel().setValue("jrx_amountlast",answer);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject user= (DynamicObject) this.getModel().getValue("jrx_traveluser");
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
		DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
		// The position is copied as on a traveller change, so the last department row's position
		// wins.
		for(DynamicObject dynamicObject:obj_dept) {
			this.getModel().setValue("jrx_position",dynamicObject.get("position"));
		}
		// The borrowed amount and bill count start empty on every new bill.
		this.getModel().setValue("jrx_borrowamount", null);
		this.getModel().setValue("jrx_billcounts", null);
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
