/*
 * On the "saverepair" operation, each source record is turned into a contract info record with
 * BOTPHelper.push. Any existing contract info with the same number is deleted, and its ID is
 * reused and its jrx_cano appended. The new record gets a change-log row, dates and tendering
 * fields copied from the source. It is saved, numbered and then given the source's attachments. If
 * it references a project, that project's uninvoiced amount is recomputed. All of this runs inside
 * the validator, which reports failures per record through addErrorMessage. onPreparePropertys
 * lists the source fields the push reads.
 */
package com.torvilix.cbc.contract.oppplugin;

import com.torvilix.att.AttachmentUntil;
import com.torvilix.cbd.common.util.BOTPHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同信息修复
 *
 */
public class RepairPushDownOpPlugin extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = this.getOperateKey();
				ExtendedDataEntity[] data = this.getDataEntities();
				if ("saverepair".equals(key)) {
					// The current user is loaded once per batch and stored as the modifier on
					// every change-log row.
					DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
					
					for (ExtendedDataEntity ex : data) {
						DynamicObject dataEntity = ex.getDataEntity();
						//判断是否已存在该编号的合同信息，存在则删除并沿用其ID
						Object cno = dataEntity.get("jrx_cno");
						String conid=null;
						String connumber=null;
						if(cno!=null) {
							QFilter qFilter = new QFilter("number", "=", cno);
							// Only the first match supplies the ID and old jrx_cano. The delete
							// then removes every contract info with that number before the pushed
							// record is saved.
							DynamicObject[] load = BusinessDataServiceHelper.load("jrx_contractinfo", "id,jrx_cano", qFilter.toArray());
							if (load.length>0) {
								conid=load[0].getString("id");
								connumber=load[0].getString("jrx_cano");
								QFilter qFilter1 = new QFilter("number", "=", cno);
								DeleteServiceHelper.delete("jrx_contractinfo", qFilter1.toArray());
							}
						}
						DynamicObject push = BOTPHelper.push(dataEntity.getDataEntityType().getName(), "jrx_contractinfo", dataEntity.getLong("id"));
						// Reusing the deleted ID lets the replacement keep the old record's key.
						// For example, old id 5001 with jrx_cano "A" and a pushed jrx_cano "B"
						// give id 5001 and jrx_cano "B,A".
						if(!StringUtils.isEmpty(conid)) {
							push.set("id", conid);
						}
						if(!StringUtils.isEmpty(connumber)) {
							push.set("jrx_cano", push.get("jrx_cano")+","+connumber);
						}
						DynamicObjectCollection jrx_cchange = push.getDynamicObjectCollection("jrx_cchange");
						// The new change-log row records a fixed explanation, the current time and
						// the current user.
						DynamicObject addNew = jrx_cchange.addNew();
						addNew.set("jrx_explanation", "合同审批同步生成合同信息");
						addNew.set("jrx_mdate", new Date());
						addNew.set("jrx_modifier", loadSingle);
						/*
						 * 获取盖章时间
						 */
						
						Date stampdate = dataEntity.getDate("jrx_stampdate");
						// The source's stamp date becomes the creation time, and the current time
						// is used when there is none.
						if(stampdate!=null) {
							push.set("createtime", stampdate);
						}else {
							Date date = new Date();
							push.set("createtime", date);
						}
						// The source dates are copied only when the pushed record already has a
						// value, so a null pushed date stays null.
						if(push.getDate("jrx_signdate")!=null) {
							push.set("jrx_signdate", dataEntity.get("jrx_signdate"));
						}
						if(push.getDate("jrx_ctrdate")!=null) {
							push.set("jrx_ctrdate", dataEntity.get("jrx_ctrdate"));
						}
						push.set("jrx_ctrnum", dataEntity.get("jrx_ctrnum"));
						long userId = UserServiceHelper.getCurrentUserId();
						// The creator is stored as the user ID from UserServiceHelper, not as the
						// user object loaded above.
						push.set("creator", userId);
						
						//招标类字段
						push.set("jrx_placeofperformance", dataEntity.get("jrx_placeofperformance"));
						push.set("jrx_currency", dataEntity.get("jrx_currency"));
						push.set("jrx_typeofprocurement", dataEntity.get("jrx_typeofprocurement"));
						push.set("jrx_procurement", dataEntity.get("jrx_procurement"));
						push.set("jrx_purchaseclassify", dataEntity.get("jrx_purchaseclassify"));
						push.set("jrx_exclusive", dataEntity.get("jrx_exclusive"));
						push.set("jrx_agency", dataEntity.get("jrx_agency"));
						push.set("jrx_centralized", dataEntity.get("jrx_centralized"));
						
						// Saving through the "save" operation runs the target entity's own
						// validation. The number is set only after this save succeeds.
						OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "jrx_contractinfo", new DynamicObject[] { push }, null);
						if (!saveOperate.isSuccess()) {
							// Only the first validation error is reported, and processing of this
							// record stops after a failed save.
							String string = saveOperate.getValidateResult().getValidateErrors().isEmpty() ? saveOperate.getMessage() : saveOperate.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString();
							this.addErrorMessage(ex, "审核失败对应合同信息出错："+string);
							continue;
						}
						// The number is set to the source's jrx_cno and written with a second,
						// plain save, not the save operation.
						push.set("number",  dataEntity.get("jrx_cno"));
						SaveServiceHelper.save(new DynamicObject[] { push });
						
						// The attachment copies run after the saves because they need the new
						// record's key from push.getPkValue().
						List<Map<String, Object>> jrx_bidwinning = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "jrx_bidwinning");
						if(jrx_bidwinning.size()>0) {
							AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", push.getPkValue(), "jrx_bidwinning", jrx_bidwinning);
						}
						
						//合同信息生成后，回写项目信息的未开票金额
									
						if(push.get("jrx_projectno")!=null) {
							// The uninvoiced amount is the contract's tax-inclusive amount minus
							// the project's accumulated amount. For example, 100000 minus 30000
							// gives 70000.
							DynamicObject loadSingle2 = BusinessDataServiceHelper.loadSingle(push.getDynamicObject("jrx_projectno").getPkValue(), "jrx_projectinfo");
							loadSingle2.set("jrx_uninvoiceamount", push.getBigDecimal("jrx_cstax").subtract(loadSingle2.getBigDecimal("jrx_accumulatedmoney")));
							SaveServiceHelper.save(new DynamicObject[] { loadSingle2 });
						}
							
							// Each approval-panel attachment has lastModified cleared and its url
							// turned into a storage path before it is uploaded to
							// jrx_attachmentpanelap.
							List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "attachmentpanel");
							if(attachments.size()>0) {
								attachments.forEach(attach ->{
									try {
										attach.put("lastModified", null);
										attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
									} catch (IOException e) {
										// A decoding failure is only printed, and that attachment
										// keeps its original url.
										e.printStackTrace();
									}
								});

								AttachmentServiceHelper.upload("jrx_contractinfo", push.getPkValue(), "jrx_attachmentpanelap", attachments);
							}
							
							List<Map<String, Object>> attachmentqd = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "jrx_tosigna");
							if(attachmentqd.size()>0) {
								attachmentqd.forEach(attach ->{
									try {
										attach.put("lastModified", null);
										attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
									} catch (IOException e) {
										e.printStackTrace();
									}
								});
							}
							// This upload sits outside the size check, so it is called even when
							// the list is empty.
							AttachmentServiceHelper.upload("jrx_contractinfo", push.getPkValue(), "jrx_contractqdj", attachmentqd);
					}
				}
			}
		});
	}
			
	/**
	 * The caller has already decoded the url once. Here the text after "path=" is decoded again
	 * and passed to FilePathUtil.dealPath with "attach". For example, "...?path=%2Fa%2Fb.pdf"
	 * gives "/a/b.pdf" before dealPath. A url without "path=" gives an empty string.
	 */
	private String getPathfromDownloadUrl(String url) throws IOException {
		String path = StringUtils.substringAfter(url, "path=");
		path = URLDecoder.decode(path, "UTF-8");
		path = FilePathUtil.dealPath(path, "attach");
		return path;
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every source field the validator or push reads must be listed here so it is loaded.
		// Dotted keys such as "jrx_payment.seq" load columns of entry rows.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_cno");
		fieldKeys.add("org");
		fieldKeys.add("jrx_csno");
		fieldKeys.add("jrx_sumcheck");
		fieldKeys.add("jrx_signdate");
		fieldKeys.add("jrx_bano");
		fieldKeys.add("jrx_contracttax");
		fieldKeys.add("jrx_opname");
		fieldKeys.add("jrx_csorts");
		fieldKeys.add("jrx_sumtax");
		fieldKeys.add("jrx_taxrate");
		fieldKeys.add("jrx_htel");
		fieldKeys.add("jrx_relevanceentry");
		fieldKeys.add("jrx_cstax");
		fieldKeys.add("jrx_glmoney");
		fieldKeys.add("jrx_budgetproject");
		fieldKeys.add("jrx_pnum");
		fieldKeys.add("jrx_cstax");
		fieldKeys.add("jrx_glmoney");
		fieldKeys.add("jrx_purchasenum");
		fieldKeys.add("jrx_selectway");
		fieldKeys.add("jrx_stampdate");
		fieldKeys.add("jrx_basort");
		fieldKeys.add("jrx_retrographybid");
		fieldKeys.add("jrx_ctrdate");
		fieldKeys.add("jrx_aprate");
		fieldKeys.add("jrx_ctrnum");
		fieldKeys.add("jrx_department");
		fieldKeys.add("jrx_conentproject.jrx_projectnumber");
		fieldKeys.add("jrx_usechapter");
		fieldKeys.add("jrx_payment");
		fieldKeys.add("jrx_paymentstage");
		fieldKeys.add("jrx_returnedstage");
		fieldKeys.add("jrx_paymentratiotext");
		fieldKeys.add("jrx_returnedratiotext");
		fieldKeys.add("jrx_paymenttaxrate");
		fieldKeys.add("jrx_timeofpayment");
		fieldKeys.add("jrx_timeofreturned");
		fieldKeys.add("jrx_paymentdays");
		fieldKeys.add("jrx_clearingform");
		fieldKeys.add("jrx_paymentmoneytax");
		fieldKeys.add("jrx_returnedmoneytax");
		fieldKeys.add("jrx_paymentmoney");
		fieldKeys.add("jrx_returnedmoney");
		fieldKeys.add("jrx_taxes");
		fieldKeys.add("jrx_finalacceptance");
		fieldKeys.add("jrx_oppositentry");
		fieldKeys.add("jrx_jczltype");
		fieldKeys.add("jrx_itemclassfield");
		fieldKeys.add("jrx_payment.seq");
		fieldKeys.add("jrx_contracttax.jrx_sumnotax");
		
		//招标类字段
		fieldKeys.add("jrx_placeofperformance");
		fieldKeys.add("jrx_currency");
		fieldKeys.add("jrx_typeofprocurement");
		fieldKeys.add("jrx_procurement");
		fieldKeys.add("jrx_purchaseclassify");
		fieldKeys.add("jrx_exclusive");
		fieldKeys.add("jrx_agency");
		fieldKeys.add("jrx_centralized");
		//合同》项目信息展开增加以下字段
		fieldKeys.add("jrx_contracttax.jrx_taxrate");
		fieldKeys.add("jrx_conentproject");
		fieldKeys.add("jrx_conentproject.jrx_selectsrht");
		fieldKeys.add("jrx_conentproject.jrx_wsrht");
		fieldKeys.add("jrx_conentproject.jrx_xmcbhs");
		fieldKeys.add("jrx_conentproject.jrx_sl");
		fieldKeys.add("jrx_conentproject.jrx_wbwg");
	}

}
