/*
 * Maintains amounts and lookups on a purchase and invoice form. Editing jrx_taxrate or jrx_sumamt
 * recomputes jrx_taxless from the two. Editing jrx_arrivalamount or jrx_untaxedamount, or deleting
 * jrx_collectionschedule rows, re-totals both header amounts through sumMoney(). Choosing
 * jrx_project fills jrx_contract. Clicking jrx_suppliername opens a supplier list, and its closing
 * callback, matched by the action id set in openshow, writes the picked supplier's name into the
 * current schedule row.
 */
package com.torvilix.cbc.soft.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CrrcBuypurandinvoice extends AbstractFormPlugin{

	/**
	 * 注册控件事件监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("jrx_suppliername");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();

		/**
		 * 税率被修改
		 */
		if ("jrx_taxrate".equals(name)) {
			IDataModel model = this.getModel();
			DynamicObject taxrate = (DynamicObject)model.getValue("jrx_taxrate");
			BigDecimal sumamt = (BigDecimal) model.getValue("jrx_sumamt");

			//含税金额不为0才执行计算
			if(sumamt.compareTo(new BigDecimal(BigInteger.ZERO)) !=0) {
				if(taxrate!=null&&taxrate.get("taxrate")!=null) {
					BigDecimal add = taxrate.getBigDecimal("taxrate").multiply(new BigDecimal("0.01"));
					// Net amount = gross / (1 + rate/100), kept to five decimals with half-up
					// rounding. For example, jrx_sumamt 113 at rate 13 gives 113 / 1.13 =
					// 100.00000.
					BigDecimal taxless = sumamt.divide(add.add(new BigDecimal(1)),5,BigDecimal.ROUND_HALF_UP);
					model.setValue("jrx_taxless", taxless);
				}
			}
		}
		/**
		 * 含税金额被修改
		 */
		else if ("jrx_sumamt".equals(name)) {
			IDataModel model = this.getModel();
			DynamicObject taxrate = (DynamicObject)model.getValue("jrx_taxrate");
			BigDecimal sumamt = (BigDecimal) model.getValue("jrx_sumamt");

			//含税金额不为0才执行计算
			if(sumamt.compareTo(new BigDecimal(BigInteger.ZERO)) !=0) {
				if(taxrate!=null&&taxrate.get("taxrate")!=null) {
					BigDecimal add = taxrate.getBigDecimal("taxrate").multiply(new BigDecimal("0.01"));
					BigDecimal taxless = sumamt.divide(add.add(new BigDecimal(1)),5,BigDecimal.ROUND_HALF_UP);
					model.setValue("jrx_taxless", taxless);
				}
			}
		}
		if("jrx_arrivalamount".equals(name)||"jrx_untaxedamount".equals(name)) {
			sumMoney();
		}
		if("jrx_project".equals(name)){
			DynamicObject jrx_project = (DynamicObject) this.getModel().getValue("jrx_project");
			carryoverContract(jrx_project);
		}
		
		
	}
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source =  (Control) e.getSource();
		String key =source.getKey();
		
		 if ("jrx_suppliername".equals(key)) {
			openshow("bd_supplier");
		}
	
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		ListSelectedRowCollection datas = (ListSelectedRowCollection) e.getReturnData();
		if ("bd_supplier".equals(actionId)) {
			// datas is null when the list closes without a selection. Otherwise only the first
			// selected row is used, and its display name, not its id, is stored.
			if (datas != null) {
				int row = this.getModel().getEntryCurrentRowIndex("jrx_collectionschedule");
				this.getModel().setValue("jrx_suppliername", datas.get(0).getName(),row);
			}
		} 
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		e.getEntryProp().getName();
		e.getRowIndexs();
	}
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String keyFieldId =  e.getEntryProp().getName();
		// Deleting rows from any other entry leaves the totals alone; only this entry triggers
		// sumMoney().
		if("jrx_collectionschedule".equals(keyFieldId)){
			sumMoney();
		}
	}
	//携带合同
	private void carryoverContract(DynamicObject data) {
		if(data != null) {
			// A contract matches if its jrx_projectno is the project or a row of its
			// jrx_coninfoproject entry points to it. With no match, jrx_contract keeps its
			// previous value.
			QFilter filter = new QFilter("jrx_projectno.id", "=", data.get("id"));
			filter.or("jrx_coninfoproject.jrx_projectnumber.id","in",data.get("id"));
			DynamicObject jrx_contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id" ,filter.toArray());
			if(jrx_contractinfo!=null) {
				this.getModel().setValue("jrx_contract", jrx_contractinfo.get("id"));
			}
		}
	}
	
	//汇总收款计划的到账金额与不含税金额
	private void sumMoney() {
		// Totals start at zero, so an empty schedule writes 0 to both fields. Null amounts on a
		// row are skipped, so rows 50, null and 30 give 80.
		BigDecimal sumamt = new BigDecimal(BigInteger.ZERO);
		BigDecimal taxless = new BigDecimal(BigInteger.ZERO);
		DynamicObjectCollection jrx_collectionschedule = this.getModel().getEntryEntity("jrx_collectionschedule");
		for (DynamicObject collectionschedule : jrx_collectionschedule) {
			if (collectionschedule.getBigDecimal("jrx_arrivalamount") != null) {
				sumamt =  sumamt.add(collectionschedule.getBigDecimal("jrx_arrivalamount"));
			}
			if (collectionschedule.getBigDecimal("jrx_untaxedamount") != null) {
				taxless = taxless.add(collectionschedule.getBigDecimal("jrx_untaxedamount"));
			}
		}
		// Both header fields are overwritten with the schedule totals, which replaces any
		// jrx_taxless derived from the tax rate.
		this.getModel().setValue("jrx_sumamt", sumamt);
		this.getModel().setValue("jrx_taxless", taxless);
	}
	
	//打开界面
	private void openshow(String type) {
		// false requests a single-select list, and the same type string serves as the callback
		// action id.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(type, false);
		showParameter.setCloseCallBack(new CloseCallBack(this, type));
		this.getView().showForm(showParameter);
	}
}
