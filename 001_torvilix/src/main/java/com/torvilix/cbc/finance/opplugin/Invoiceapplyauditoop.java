/*
 * Handles operations on invoice-application bills. Validators block submit when the contract's
 * running total would be exceeded, and block check when the acceptance-bill number is blank or
 * unknown. After submit or check, the bill's attachments are replaced by those of the matching
 * jrx_incomeitem acceptance bill; check also copies phase and rate fields from it first. At the
 * end of the transaction, audit recomputes the project's accumulated money, unaudit subtracts this
 * bill's share, and amountissued sums earlier applications on the same contract.
 */
package com.torvilix.cbc.finance.opplugin;

import com.torvilix.att.AttachmentUntil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票申请列表审核插件类
 */
public class Invoiceapplyauditoop extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// One anonymous validator serves both operations and branches on the operation key; each
		// addErrorMessage fails only that entity.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] entities = this.getDataEntities();
				String key = this.getOperateKey();
				if ("submit".equals(key)) {
					for (ExtendedDataEntity ent : entities) {
						DynamicObject data = ent.getDataEntity();
						// Only bills with project type "A" are checked against the contract; any
						// other type passes submit unchecked.
						if ("A".equals(data.get("jrx_projecttype"))) {
							Object hetongNumber = data.get("jrx_contractnubers");
							List<String> list = new ArrayList<>();
							list.add("B");
							list.add("C");
							// The total is the jrx_taxmoney of every application on this contract
							// in status B or C, plus this bill's own amount. Example: stored 300
							// and 200 plus this 150 gives 650, and a contract jrx_cstax of 600 is
							// rejected.
							QFilter qFilter = new QFilter("jrx_contractnubers", "in", hetongNumber);
							qFilter.and("billstatus", "in", list);
							BigDecimal zero = BigDecimal.ZERO;
							DynamicObjectCollection query = QueryServiceHelper.query("jrx_invoiceapply",
									"jrx_taxmoney", qFilter.toArray());
							for (int i1 = 0; i1 < query.size(); i1++) {
								BigDecimal Sum = (BigDecimal) query.get(i1).get("jrx_taxmoney");
								zero = zero.add(Sum);
							}
							zero = zero.add(data.getBigDecimal("jrx_taxmoney"));
							QFilter contractqFilter = new QFilter("number", "=", hetongNumber);
							DynamicObject contract = QueryServiceHelper.queryOne("jrx_contractinfo",
									"number,jrx_cstax", contractqFilter.toArray());
							if (contract != null) {
								// 如果合同金额小于累计申请金额（含当前申请） 报错
								if (contract.getBigDecimal("jrx_cstax").compareTo(zero) == -1) {
									String msg = "该合同发票申请金额，超出合同金额，提交失败!";
									this.addErrorMessage(ent, msg);

								}
							} else {
								String msg = "未找到当前发票申请所选择合同！";
								this.addErrorMessage(ent, msg);
							}
						}
					}
				}
				// Check needs a non-empty jrx_receiving that matches the billno of some
				// jrx_incomeitem record.
				if ("check".equals(key)) {
					for (ExtendedDataEntity ent : entities) {
						DynamicObject data = ent.getDataEntity();
						String receiving = data.getString("jrx_receiving");
						if (!StringUtils.isEmpty(receiving)) {
							QFilter filter = new QFilter("billno", "=", receiving);
							DynamicObject incomeitem = QueryServiceHelper.queryOne("jrx_incomeitem", "id",
									filter.toArray());
							if (incomeitem == null) {
								String msg = "不存在当前验收单编号！";
								this.addErrorMessage(ent, msg);
							}
						} else {
							String msg = "验收单编号为空！";
							this.addErrorMessage(ent, msg);
						}

					}
				}
			}
		});
	}

	/**
	 * Runs after the operation's transaction, so the attachment and field changes here happen
	 * after the main save.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities2 = e.getDataEntities();
		if ("submit".equals(operationKey)) {
			for (DynamicObject data : dataEntities2) {
				String receiving = (String) data.get("jrx_receiving");
				if (!StringUtils.isEmpty(receiving)) {
					QFilter filter = new QFilter("billno", "=", receiving);
					// Only the id is fetched, because it is used just to read the acceptance
					// bill's attachment panel.
					DynamicObject incomeitem = QueryServiceHelper.queryOne("jrx_incomeitem", "id", filter.toArray());
					if (incomeitem != null) {
						List<Map<String, Object>> attachments = AttachmentServiceHelper
								.getAttachments("jrx_incomeitem", incomeitem.get("id"), "attachmentpanel");
						List<Map<String, Object>> attcustomerarchives = AttachmentServiceHelper
								.getAttachments(data.getDataEntityType().getName(), data.getPkValue(), "attachmentpanel");
						// Every current attachment is removed first, so a bill whose acceptance
						// bill has none ends up with no attachments.
						for (Map<String, Object> map : attcustomerarchives) {
							AttachmentServiceHelper.remove(data.getDataEntityType().getName(), data.getPkValue(),
									map.get("uid"));
						}
						if (attachments.size() > 0) {
							// The acceptance bill's attachment list is handed to
							// AttachmentUntil.uploadTargetAttachments for this bill's own
							// attachmentpanel.
							AttachmentUntil.uploadTargetAttachments(data.getDataEntityType().getName(),
									data.getPkValue(), "attachmentpanel", attachments);
						}
					}
				}

			}
		}
		if ("check".equals(operationKey)) {
			for (DynamicObject data : dataEntities2) {
				String receiving = data.getString("jrx_receiving");
				if (!StringUtils.isEmpty(receiving)) {
					QFilter filter = new QFilter("billno", "=", receiving);
					// These fields are exactly the ones copied onto the bill below, plus id.
					String field = "id,jrx_acceptancephase,jrx_tsrate,jrx_totalcheckrate,jrx_ifstop";
					DynamicObject incomeitem = QueryServiceHelper.queryOne("jrx_incomeitem", field, filter.toArray());
					if (incomeitem != null) {
						data.set("jrx_executephases", incomeitem.get("jrx_acceptancephase"));// 执行阶段
						data.set("jrx_tsrate", incomeitem.get("jrx_tsrate"));// 本期收款比例
						data.set("jrx_totalcheckrate", incomeitem.get("jrx_totalcheckrate"));// 累计收款进度比例
						data.set("jrx_ifstop", incomeitem.get("jrx_ifstop"));// 是阶段性验收
					}
				}
			}
			// The copied values are saved before updataatt runs, and the save covers all entities,
			// including those that matched no acceptance bill.
			if (dataEntities2.length > 0)
				SaveServiceHelper.save(dataEntities2);
			// Check repeats the attachment replacement that the submit branch does inline.
			updataatt(dataEntities2);
		}
	}

	// 用验收单的附件替换当前单据的附件
	private void updataatt(DynamicObject[] dataEntities2) {
		// A bill with a blank jrx_receiving, or with no matching acceptance bill, keeps its
		// attachments unchanged.
		for (DynamicObject data : dataEntities2) {
			String receiving = data.getString("jrx_receiving");
			if (!StringUtils.isEmpty(receiving)) {
				QFilter filter = new QFilter("billno", "=", receiving);
				DynamicObject incomeitem = QueryServiceHelper.queryOne("jrx_incomeitem", "id", filter.toArray());
				if (incomeitem != null) {
					List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_incomeitem",
							incomeitem.get("id"), "attachmentpanel");
					List<Map<String, Object>> attcustomerarchives = AttachmentServiceHelper
							.getAttachments(data.getDataEntityType().getName(), data.getPkValue(), "attachmentpanel");
					for (Map<String, Object> map : attcustomerarchives) {
						AttachmentServiceHelper.remove(data.getDataEntityType().getName(), data.getPkValue(),
								map.get("uid"));
					}
					if (attachments.size() > 0) {
						AttachmentUntil.uploadTargetAttachments(data.getDataEntityType().getName(), data.getPkValue(),
								"attachmentpanel", attachments);
					}
				}
			}

		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities2 = e.getDataEntities();
		// For audit and submit, the sum covers all jrx_moneys entry amounts over every status-C
		// application with the same project number. Example: one bill with entries 100 and 50 and
		// another with 200 give 350.
		if (operationKey.equals("audit") || operationKey.equals("submit")) {
			for (int i = 0; i < dataEntities2.length; i++) {
				BigDecimal sumCount = BigDecimal.ZERO;
				DynamicObject eachBill = dataEntities2[i];
				Object eachNumber = eachBill.get("jrx_projectnumbers");
				QFilter qFilter = new QFilter("jrx_projectnumbers", "=", eachNumber);
				qFilter.and(new QFilter("billstatus", "=", "C"));
				DynamicObject[] load = BusinessDataServiceHelper.load("jrx_invoiceapply",
						"jrx_entryentity.jrx_moneys", qFilter.toArray());
				for (DynamicObject dynamicObject : load) {
					DynamicObjectCollection EntryCollection = dynamicObject
							.getDynamicObjectCollection("jrx_entryentity");
					for (int j = 0; j < EntryCollection.size(); j++) {
						sumCount = sumCount.add(EntryCollection.get(j).getBigDecimal("jrx_moneys"));
					}
				}
				// Only audit writes the recomputed total to the project.
				if (operationKey.equals("audit")) {
					QFilter qFilter2 = new QFilter("number", "=", eachNumber);
					DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_projectinfo",
							"jrx_accumulatedmoney", qFilter2.toArray());
					if (loadSingle != null) {
					// The project's accumulated money is overwritten with the fresh total, not
					// incremented, so repeated audits give the same value.
					loadSingle.set("jrx_accumulatedmoney", sumCount);
					SaveServiceHelper.save(new DynamicObject[] { loadSingle });
				}
			  }
			}
		}
		// Unaudit subtracts this bill's own entry total from the stored project value instead of
		// recomputing. Example: stored 350, entries 100 and 50, result 200.
		if (operationKey.equals("unaudit")) {
			for (DynamicObject Bill : dataEntities2) {
				BigDecimal Unmoney = BigDecimal.ZERO;
				Object numBer = Bill.get("jrx_projectnumbers");
				DynamicObjectCollection EntryCollection = Bill.getDynamicObjectCollection("jrx_entryentity");
				for (DynamicObject dynamicObject : EntryCollection) {
					Unmoney = Unmoney.add(dynamicObject.getBigDecimal("jrx_moneys"));
				}
				QFilter qFilter = new QFilter("number", "=", numBer);
				DynamicObject load = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "jrx_accumulatedmoney",
						qFilter.toArray());
				// A project number with no matching jrx_projectinfo record is skipped without
				// error.
				if (load != null) {
					BigDecimal CountQian = load.getBigDecimal("jrx_accumulatedmoney");
					BigDecimal endmyone = CountQian.subtract(Unmoney);
					load.set("jrx_accumulatedmoney", endmyone);
					SaveServiceHelper.update(new DynamicObject[] { load });
				}
			}
		}
		// 开票金额
		if ("amountissued".equals(operationKey)) {
			amountissued(dataEntities2);
		}
	}

	/**
	 * For each bill, sums the jrx_taxmoney of the other applications on the same contract created
	 * no later than it, in any status, stores the result as jrx_amountinvoiced, and then saves all
	 * the bills. Example: earlier bills of 100 and 250 give 350, and the id filter leaves out this
	 * bill's own amount.
	 */
	private void amountissued(DynamicObject[] dataEntities2) {
		for (DynamicObject data : dataEntities2) {
			QFilter qFilter = new QFilter("jrx_contractnubers", "=", data.get("jrx_contractnubers"));
			qFilter.and("id", "!=", data.get("id"));
			qFilter.and("createtime", "<=", data.getDate("createtime"));
			DynamicObjectCollection invoiceapply = QueryServiceHelper.query("jrx_invoiceapply", "jrx_taxmoney",
					qFilter.toArray());
			BigDecimal zero = BigDecimal.ZERO;
			for (DynamicObject inv : invoiceapply) {
				zero = zero.add(inv.getBigDecimal("jrx_taxmoney"));
			}
			data.set("jrx_amountinvoiced", zero);// 已开票金额
		}
		SaveServiceHelper.save(dataEntities2);
	}

	/**
	 * These keys make the fields read above available on the data entities: the entry collection
	 * and jrx_moneys for unaudit, createtime for amountissued, and the receiving, rate and type
	 * fields for the validators and the copy step.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("jrx_entryentity");
		e.getFieldKeys().add("jrx_moneys");
		e.getFieldKeys().add("jrx_projectnumbers");
		e.getFieldKeys().add("jrx_contractnubers");
		e.getFieldKeys().add("jrx_taxmoney");
		e.getFieldKeys().add("jrx_amountinvoiced");
		e.getFieldKeys().add("jrx_receiving");
		e.getFieldKeys().add("jrx_executephases");
		e.getFieldKeys().add("jrx_tsrate");
		e.getFieldKeys().add("jrx_totalcheckrate");
		e.getFieldKeys().add("jrx_ifstop");
		e.getFieldKeys().add("jrx_projecttype");
		e.getFieldKeys().add("createtime");
	}
}
