/*
 * Operation plugin for low-value consumable request bills that checks, fills and summarises
 * approved quantities (jrx_pzqty). Submit copies each row's requested quantity into its approved
 * quantity after the transaction. Inventory cancels the operation when a row's approved quantity
 * is empty or above the material's stock. Createsumbill totals approved quantities per material
 * into one new summary bill and links each source bill to it, while delete removes those links for
 * request bills that point to a deleted id. onPreparePropertys adds the fields that all these
 * handlers read.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import com.torvilix.cbd.common.util.EAMCBillRelationBuilder;
import com.torvilix.cbd.common.util.RelationRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 低值易耗品请购单操作插件
 */
public class LowValueReqBillOP extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] lowdata=e.getDataEntities();
		String key = e.getOperationKey();
		// Only the inventory operation is checked. Each row that has a material is compared with
		// that material's current stock, loaded again from bd_material by primary key.
		if("inventory".equals(key)) {
			for(DynamicObject low:lowdata) {
				//低值易耗品请购单行
				DynamicObjectCollection reqentry=low.getDynamicObjectCollection("jrx_reqentry");
				reqentry.forEach(reqRow->{
					if(reqRow.getDynamicObject("jrx_materiel")!=null) {
						String mid=reqRow.getDynamicObject("jrx_materiel").getPkValue().toString();
						DynamicObject material=BusinessDataServiceHelper.loadSingle(mid, "bd_material");
						//库存数量
						BigDecimal invqty=material.getBigDecimal("jrx_invqty")==null?
								new BigDecimal(0):material.getBigDecimal("jrx_invqty");
						if("inventory".equals(key)) {
							// An empty approved quantity is compared as 0, so it passes this stock
							// test and is then rejected by the null check below. For example,
							// stock 5 with approved 7 cancels, and stock 5 with approved 5 passes.
							BigDecimal curqty=reqRow.getBigDecimal("jrx_pzqty")==null?
									new BigDecimal(0):reqRow.getBigDecimal("jrx_pzqty");
							if(curqty.compareTo(invqty) > 0) {
								// Cancelling does not stop the loop, so a later failing row
								// replaces this message and only the last one is kept.
								e.setCancel(true);
								e.setCancelMessage(new StringBuilder("分录物料(").
										append(material.getString("name")).
										append(")库存数量(").
										append(invqty).
										append(")小于批准数量(").
										append(curqty).
										append("),不满足扣减").toString());
							}
							// This tests the raw field, not the defaulted value, so 0 is accepted
							// but an empty value is not.
							if(reqRow.getBigDecimal("jrx_pzqty")==null) {
								e.setCancel(true);
								e.setCancelMessage(new StringBuilder("分录物料(").
										append(material.getString("name")).
										append(")批准数量不允许为空(可为0)").toString());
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
		DynamicObject[] datas=e.getDataEntities();
		String key = e.getOperationKey();
		// Once submit has committed, every row's approved quantity is set equal to its requested
		// quantity, overwriting any earlier value.
		if("submit".equals(key)) {
			for(DynamicObject data:datas) {
				//低值易耗品请购单明细
				DynamicObjectCollection reqentry=data.getDynamicObjectCollection("jrx_reqentry");
				for(DynamicObject req:reqentry) {
					//批准数量取申请数量
					req.set("jrx_pzqty",req.get("jrx_qty"));
				}
				
			}
			// The bills are already committed at this point, so the copied values need their own
			// save to persist.
			SaveServiceHelper.save(datas);
		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if("createsumbill".equals(operationKey)) {
			//需求汇总单创建
			DynamicObject[] dyos = e.getDataEntities();
			// An empty selection creates no summary bill.
			if(dyos.length>0){
				//保存物料数量
				Map<String,BigDecimal> map=new HashMap<>();
				//计算汇总需要数据
				for(DynamicObject bill:dyos) {
					DynamicObjectCollection entries = bill.getDynamicObjectCollection("jrx_reqentry");
					entries.forEach(reqRow->{
						if(reqRow.getDynamicObject("jrx_materiel")!=null) {
							//物料主键
							String mid=reqRow.getDynamicObject("jrx_materiel").getPkValue().toString();
							// Approved quantities are summed per material key across all selected
							// bills, with empty counted as 0. For example, rows of one material
							// with 3 and 5 in two bills give 8.
							BigDecimal curqty=reqRow.getBigDecimal("jrx_pzqty")==null?
									new BigDecimal(0):reqRow.getBigDecimal("jrx_pzqty");
							//包含key
							if(map.containsKey(mid)) {
								BigDecimal qty=map.get(mid);
								map.put(mid, qty.add(curqty));
							}else {
								map.put(mid, curqty);
							}
						}
					});
					// Marks the bill as summarised; the update at the end of this branch persists
					// the flag.
					bill.set("jrx_issum", true);
				}
				//创建汇总单
				DynamicObject newdyo=BusinessDataServiceHelper.newDynamicObject("jrx_reqsummarybill");
				// The number comes from the code rule of jrx_lowvaluereqbill, applied to the new
				// summary object.
				String newNum = CodeRuleServiceHelper.getNumber("jrx_lowvaluereqbill", newdyo, null);
				newdyo.set("billno", newNum);
				newdyo.set("billstatus", "A");
				Calendar c=Calendar.getInstance();
				newdyo.set("jrx_year", c.get(Calendar.YEAR));
				// Calendar.MONTH is zero-based, so March (2) is stored as 3.
				newdyo.set("jrx_month", c.get(Calendar.MONTH)+1);
				//创建人
				DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
				newdyo.set("creator", user);
				newdyo.set("createtime", c.getTime());
				//创建组织
				DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(),"bos_org");
				newdyo.set("jrx_createorg", org);
				//保存请购数量
				for(Map.Entry<String,BigDecimal> entry:map.entrySet()) {
					//大于0创建
					if(entry.getValue().compareTo(new BigDecimal(0))>0) {
						// Only materials whose total is above zero get a summary row, so a
						// material totalling 0 is left out. Each row reloads the material to read
						// its stock and price.
						DynamicObject newentry=newdyo.getDynamicObjectCollection("jrx_reqsumentry").addNew();
						DynamicObject material = BusinessDataServiceHelper.loadSingle(entry.getKey(),"bd_material");
						newentry.set("jrx_materiel", material);
						newentry.set("jrx_sumqty", entry.getValue());
						newentry.set("jrx_appqty", entry.getValue());
						newentry.set("jrx_invqty", material.get("jrx_invqty"));
						// Price and amount are filled only when the material has a price. Amount
						// is the total times the price, e.g. 8 × 2.5 = 20.0.
						if(material.get("jrx_price")!=null) {
							newentry.set("jrx_price", material.getBigDecimal("jrx_price"));
							newentry.set("jrx_amount", entry.getValue().multiply(material.getBigDecimal("jrx_price")));
						}
					}
				}
				// The summary bill is saved before linking, so its primary key is available for
				// the relation rows and for each source bill's jrx_sumbillid.
				SaveServiceHelper.save(new DynamicObject[] {newdyo});
				//保存请购单与汇总单的关联
				List<RelationRow> row=new ArrayList<>();
				for(DynamicObject bill:dyos) {
					// Each source bill gets one relation row, built from its own id and the
					// summary id, each passed twice.
					row.add(new RelationRow((Long) bill.getPkValue(),
											(Long) newdyo.getPkValue(),
											(Long) bill.getPkValue(),
											(Long) newdyo.getPkValue()));
					bill.set("jrx_sumbillid", newdyo.getPkValue().toString());
				}
				EAMCBillRelationBuilder builder = new EAMCBillRelationBuilder("jrx_lowvaluereqbill","jrx_reqsummarybill");
				builder.saveRelation(row);
				// Writes jrx_issum and jrx_sumbillid back to the source bills inside the same
				// transaction.
				SaveServiceHelper.update(dyos);
			}
		}
		if("delete".equals(operationKey)) {
			DynamicObject[] dyos = e.getDataEntities();
			if(dyos.length>0){
				//待删除的请购单与汇总单关联
				List<RelationRow> row=new ArrayList<>();
				for(DynamicObject bill:dyos) {
					//搜索明细单据
					QFilter filter=new QFilter("jrx_sumbillid", "=",bill.getPkValue().toString());
					DynamicObject[] load = BusinessDataServiceHelper.load("jrx_lowvaluereqbill", "number,jrx_issum,jrx_survey", filter.toArray());
					for(DynamicObject lowBill:load) {
						// Clears the summarised flag so that the request bill can be summarised
						// again.
						lowBill.set("jrx_issum", false);
						row.add(new RelationRow((Long) lowBill.getPkValue(),
								(Long)bill.getPkValue(),
								(Long)lowBill.getPkValue(),
								(Long)bill.getPkValue()));
					}
					// Relations are removed and flags saved only when some request bill has been
					// collected.
					if(row.size()>0) {
						//删除关联
						EAMCBillRelationBuilder builder = new EAMCBillRelationBuilder("jrx_lowvaluereqbill","jrx_reqsummarybill");
						builder.deleteRations(row);
						SaveServiceHelper.update(load);
					}
				}
			}
		}
	
	}

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the fields read by the handlers above so that the operation loads them onto the
		// data entities. A field not listed here may not be available to those handlers.
		List<String> fieldKeys=e.getFieldKeys();
		fieldKeys.add("jrx_issum");
		fieldKeys.add("jrx_reqentry");
		fieldKeys.add("jrx_materiel");
		fieldKeys.add("jrx_qty");
		fieldKeys.add("jrx_pzqty");
		fieldKeys.add("jrx_sumbillid");

	}
}
