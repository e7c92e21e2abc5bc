/*
 * On audit of supplier-info change bills, copies each bill's new values onto the bd_supplier
 * record it points to. All affected suppliers are then saved in one strict save, and only after a
 * successful save are the bills' attachments moved onto those suppliers. Any validation message or
 * failed save cancels the audit. getConverUserInfoMap is the shared map of supplier target fields
 * to bill source fields. The audit uses it to copy values, and onPreparePropertys uses it so that
 * every source field is loaded before the audit runs.
 */
package com.torvilix.cbc.sup.oppplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperateOptionConst;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupinfochangeOp extends AbstractOperationServicePlugIn{

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		final String key = e.getOperationKey();
		final DynamicObject[] data = e.getDataEntities();
		
		if ("audit".equals(key)) {
			// Suppliers are keyed by id, in the order bills first reference them. When bills 1 and
			// 2 both name supplier 7, both write to the same object, so bill 2's values are the
			// ones saved.
			Map<Object, DynamicObject> sups = new LinkedHashMap<>();
			// Attachments are grouped per supplier id, so the attachments of several bills for one
			// supplier go out in a single upload call.
			Map<Long, List<Map<String, Object>>> supAttachments = new LinkedHashMap<>();
			for(int i=0; i<data.length; i++) {
				DynamicObject supinfochange = data[i];
				
				// Precondition: jrx_supplierfield must be set. If it is null, this line fails
				// before anything is saved. A supplier of several bills is loaded once.
				DynamicObject sup = sups.computeIfAbsent(supinfochange.getDynamicObject("jrx_supplierfield").get("id"), id -> BusinessDataServiceHelper.loadSingle(id, "bd_supplier"));
				
				// Each key is a bd_supplier field and each value the bill field holding its new
				// value. The copy is unconditional, so a null on the bill is written to the
				// supplier as well.
				Map<String, String> converUserInfoMap = getConverUserInfoMap();
    			Set<String> keySet = converUserInfoMap.keySet();
    			for (String string : keySet) {
    				sup.set(string, supinfochange.get(converUserInfoMap.get(string)));
				}
    			
    			// Unlike the mapped fields, the enterprise line is overwritten only when the bill
    			// actually holds a value.
    			if(supinfochange.get("jrx_enterpriseline")!=null) {
    				sup.set("jrx_enterpriseline", supinfochange.get("jrx_enterpriseline"));
    			}
    			
    			sup.set("enable", supinfochange.get("jrx_supenablenew"));
    			sup.set("jrx_supclassification", supinfochange.get("jrx_supclassificationnew"));
    			
    			// The bill's attachments are read from its "attachmentpanel" and later uploaded to
    			// the supplier's "jrx_attachmentpanelap" panel.
    			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_supinfochange",
    					supinfochange.getString("id"), "attachmentpanel");
    			if (!attachments.isEmpty()) {
    				// Each attachment map is retargeted in place at the supplier record, and its
    				// attPkId and lastModified entries are dropped before upload.
    				for(int j=0; j<attachments.size(); j++) {
						Map<String, Object> map = attachments.get(j);
						map.put("entityNum", "bd_supplier");
						map.put("billPkId", sup.getString("id"));
						map.remove("attPkId");
						map.remove("lastModified");
									
					}
    				supAttachments.computeIfAbsent(sup.getLong("id"), id -> new ArrayList<>()).addAll(attachments);
    			}
			}
    			
			// All suppliers are saved together, with strict validation, so an error saves none of
			// them. The upload runs only when the save succeeded, so no attachments are sent
			// when the save reports errors.
			final OperateOption saveOption = OperateOption.create();
			saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
			final OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "bd_supplier", sups.values().toArray(new DynamicObject[0]), saveOption);
			if (saveOperate.isSuccess()) {
				for (Map.Entry<Long, List<Map<String, Object>>> entry : supAttachments.entrySet()) {
					AttachmentServiceHelper.upload("bd_supplier", entry.getKey(), "jrx_attachmentpanelap", entry.getValue());
				}
			}
    			
    			// Every non-empty validation message from the save is collected, one per line.
    			String errMsg ="";
                List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                for (final ValidateResult validateResult : validateErrors) {
                    final List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
						final String message = operateErrorInfo.getMessage();
						if (message != null && message.length() > 0) {
							errMsg+=message+"\n";
						}
					}
                }
                // A save that failed without any validation messages still yields text, taken from
                // the result's overall message.
                if (!saveOperate.isSuccess() && errMsg.length() == 0 && saveOperate.getMessage() != null) {
                	errMsg = saveOperate.getMessage();
                }
                // Messages are joined one per line, and any non-empty message or failed save cancels the audit.
                if (errMsg.length() >0 || !saveOperate.isSuccess()) {
                	 e.setCancelMessage("审核中止!新建用户信息报错,错误信息如下:" + errMsg);
                     e.setCancel(true);
				}
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		final List<String> list = e.getFieldKeys();
    	
    	// These four fields are read directly in the audit branch, in addition to the mapped
    	// fields added below.
    	list.add("jrx_supplierfield");
    	list.add("jrx_supenablenew");
    	list.add("jrx_supclassificationnew");
    	list.add("jrx_enterpriseline");
    	
    	final Map<String, String> converUserInfoMap = getConverUserInfoMap();
    	final Collection<String> values = converUserInfoMap.values();
    	
    	for (final String string : values) {
			list.add(string);
		}
    	
    	super.onPreparePropertys(e);
	}
	
	
	/**
	 * A new HashMap is built on each call, so the order in which fields are set is not fixed. Keys
	 * are bd_supplier fields and values are change-bill fields.
	 */
	public Map<String, String> getConverUserInfoMap(){
    	Map<String, String> map = new HashMap<>();
    	map.put("name", "jrx_supnamenew");//名称
    	map.put("jrx_supcategory", "jrx_supcategorynew");//供应商分类(bos)
    	map.put("jrx_supenterprise", "jrx_supenterprisenew");//企业性质
    	map.put("artificialperson", "jrx_artificialpersonnew");//法定代表人
    	map.put("societycreditcode", "jrx_societycreditcodenew");//统一社会信用代码
    	map.put("regcapital", "jrx_regcapitalnew");//注册资金
    	map.put("bizpartner_address", "jrx_addressnew");//连系地址
    	map.put("linkman", "jrx_linkmannew");//联系人
    	map.put("bizpartner_phone", "jrx_phonenew");//联系电话
    	map.put("url", "jrx_urlnew");//公司网站
    	map.put("jrx_supplyofscopes", "jrx_supplyofscopenew");//供应范围
    	map.put("jrx_thissupplyofscope", "jrx_basedatapropfinew");//本次供应范围
    	map.put("jrx_iscooperation", "jrx_iscooperationnew");//是否合作
    	map.put("jrx_capability", "jrx_capabilitynew");//供应能力
    	
    	return map;
    }

}
