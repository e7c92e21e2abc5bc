/*
 * Operation plugin for low-value consumable use bills that checks and moves material stock
 * (jrx_invqty on bd_material). Before the transaction, submit is validated row by row against
 * stock, and inventory and audit recheck per-material totals of the approved quantity. After the
 * transaction, audit subtracts each row's approved quantity from stock and unaudit adds it back.
 * Unaudit also clears the approval text and handle time that the workflow plugins write, and
 * delete resets jrx_isrecipients on the upstream request bill named in jrx_sup.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 低值易耗品使用单
 */
public class LowValueUseBillOP extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//校验可领用的低值易耗品数量
		e.addValidator(new AbstractValidator() {
			
			@Override
			public void validate() {
				
				String key=getOperateKey();
				ExtendedDataEntity[] data = this.getDataEntities();
				// The validator runs for both audit and submit, but the quantity comparison below
				// happens only for submit.
				if ("audit".equals(key) ||"submit".equals(key)) {
					for(ExtendedDataEntity ex:data) {
						//取低值易耗品领用单
						DynamicObject dataEntity=ex.getDataEntity();
						//领用明细
						DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("jrx_lowvalueusebille");
						entries.forEach(useRow->{
							if(useRow.getDynamicObject("jrx_material")!=null) {
								String mid=useRow.getDynamicObject("jrx_material").getPkValue().toString();
								// Stock is reloaded for every row, and an empty stock counts as 0.
								DynamicObject material=BusinessDataServiceHelper.loadSingle(mid, "bd_material");
								BigDecimal invqty=material.getBigDecimal("jrx_invqty")==null?
										new BigDecimal(0):material.getBigDecimal("jrx_invqty");
								if ("submit".equals(key)) {
									// Each row is compared on its own, not summed per material.
									// For example, stock 10 with two rows of 6 each passes here.
									// An empty use quantity counts as 0.
									BigDecimal curqty=useRow.getBigDecimal("jrx_useqty")==null?
											new BigDecimal(0):useRow.getBigDecimal("jrx_useqty");
									if(curqty.compareTo(invqty) > 0) {
										// Adds one error to this bill for each row whose quantity
										// exceeds stock.
										this.addErrorMessage(ex, 
												new StringBuilder("分录物料(").
												append(material.getString("name")).
												append(")库存数量(").
												append(invqty).
												append(")小于待领数量(").
												append(curqty).
												append("),不满足扣减").toString());
									}
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * For "inventory" and "audit", compares the approved quantity (jrx_auditqty), summed per material
	 * within a bill, with stock and cancels the whole operation if any sum exceeds it.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key=e.getOperationKey();
		DynamicObject[] lowValue = e.getDataEntities();
		if("inventory".equals(key) || "audit".equals(key)) {
			//校验库存是否足够扣减
			for(DynamicObject low:lowValue) {
				// Totals are kept per bill, so the same material in two bills is checked against
				// stock separately.
				final Map<String, BigDecimal> used = new HashMap<>();
				//领用明细
				DynamicObjectCollection lowvalueusebille=low.getDynamicObjectCollection("jrx_lowvalueusebille");
				lowvalueusebille.forEach(useRow->{
					if(useRow.getDynamicObject("jrx_material")!=null) {
						String mid=useRow.getDynamicObject("jrx_material").getPkValue().toString();
						DynamicObject material=BusinessDataServiceHelper.loadSingle(mid, "bd_material");
						BigDecimal invqty=material.getBigDecimal("jrx_invqty")==null?
								new BigDecimal(0):material.getBigDecimal("jrx_invqty");
						if("inventory".equals(key)) {
							// merge adds this row's approved quantity (empty as 0) to the
							// material's running total and returns the new total. For example,
							// stock 6 with rows of 3 and then 4 fails at the second row, whose
							// total is 7.
							BigDecimal curqty=used.merge(mid, useRow.getBigDecimal("jrx_auditqty")==null?
									new BigDecimal(0):useRow.getBigDecimal("jrx_auditqty"), BigDecimal::add);
							if(curqty.compareTo(invqty) > 0) {
								e.setCancel(true);
								e.setCancelMessage(new StringBuilder("分录物料(").
										append(material.getString("name")).
										append(")库存数量(").
										append(invqty).
										append(")小于批准数量(").
										append(curqty).
										append("),不满足扣减").toString());
							}
						}
						// Audit runs the same cumulative check as inventory.
						if ("audit".equals(key)) {
							BigDecimal curqty=used.merge(mid, useRow.getBigDecimal("jrx_auditqty")==null?
									new BigDecimal(0):useRow.getBigDecimal("jrx_auditqty"), BigDecimal::add);
							if(curqty.compareTo(invqty) > 0) {
								e.setCancel(true);
								e.setCancelMessage(new StringBuilder("分录物料(").
										append(material.getString("name")).
										append(")库存数量(").
										append(invqty).
										append(")小于批准数量(").
										append(curqty).
										append("),不满足扣减").toString());
							}
						}
					}
				});
			}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Audit subtracts the approved quantity and unaudit adds it back, so an audit followed by
		// an unaudit leaves stock unchanged. For example, with a quantity of 4, stock goes from 10
		// to 6 and back to 10.
		if("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
			//审核扣减库存,反审核恢复库存
			DynamicObject[] dyos = e.getDataEntities();
			for(DynamicObject bill:dyos) {
				//领用明细
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("jrx_lowvalueusebille");
				entries.forEach(useRow->{
					if(useRow.getDynamicObject("jrx_material")!=null) {
						//领用物料
						String mid=useRow.getDynamicObject("jrx_material").getPkValue().toString();
						//批准数量
						BigDecimal curqty =useRow.getBigDecimal("jrx_auditqty")==null?
								new BigDecimal(0):useRow.getBigDecimal("jrx_auditqty");
						//物料资料
						DynamicObject material=BusinessDataServiceHelper.loadSingle(mid, "bd_material");
						BigDecimal invqty=material.getBigDecimal("jrx_invqty")==null?
								new BigDecimal(0):material.getBigDecimal("jrx_invqty");
						if("audit".equals(operationKey)) {
							// No lower bound is applied here; only the audit check run before the
							// transaction keeps totals within stock.
							material.set("jrx_invqty", invqty.subtract(curqty));
						}else if("unaudit".equals(operationKey)) {
							material.set("jrx_invqty", invqty.add(curqty));
						}
						// Each row saves its material at once instead of batching the saves per
						// bill.
						SaveServiceHelper.update(material);
					}
				});
			}
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Unaudit clears the approval text and handle time that the workflow plugins fill in, so a
		// resubmitted bill starts without them.
		if("unaudit".equals(operationKey)) {
			//清空审批过程,审批时间
			DynamicObject[] dyos = e.getDataEntities();
			for(DynamicObject bill:dyos) {
				bill.set("jrx_approvalcontext", null);
				bill.set("jrx_handtime", null);
			}
			SaveServiceHelper.update(dyos);
		}else if("delete".equals(operationKey)) {
			//删除时处理上游单是否选项
			DynamicObject[] dyos = e.getDataEntities();
			for(DynamicObject dy:dyos) {
				//上游单据
				if(!StringUtils.isEmpty(dy.getString("jrx_sup"))) {
					QFilter filter=new QFilter("billno", "=",dy.get("jrx_sup")); 
					// Only jrx_isrecipients is loaded. It is reset to false when a request bill
					// with that number exists, and a missing bill is ignored.
					DynamicObject lowvaluereqbill = BusinessDataServiceHelper.loadSingle("jrx_lowvaluereqbill", "jrx_isrecipients", filter.toArray());
					if(lowvaluereqbill!=null) {
						lowvaluereqbill.set("jrx_isrecipients", false);
						SaveServiceHelper.save(new DynamicObject[] {lowvaluereqbill});
					}
				}
			}
		}
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the entry, the row fields and the header fields that the handlers above read, so
		// that the operation loads them.
		List<String> fieldKeys=e.getFieldKeys();
		fieldKeys.add("jrx_lowvalueusebille");
		//物料
		fieldKeys.add("jrx_material");
		//批准数量
		fieldKeys.add("jrx_auditqty");
		//审批过程
		fieldKeys.add("jrx_approvalcontext");
		//处理时间
		fieldKeys.add("jrx_handtime");
		fieldKeys.add("jrx_useqty");
		fieldKeys.add("jrx_sup");
	}
}
