/*
 * Operation plugin for labor contract bills that keeps system users in step with contract audits.
 * On audit, a renewal bill (signing type "B") may take a renewal period of "C" from the signer's
 * latest audited contract. Its employee code then finds the bos_user, which receives field values
 * through UsersUtil and a new contract entry. On unaudit, the entries carrying the bill number are
 * removed again. Users touched by several bills share one loaded object per id and are saved
 * together in one strict save, whose errors cancel the operation; a submit validator checks
 * renewal rules and the phone format.
 */
package com.torvilix.cbc.hr.oppplugin;

import com.torvilix.cbc.hr.oppplugin.util.HrUtil;
import com.torvilix.cbc.hr.oppplugin.util.UsersUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperateOptionConst;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LaborcontractOp extends AbstractOperationServicePlugIn {
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		//审核
		if("audit".equals(key)){
			// 用户按id只加载一次，全部合同处理完后一起保存
			Map<String, DynamicObject> users = new LinkedHashMap<>();
			// Both steps in this loop test jrx_signingtype, so only renewal bills ("B") change
			// anything on audit; other signing types leave the bill and all users untouched.
			for(int i = 0 ; i < data.length ; i++){
				DynamicObject laborcontract = data[i];
				if("B".equals(laborcontract.getString("jrx_signingtype"))){
					QFilter signnameqf = new QFilter("jrx_signname","=",laborcontract.getString("jrx_signname"));
					QFilter billstateqf = new QFilter("billstatus","=","C");
					// Only the newest audited bill (billstatus "C") with the same signer name is
					// fetched, sorted by auditdate descending with a limit of 1. If its
					// jrx_renewalcount2 is "C", this bill's jrx_renewalperiod becomes "C"; any
					// other value leaves the period as entered.
					DynamicObjectCollection query = QueryServiceHelper.query("jrx_laborcontract", "billno,jrx_renewalcount2,jrx_renewalperiod", new QFilter[] {signnameqf,billstateqf},"auditdate desc",1);
					if(query != null && query.size() > 0){
						String jrx_renewalcount2 = query.get(0).getString("jrx_renewalcount2");
						if("C".equals(jrx_renewalcount2)){
							laborcontract.set("jrx_renewalperiod", "C");
						}						
					}
				}
				
				String employeecode = laborcontract.getString("jrx_employeecode");
				if("B".equals(laborcontract.getString("jrx_signingtype"))){
					QFilter qf = new QFilter("number","=",employeecode);
					// The select list comes from getChangeUserFilied, which holds the user fields
					// of getConverUserInfoMap plus id. Only the first user with a matching number
					// is used, and when no user matches, the bill gets no user update.
					DynamicObjectCollection query = QueryServiceHelper.query("bos_user", getChangeUserFilied(), new QFilter[] {qf});
					if(query != null && query.size() > 0){
						DynamicObject user = query.get(0);
						// The query returns only a flat row, so the full user is loaded by id to
						// edit its contract entries; a user of several bills is loaded once.
						user = users.computeIfAbsent(user.getString("id"), id -> BusinessDataServiceHelper.loadSingle(id, "bos_user"));
						//设置用户取值字段
						UsersUtil.setBaseFiledVal(laborcontract, user);
						//新增用户合同分录
						DynamicObjectCollection entrybycontractlist = user.getDynamicObjectCollection("jrx_entrybycontract");
						// The entry links the user to this bill through billno, the same key the
						// unaudit branch uses to remove it. The signing date is the audit time,
						// not a date taken from the bill.
						DynamicObject addNew2 = entrybycontractlist.addNew();
						addNew2.set("jrx_contractnumber", laborcontract.get("billno"));
	   					addNew2.set("jrx_contracttype", laborcontract.get("jrx_signingtype"));
	   					addNew2.set("jrx_contractsingdate", new Date());
	   					addNew2.set("jrx_contractstartdate", laborcontract.get("jrx_contractstartdate"));
	   					addNew2.set("jrx_contractenddate", laborcontract.get("jrx_contractenddate"));
					}
				}
			}
			//提交保存用户基本信息
			if(!users.isEmpty()){
				// Strict validation saves none of the users if any of them fails.
				OperateOption saveOption = OperateOption.create();
				saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
				// The save happens in beforeExecuteOperationTransaction, ahead of the audit
				// itself, so cancelling below stops the audit once the user save has failed.
				OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", users.values().toArray(new DynamicObject[0]), saveOption);
				// Validation error messages are collected, one per line. A failed save
				// without them uses the result message; otherwise the audit goes on.
				String errMsg = "";
				List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
				for(ValidateResult validateResult : validateErrors){
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for(OperateErrorInfo operateErrorInfo : allErrorInfo){
						String message = operateErrorInfo.getMessage();
						if(message != null && message.length() > 0){
							errMsg += message + "\n";
						}
					}
				}
				// Example: a failed save with no validation messages gives errMsg equal to the
				// result message plus a newline. A successful save with no messages leaves errMsg
				// empty, and the audit goes on.
				if(errMsg.length() == 0 && !saveOperate.isSuccess()){
					errMsg = saveOperate.getMessage() + "\n";
				}
				if(errMsg.length() > 0){
					e.setCancelMessage("审核中止!新建用户信息报错,错误信息如下:"+errMsg);
					e.setCancel(true);
				}
			}
		}//反审核
		else if("unaudit".equals(key)){
			// Unaudit does not check the signing type: every bill's employee code is looked up,
			// and any entry carrying that bill's billno is removed from the user found.
			Map<String, DynamicObject> users = new LinkedHashMap<>();
			for(int i = 0 ; i < data.length ; i++){
				DynamicObject laborcontract = data[i];
				String employeecode = laborcontract.getString("jrx_employeecode");
				QFilter qf = new QFilter("number","=",employeecode);
				DynamicObjectCollection query = QueryServiceHelper.query("bos_user", getChangeUserFilied(), new QFilter[] {qf});
				if(query != null && query.size() > 0){
					String billno = laborcontract.getString("billno");
					DynamicObject user = query.get(0);
					user = users.computeIfAbsent(user.getString("id"), id -> BusinessDataServiceHelper.loadSingle(id, "bos_user"));
					//用户合同分录
					DynamicObjectCollection entrybycontractlist = user.getDynamicObjectCollection("jrx_entrybycontract");
					//删除本合同对应的分录
					for(int j = entrybycontractlist.size()-1;j >= 0 ;j--){
						// The index runs from the end, so a removal does not shift entries that
						// are still to be checked. Every entry matching the billno is removed, not
						// only the first.
						DynamicObject entrybycontract = entrybycontractlist.get(j);
						if(billno.equals(entrybycontract.getString("jrx_contractnumber"))){
							entrybycontractlist.remove(j);
						}
					} 
				}
			}
			if(!users.isEmpty()){
				// Errors are collected the same way as on audit, and any message cancels the
				// unaudit; strict validation saves none of the users then.
				OperateOption saveOption = OperateOption.create();
				saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
				OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", users.values().toArray(new DynamicObject[0]), saveOption);
				String errMsg = "";
				List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
				for(ValidateResult validateResult : validateErrors){
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for(OperateErrorInfo operateErrorInfo : allErrorInfo){
						String message = operateErrorInfo.getMessage();
						if(message != null && message.length() > 0){
							errMsg += message + "\n";
						}
					}
				}
				if(errMsg.length() > 0){
					e.setCancelMessage("反审核中止!维护用户信息报错,错误信息如下:"+errMsg);
					e.setCancel(true);
				} 
			}
		}
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * Maps bos_user field keys to the contract field that supplies each one, and several user
     * fields can share a contract field. For example, number, jrx_employeecode and jrx_cardnumber
     * all map to jrx_employeecode. The keys build the user query's select list, and the values are
     * added to the bill's loaded fields.
     */
    public Map<String, String> getConverUserInfoMap() {
        Map<String, String> map = new HashMap<>();
        //系统用户字段 -> 劳动合同信息字段
        map.put("name", "jrx_signname");
        map.put("number","jrx_employeecode");
        map.put("jrx_employeecode","jrx_employeecode");
        map.put("phone", "jrx_phone");
        map.put("jrx_phone", "jrx_phone");
        map.put("username", "jrx_signname");
        map.put("jrx_cardnumber", "jrx_employeecode");
        map.put("jrx_department", "jrx_inductiondept");
        map.put("jrx_position", "jrx_position");
        map.put("jrx_inductiondate", "jrx_inductiondate");
        map.put("jrx_promonth", "jrx_promonth");
        return map;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Runs only for submit. Each bill is checked on its own, and every rule that fails adds
        // its own error, so one bill can collect several messages.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if("submit".equals(key)){
                    ExtendedDataEntity[] data = getDataEntities();
                    for(int i = 0 ; i < data.length ; i++){
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        String signingtype = dataEntity.getString("jrx_signingtype");
                        String employeecode = dataEntity.getString("jrx_employeecode");
                       
                        QFilter qf = new QFilter("number","=",employeecode);
                        // The user id query runs for every bill, but its result is only consulted
                        // in the renewal branch below.
                        DynamicObjectCollection userquery = QueryServiceHelper.query("bos_user", "id", new QFilter[] {qf});
                     
                        QFilter signnameqf = new QFilter("jrx_signname","=",dataEntity.getString("jrx_signname"));
                        QFilter billstateqf = new QFilter("billstatus","=","C");
                        DynamicObjectCollection query = QueryServiceHelper.query("jrx_laborcontract", "jrx_renewalperiod", new QFilter[] {signnameqf,billstateqf},"auditdate desc",1);
                        // This check applies to new and renewal bills alike: once the signer's
                        // newest audited contract has renewal period "C", the submit is refused.
                        if(query.size() > 0 && "C".equals(query.get(0).get("jrx_renewalperiod"))){
                        	addErrorMessage(extendedDataEntity, "改续签用户进入到了续签年限无固定期限阶段，不允许续签和新签");
                        }
                        //签订为新签
                        if(signingtype != null && "A".equals(signingtype)){
                            BigDecimal promonth = dataEntity.getBigDecimal("jrx_promonth");
                            if(promonth != null && promonth.compareTo(BigDecimal.ZERO) >= 0){

                            }
                        }//签订为续签
                        else if(signingtype != null && "B".equals(signingtype)){
                            // Renewal bills need both a renewal period and an existing user whose
                            // number equals the employee code, and each one that is missing is
                            // reported separately.
                            String renewalperiod = dataEntity.getString("jrx_renewalperiod");
                            if(renewalperiod == null || "".equals(renewalperiod)){
                            	addErrorMessage(extendedDataEntity, "签订类别=续签时,续签年限必填!");
                            }
                            //已存在员工（查找不到,提示不能续签）            
                            if(userquery == null || userquery.size() == 0){
                            	addErrorMessage(extendedDataEntity, "签订类别为续签时,依据职员编码找不到已有员工!");
                            }
                        }
                        // A null or empty phone passes; only a non-empty value is checked by
                        // HrUtil.isValidPhoneNumber.
                        String phone = dataEntity.getString("jrx_phone");
                        if(phone != null && !"".equals(phone)){
                        	if(!HrUtil.isValidPhoneNumber(phone)){
                        		addErrorMessage(extendedDataEntity, "手机号格式不正确!");
                        	}
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    /**
     * Joins the map's keys with commas and appends "id", giving for example "name,number,...,id".
     * Key order follows HashMap iteration and is not fixed, which does not matter for a select
     * list. The id is needed because the audit and unaudit paths load each user by it.
     */
    public String getChangeUserFilied(){
        Map<String, String> converUserInfoMap = getConverUserInfoMap();
        Set<String> keySet = converUserInfoMap.keySet();
        StringBuffer bf = new StringBuffer();
        for(String string : keySet){
        	bf.append(string+",");
        }
        bf.append("id");
        return bf.toString();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the bill objects the operation receives, so the reads
        // in the methods above see values. The contract-side fields named in getConverUserInfoMap
        // are added as well.
        List<String> list = e.getFieldKeys();
        list.add("jrx_renewalcount2");
        list.add("jrx_signingtype");
        list.add("jrx_promonth");
        list.add("jrx_signname");
        list.add("billstatus");
        list.add("jrx_renewalcount2");
        list.add("jrx_renewalperiod");
        list.add("jrx_employeecode");
        list.add("jrx_phone");
        list.add("jrx_inductiondept");
        list.add("jrx_position");
        list.add("jrx_cardnumber");
        list.add("jrx_contractstartdate");
        list.add("jrx_contractenddate");
        Map<String, String> converUserInfoMap = getConverUserInfoMap();
        Collection<String> values = converUserInfoMap.values();
        for(String string : values){
        	list.add(string);
        }
        super.onPreparePropertys(e);
    }
}
