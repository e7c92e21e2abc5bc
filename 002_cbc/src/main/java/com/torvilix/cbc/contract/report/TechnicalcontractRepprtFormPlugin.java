/*
 * Runs a technical contract report form that handles two operations. "inquire" reads a date range
 * and fills three entry grids from contract queries, plus a count field. "save" copies those grids
 * and the count into a new technicalbill and saves it. A "save" entry in the page cache, written
 * only after a successful save, blocks a second save from the same page. A save therefore stores
 * whatever the last inquiry, plus any later edits, left in the grids.
 */
package com.torvilix.cbc.contract.report;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 技术合同报表
 */
public class TechnicalcontractRepprtFormPlugin extends AbstractFormPlugin {
	
	
	
	
	
	
  /**
    * 按钮监听
    */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// The base handling runs first, before the operation key is examined.
		super.beforeDoOperation(e);
		
		// 获取触发的按钮
		FormOperate source = (FormOperate) e.getSource();

		// 获取触发按钮的标识
		String key = source.getOperateKey();
		
		//查询
		if ("inquire".equals(key)) {
			
			// Each inquiry clears and refills all three grids and resets the count, so a second
			// run replaces results rather than appending.
			inquire();
			
			//保存
		} else if ("save".equals(key)) {
			
			// The cache entry is non-empty only after save() has succeeded on this page.
			String customParam = this.getPageCache().get("save");
			
			if (!StringUtils.isEmpty(customParam)) {
				this.getView().showErrorNotification("不允许重复保存！");
				// Cancelling stops the platform's own save operation as well, so no bill is
				// created.
				e.setCancel(true);
				return;
			}
			// The bill is built here, before the operation proceeds, because the event is not
			// cancelled on this path.
			save();
		}
	}
	
	
   /**
    * 查询方法
    */
	private void inquire() {
		IDataModel model = this.getModel();
		Date begin = (Date) model.getValue("jrx_begin");
		Date end = (Date) model.getValue("");
		
		
		
		
		/**
		 *1.查询完成合同
		 */
		QFilter filter = new QFilter("jrx_tcmdate", ">=", begin);
		// Both bounds are inclusive: with a range of Jan 1 to Mar 31, a contract completed on Mar
		// 31 is included.
		filter.and("jrx_tcmdate", "<=", end);
		// The query returns plain rows that hold only the listed fields, and it does not load full
		// entities.
		DynamicObjectCollection contractinfo = QueryServiceHelper.query("jrx_contractinfo",
				"id,jrx_purchaseamount,jrx_cstax", filter.toArray());
		
		
		model.deleteEntryData("jrx_entryentity");// 重新查询时先清空上次的结果
		for (DynamicObject con : contractinfo) {
			// createNewEntryRow returns the index of the appended row, and the following setValue
			// calls use it to fill that row.
			int row = model.createNewEntryRow("jrx_entryentity");
			model.setValue("jrx_contract", con.get(""), row);
			model.setValue("jrx_cstax", con.get("jrx_cstax"), row);
			model.setValue("", con.get("jrx_purchaseamount"), row);

		}

		/**
		 *2.查询应认定
		 */
		QFilter sortFilter = new QFilter("jrx_csort.number", "=", "01");//合同类型
		// and() returns the filter itself, so the conditions can be chained; here the contract
		// only has to be signed on or before the end date.
		sortFilter.and("jrx_ctrdate", "<=", end)//签订时间查询结束日期
		.and("jrx_contracttax.jrx_taxrate.number", "", "");

		DynamicObjectCollection contractinfo1 = QueryServiceHelper.query("jrx_contractinfo", "id,jrx_contracttax.jrx_taxrate", sortFilter.toArray());
		
		model.deleteEntryData("jrx_entryentity1");// 重新查询时先清空上次的结果
		for (DynamicObject taxCon : contractinfo1) {
			int row = model.createNewEntryRow("jrx_entryentity1");
			model.setValue("jrx_contract1", taxCon.get(""), row);
			model.setValue("jrx_taxrate", taxCon.get("jrx_contracttax.jrx_taxrate"), row);

		}
		
		/**
		 *3.查询暂缓认定
		 */
		QFilter sortStatusFilter = new QFilter("jrx_csort.number", "=", "01");//合同类型
		//签订时间小于等于结束时间
		sortStatusFilter.and("jrx_ctrdate", "<=", end)
		.and("jrx_contracttax.jrx_taxrate.number", "", "");
		//结束日期大于等于查询开始日期
		sortStatusFilter.and("jrx_edate", ">=", begin)
		.and("jrx_tcmdate", "=", null)
		.and("status", "=", "");

		// On top of the second query's conditions, this one requires the contract to end on or
		// after the start date and to have no completion date.
		DynamicObjectCollection contractinfo2 = QueryServiceHelper.query("jrx_contractinfo", "id,jrx_contracttax.jrx_taxrate", sortStatusFilter.toArray());
		
		model.deleteEntryData("jrx_entryentity2");// 重新查询时先清空上次的结果
		for (DynamicObject pendingCon : contractinfo2) {
			int row = model.createNewEntryRow("jrx_entryentity2");
			model.setValue("jrx_contract2", pendingCon.get(""), row);
			model.setValue("jrx_taxrate1", pendingCon.get("jrx_contracttax.jrx_taxrate"), row);

		}
		
		// The count adds completed and to-be-recognised rows, leaving the deferred rows out: for
		// example, 3 completed and 5 to-be-recognised give 8.
		int size1 = contractinfo.size();
		int size2 = contractinfo1.size();
		int size =size1+size2;
		model.setValue("jrx_identificationrate", size);
	}
	
	
   /**
    * 保存单据
    */
	private void save() {
		
		// Creates an empty, unsaved bill object to fill from the grids.
		DynamicObject technicalbill = BusinessDataServiceHelper.newDynamicObject("jrx_technicalbill");
		
		
		IDataModel model = this.getModel();
		
		// The rows are read from the model as they currently are, so edits made after the inquiry
		// are saved.
		DynamicObjectCollection entryEntity = model.getEntryEntity("jrx_entryentity");
		
		// addNew appends a row to the bill's entry collection and returns it for filling.
		DynamicObjectCollection recognized = technicalbill.getDynamicObjectCollection("jrx_recognized"); 
		
		for (DynamicObject ent : entryEntity) {
			
			DynamicObject addNew = recognized.addNew();
			addNew.set("jrx_contract", ent.get("jrx_contract"));//已完成合同
			addNew.set("jrx_cstax", ent.get("jrx_cstax"));
			addNew.set("", ent.get(""));
			
		}
		
		
		DynamicObjectCollection entryEntity1 =model.getEntryEntity("jrx_entryentity1");
		
		DynamicObjectCollection jshould = technicalbill.getDynamicObjectCollection("jrx_should");
		
		for (DynamicObject shouldEnt : entryEntity1) {
			DynamicObject addNew = jshould.addNew();
			addNew.set("jrx_shouldcontract", shouldEnt.get("jrx_contract1"));//应认定合同
			addNew.set("jrx_taxrate", shouldEnt.get("jrx_taxrate"));//应认定合同税率
		}
		
		
		DynamicObjectCollection entryEntity2 = model.getEntryEntity("jrx_entryentity2");
		
		DynamicObjectCollection cannot = technicalbill.getDynamicObjectCollection("jrx_cannot");
		
		for (DynamicObject cannotEnt : entryEntity2) {
			DynamicObject addNew = cannot.addNew();
			addNew.set("jrx_cannotcontract", cannotEnt.get("jrx_contract2"));//暂缓认定合同
			addNew.set("jrx_cannottaxrate", cannotEnt.get("jrx_taxrate1"));//暂缓认定合同税率
		}
		

		// Copies the count that inquire() computed into the bill header.
		Object identificationrate = model.getValue("jrx_identificationrate");
		technicalbill.set("jrx_identificationrate", identificationrate);
		
		technicalbill.set("billstatus", "");
		
		// The bill is stamped with the id of the user making the request.
		technicalbill.set("creator", RequestContext.get().getCurrUserId());
		
		// 保存单据
		OperationResult result = SaveServiceHelper.saveOperate("save", "jrx_technicalbill",
				new DynamicObject[] { technicalbill }, OperateOption.create());
		
		// The flag is set only on success, so a failed save can be retried from the same page.
		if (result.isSuccess()) {
			this.getPageCache().put("save", "save");
		}
	}
	
}
