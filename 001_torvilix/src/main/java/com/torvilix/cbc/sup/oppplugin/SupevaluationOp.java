/*
 * Handles supplier evaluation bills at several stages of their operations. Before the transaction,
 * submit derives the classification and total score from the entry scores. Before the transaction,
 * audit also pushes classification, enable flag, bill number and grade onto the referenced
 * suppliers, and cancels the audit when that save reports validation errors. At transaction start,
 * save and submit compute jrx_overallrating, which audit later reads. At transaction end, save and
 * delete set or clear each contract's jrx_isgenevaluation flag, and sub rewrites suppliers from
 * every evaluation bill. A validator rejects submit when a row's score value exceeds its maximum.
 */
package com.torvilix.cbc.sup.oppplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.OperateOptionConst;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 描述:供应商评审
 */
public class SupevaluationOp extends AbstractOperationServicePlugIn {

	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        // 提交时根据得分情况自动生成供应商分类
        if("submit".equals(key)) {
        	for(int i=0; i<data.length;i++) {
        		//单据
        		DynamicObject supevaluation = data[i];
        		//获取分录
        		DynamicObjectCollection entrylist = supevaluation.getDynamicObjectCollection("jrx_entryentity1");
        		BigDecimal score = BigDecimal.ZERO;
        		for(DynamicObject item:entrylist) {
        			BigDecimal escorevalue = item.getBigDecimal("jrx_escorevalue");
        			if(escorevalue!=null)
        				score = score.add(escorevalue);
        		}
        		// A sum of zero or less leaves classification and total score untouched. For
        		// example, 95 gives B and 85 gives C, but exactly 80 gives D, because the second
        		// test needs strictly more than 80.
        		if(score.compareTo(BigDecimal.ZERO)==1) {
        			if(score.compareTo(new BigDecimal("90")) >= 0){
        				supevaluation.set("jrx_supclassification", "B");
        			}else if(score.compareTo(new BigDecimal("80")) == 1){
        				supevaluation.set("jrx_supclassification", "C");
        			}else{
        				supevaluation.set("jrx_supclassification", "D");
        			}
        			supevaluation.set("jrx_totalscore", score);
        		} 		
        	}
        }else if("audit".equals(key)) {
        	// Suppliers are kept by id in insertion order. When several bills share one supplier,
        	// the later bill's values overwrite the earlier ones before the single save.
        	Map<Object, DynamicObject> sups = new LinkedHashMap<>();
        	for(int i=0; i<data.length;i++) {
        		//单据
        		DynamicObject supevaluationOp = data[i];
        		DynamicObject sup = supevaluationOp.getDynamicObject("jrx_supplierfield");
        		// The referenced supplier is reloaded in full from bd_supplier by id, once however many
        		// bills name it, before it is changed; all are saved together after the loop.
        		sup = sups.computeIfAbsent(sup.get("id"), id -> BusinessDataServiceHelper.loadSingle(id, "bd_supplier"));
        		String supclassification = supevaluationOp.getString("jrx_supclassification");
            	// The classification set here is later replaced by the one derived from
            	// jrx_overallrating. Only the enable flag below still follows this value.
            	sup.set("jrx_supclassification", supclassification);
            	//回写供应商，若B、C类时激活供应商，D类时禁用供应商
            	if("B".equals(supclassification) || "C".equals(supclassification)) {
            		sup.set("enable", 1);
            	}else if("D".equals(supclassification)){
            		sup.set("enable", 0);
            	}


            // jrx_overallrating is filled at transaction start of save and submit, and compareTo
            // needs it to be non-null here.
            BigDecimal totalscore = supevaluationOp.getBigDecimal("jrx_overallrating");

            // 等级优秀、良好、达标*——则供应商等级信息同步为“C”
            // 不达标的等级信息则同步为“D”
            if (totalscore.compareTo(new BigDecimal(60)) != -1) {
                sup.set("jrx_supclassification", "C");
            }else{
                sup.set("jrx_supclassification", "D");
            }

            // 供应商评审估单号——获取关联了的供应商评鉴单单号回写到对应供应商的“供应商评审单号”字段
            sup.set("jrx_supevaluation", supevaluationOp.get("billno"));
            // 评审根据结果——通过评审的单据，回写结果等级到对应供应商档案的“供应商评审等级”字段
            sup.set("jrx_grade", supevaluationOp.get("jrx_grade"));
        	}

            // saveOperate returns validation results. Every non-empty message is collected, one
            // per line, and any message at all cancels the audit with the whole list; strict
            // validation saves none of the suppliers then.
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
            OperationResult saveOperate = SaveServiceHelper.saveOperate("bd_supplier",sups.values().toArray(new DynamicObject[0]), saveOption);
        	String errMsg = "";
            List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    String message = operateErrorInfo.getMessage();
                    if(message!=null&&message.length()>0){
                        errMsg += message + "\n";
                    }
                }
            }
            if(errMsg.length()>0){
            	// Cancelling in this pre-transaction step stops the audit, and the cancel message
            	// carries every collected error.
            	e.setCancelMessage("审核中止!新建用户信息报错,错误信息如下:"+errMsg);
                e.setCancel(true);
            }

        }
        //保存
    	if("save".equals(key)){
    	}



    }


@Override
public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	super.beginOperationTransaction(e);
    String key = e.getOperationKey();
	DynamicObject[] entities = e.getDataEntities();

	  // This runs inside the transaction for save and submit. It uses the same 0.66 and 0.34
	  // weighting plus legal marks as EvaluateUpdateOp, but sets neither grade nor classification.
	  if("save".equals(key) || "submit".equals(key) ){
			for (DynamicObject entity : entities) {
		        DynamicObjectCollection jrxEntryentity1 = entity.getDynamicObjectCollection("jrx_entryentity1");

	            BigDecimal jrxEscorevalue = new BigDecimal(BigInteger.ZERO);
	            BigDecimal jrxDecimalfield = new BigDecimal(BigInteger.ZERO);
	            for (DynamicObject ent : jrxEntryentity1) {
	                if(ent.getBigDecimal("jrx_escorevalue")!=null){
	                    jrxEscorevalue  = jrxEscorevalue.add(ent.getBigDecimal("jrx_escorevalue"));
	                    }
	                if(ent.getBigDecimal("jrx_decimalfield")!=null){
	                    jrxDecimalfield = jrxDecimalfield.add(ent.getBigDecimal("jrx_decimalfield"));
	                }
	            }
	            // 基本信息占比
	            jrxEscorevalue=jrxEscorevalue.multiply(new BigDecimal("0.66"));
	            jrxDecimalfield=jrxDecimalfield.multiply(new BigDecimal("0.34"));
	            //法律风险评估
	            BigDecimal legalrisk = new BigDecimal(BigInteger.ZERO);
	            DynamicObjectCollection jrxLawassessment = entity.getDynamicObjectCollection("jrx_lawassessment");
	            for (DynamicObject lawassessment : jrxLawassessment) {
	                if(lawassessment.getBigDecimal("jrx_mark")!=null){
	                    legalrisk = legalrisk.add(lawassessment.getBigDecimal("jrx_mark"));
	                }
	            }
	            // The rating is only set on the entity here, and no separate save call is made for
	            // it.
	            entity.set("jrx_overallrating", jrxEscorevalue.add(jrxDecimalfield).add(legalrisk));

			}

	  }

}

@Override
public void endOperationTransaction(EndOperationTransactionArgs e) {
	 super.endOperationTransaction(e);
     String key = e.getOperationKey();
     DynamicObject[] data = e.getDataEntities();
     // For each contract on a deleted bill, the generated-evaluation flag is cleared only when no
     // other evaluation bill still references that contract.
     if("delete".equals(key)){
         for (int i = 0; i < data.length; i++) {
             //单据
        	 DynamicObject supevaluation = data[i];
             //获取分录
             DynamicObjectCollection entryentity = supevaluation.getDynamicObjectCollection("jrx_entryentity");
             for (int j = 0; j < entryentity.size(); j++) {
                 //行
                 DynamicObject dynamicObject = entryentity.get(j);
                 //合约
                 DynamicObject contract = dynamicObject.getDynamicObject("jrx_contract");
                 if (contract != null) {
                     String contractId = contract.getString("id");
                     FilterParameter parameternormal = new FilterParameter();
                     QFilter qf = new QFilter("jrx_entryentity.jrx_contract", "=", contractId);
                     // Excluding this bill's own id keeps the bill being deleted from counting as
                     // a remaining reference.
                     qf.and("id", "!=", supevaluation.get("id"));
                     DynamicObjectCollection query = QueryServiceHelper.query("jrx_supevaluation", "id,billno", qf.toArray());

                     if (query.isEmpty()) {
                         //合约不再被其他评审单引用，清除已生成评审标记
                         DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(contractId, "jrx_contractinfo");
                         loadSingle.set("jrx_isgenevaluation", false);
                         SaveServiceHelper.save(new DynamicObject[]{loadSingle});
                     }
                 }
             }
         }
     }else if("save".equals(key)){

         // On save, a contract is marked as evaluated only when no other bill references it.
         // Contracts already referenced elsewhere are not loaded or saved again.
         for (int i = 0; i < data.length; i++) {
             //单据
        	 DynamicObject supevaluation = data[i];
             //获取分录
             DynamicObjectCollection entryentity = supevaluation.getDynamicObjectCollection("jrx_entryentity");
             for (int j = 0; j < entryentity.size(); j++) {
                 //行
                 DynamicObject dynamicObject = entryentity.get(j);
                 //合约
                 DynamicObject contract = dynamicObject.getDynamicObject("jrx_contract");
                 if (contract != null) {
                     Long contractId = contract.getLong ("id");
                     FilterParameter parameterNormal = new FilterParameter();
                     QFilter qf = new QFilter("jrx_entryentity.jrx_contract", "=", contractId);
                     qf.and("id", "!=", supevaluation.getLong("id"));
                     DynamicObjectCollection query = QueryServiceHelper.query("jrx_supevaluation", "id,billno", qf.toArray());

                     if (query.isEmpty()) {
                         //标记合约已生成评审
                         DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(contractId, "jrx_contractinfo");
                         loadSingle.set("jrx_isgenevaluation", true);
                         SaveServiceHelper.save(new DynamicObject[]{loadSingle});
                     }
                 }
             }
         }
    }else if("sub".equals(key)){
        //供应商修改
        supup();
    }

}


    //供应商分类，信息回写
    private void supup(){
        //获取信息
        DynamicObjectCollection supevaluation = QueryServiceHelper.query("jrx_supevaluation", "billno,jrx_supplierfield,jrx_grade", null);
        for (DynamicObject sup : supevaluation) {
            // Bills with no supplier reference are skipped, so loadSingle is only called with a
            // supplier id.
            if(!StringUtils.isEmpty(sup.getString("jrx_supplierfield"))) {
                //供应商信息
                DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle(sup.get("jrx_supplierfield"), "bd_supplier");

                //回写评审单号和等级
                bd_supplier.set("jrx_supevaluation", sup.get("billno"));
                bd_supplier.set("jrx_grade", sup.get("jrx_grade"));
                SaveServiceHelper.save(new DynamicObject[]{bd_supplier});
            }

        }
    }



    @Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Every field read by the submit, audit, save and delete branches must be listed here,
		// because the data entities carry only the listed fields.
		List<String> list  = e.getFieldKeys();
		list.add("jrx_entryentity1.jrx_esrocriteria");
		list.add("jrx_entryentity1.jrx_escore");
		list.add("jrx_entryentity1.jrx_escorevalue");
		list.add("jrx_supclassification");
		list.add("jrx_supplierfield");
		list.add("jrx_totalscore");
		list.add("jrx_entryentity.jrx_contract");
		list.add("billno");
		list.add("jrx_grade");
		list.add("jrx_lawassessment");
		list.add("jrx_standard");
		list.add("jrx_checkandevaluate");
		list.add("jrx_score");
		list.add("jrx_mark");
		//计算总分:
		list.add("jrx_overallrating");
		list.add("jrx_decimalfield");
		  
		
		super.onPreparePropertys(e);
	}
    
	/**
     * 描述： 返回用户转换映射，当前为空
     * @return
     */
    public Map<String, String> getConverUserInfoMap(){

        return new HashMap<>();
    }

    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// On submit, one error is added for each row whose jrx_escorevalue is greater than
		// jrx_escore. The message names the 1-based row, so the third row reads 第3行.
		e.addValidator(new AbstractValidator(){
			@Override
			public void validate() {
				String key = this.getOperateKey();
                if("submit".equals(key)){
                	//考评信息
                	ExtendedDataEntity[] data = this.getDataEntities();
                    for (int i = 0; i < data.length; i++) {
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObjectCollection entrylist = dataEntity.getDynamicObjectCollection("jrx_entryentity1");
                        BigDecimal proportion = BigDecimal.ZERO;
                        proportion.setScale(10);
                        for(int j=0;j<entrylist.size();j++) {
                            DynamicObject item = entrylist.get(j);
                            BigDecimal score = item.getBigDecimal("jrx_escore");
                            BigDecimal escorevalue = item.getBigDecimal("jrx_escorevalue");

                            // A null score value skips the row. When a score value is present,
                            // jrx_escore must be non-null for compareTo.
                            if(escorevalue != null && escorevalue.compareTo(score) == 1){
                                this.addErrorMessage(extendedDataEntity, "考评信息第" + (j+1) + "行得分值不能大于分值!");
                            }
                        }


                    }

                }

			}});
		super.onAddValidators(e);
	}
}
