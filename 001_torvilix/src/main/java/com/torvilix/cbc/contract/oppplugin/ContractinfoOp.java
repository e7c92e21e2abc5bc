/*
 * Operation plugin for contract bills that acts on three operation keys. For "generation", a check
 * before the transaction cancels the whole batch if any contract lacks a principal or a supplier
 * on its first opposite-party row. After the transaction those contracts are grouped by supplier
 * and principal, one supplier evaluation bill with fixed scoring rows is built per group, and all
 * bills go through the "save" operation; the contracts are then saved with their generated flag
 * set. "upenterprise" copies each opposite-party row's enterprise line name from its supplier, and
 * "taxrenewal" pulls the tax sum from the latest audited approval with the same contract number.
 * onPreparePropertys adds the fields these steps read.
 */
package com.torvilix.cbc.contract.oppplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ContractinfoOp extends AbstractOperationServicePlugIn{
    private static Log logger = LogFactory.getLog(ContractinfoOp.class);
    @Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		if("generation".equals(operationKey)) {
		    String errMsg = "";
		    Map<String,List<DynamicObject>> map = new HashMap<>();
		    for(int i=0;i<data.length;i++) {
		        DynamicObject contractinfo = data[i];
		        String id = contractinfo.getString("id");
		        DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
		        DynamicObject sup = null;
		        // Only the first opposite-party row is looked at; a contract with no rows counts
		        // as having no supplier.
		        if(oppositentry.size()>0) {
		            sup = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
		        }
		        DynamicObject principal = contractinfo.getDynamicObject("jrx_principal");
		        if(sup==null||principal==null) {
		            errMsg+="合同编号:"+contractinfo.getString("number")+"履行负责人或供应商为空,请维护后再生成!";
		        }
		    }
		    // This is logged at error level on every "generation" run, even when the message is
		    // empty.
		    logger.error("审核中止!生成年度评价单报错,错误信息如下:"+errMsg);
		  // Cancelling here stops the whole batch, which is what lets endOperationTransaction read
		  // the supplier and principal ids without null checks.
		  if(errMsg.length()>0) {
		        e.setCancelMessage("审核中止!生成年度评价单报错,错误信息如下:"+errMsg);
                e.setCancel(true);
		    }
		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		if("generation".equals(operationKey)) {
			List<DynamicObject> saveList = new ArrayList<>();
			Map<String,List<DynamicObject>> map = new HashMap<>();
			for(int i=0;i<data.length;i++) {
				DynamicObject contractinfo = data[i];
				DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
				DynamicObject sup = null;
				if(oppositentry.size()>0) {
					sup = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
				}
				DynamicObject principal = contractinfo.getDynamicObject("jrx_principal");
				// Relies on the check before the transaction having rejected contracts with no
				// supplier or principal. The ids are joined with a separator, e.g. supplier
				// "100" and principal "7" give "100|7".
				String mainKey = sup.getString("id")+"|"+principal.getString("id");
				// The flag is set in memory on each contract and is persisted only by the save at
				// the end of this branch.
				contractinfo.set("jrx_isgenevaluation", true);
				// Contracts that share a supplier and principal end up in one list and so in one
				// evaluation bill; for example, keys "100|7", "100|7" and "100|8" give two bills,
				// the first with two contract rows.
				if(map.containsKey(mainKey)) {
					List<DynamicObject> list = map.get(mainKey);
					list.add(contractinfo);
					map.put(mainKey, list);
				}
				else {
					List<DynamicObject> list = new ArrayList<>();
					list.add(contractinfo);
					map.put(mainKey, list);
				}
			}
			// Period and organisation come from operation option variables, are loaded by primary
			// key, and are loaded only once, so every evaluation built in this run shares them.
			String variableValue = getOption().getVariableValue("evaluationperiod");
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(variableValue, "jrx_period");
			String org = getOption().getVariableValue("orgid");
			DynamicObject orginfo = BusinessDataServiceHelper.loadSingle(org, "bos_org");
			Set<String> keySet = map.keySet();
		    for (String string : keySet) {
		    	List<DynamicObject> list = map.get(string);
		    	DynamicObject supevaluation = BusinessDataServiceHelper.newDynamicObject("jrx_supevaluation");
		    	supevaluation.set("jrx_corporatecreditlist", "B");
		    	supevaluation.set("jrx_groupblacklist", "B");
		    	supevaluation.set("jrx_evaluationperiod", loadSingle);
		    	supevaluation.set("org", orginfo);
		    	// The full supplier record is reloaded from the group's first contract; because
		    	// the key includes the supplier id, any contract in the list would give the same
		    	// supplier.
		    	DynamicObject contractinfo = list.get(0);
		    	DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
		    	DynamicObject sup = BusinessDataServiceHelper.loadSingle(oppositentry.get(0).getDynamicObject("jrx_itemclassfield").getString("id"), "bd_supplier");
		    	supevaluation.set("jrx_supplierfield", sup);
		    	supevaluation.set("jrx_supcategory", sup.get("jrx_supcategory"));
		    	supevaluation.set("jrx_supname", sup.get("name"));
		    	supevaluation.set("jrx_supclassification", sup.get("jrx_supclassification"));
		    	supevaluation.set("jrx_iscooperation", sup.get("jrx_iscooperation"));
		    	supevaluation.set("jrx_supplyofscopes", sup.get("jrx_supplyofscopes"));
		    	supevaluation.set("billstatus", "A");
		    	supevaluation.set("createtime", new Date());
		    	supevaluation.set("jrx_billsource", "B");
		    	supevaluation.set("creator", RequestContext.get().getCurrUserId());
		    	// The bill number is computed from the evaluation entity's code rule inside the
		    	// loop, so each group gets its own number.
		    	CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("jrx_supevaluation", supevaluation, null);
		    	supevaluation.set("billno", CodeRuleServiceHelper.getNumber(codeRule, supevaluation));
		    	DynamicObjectCollection entryentity = supevaluation.getDynamicObjectCollection("jrx_entryentity");
			    // Each contract in the group becomes one row. The applicant is overwritten on each
			    // row, but all contracts in a group share the principal, so the result is that
			    // principal.
			    for (int i=0;i<list.size();i++) {
			    	DynamicObject addNew = entryentity.addNew();
			    	addNew.set("jrx_contract", list.get(i));
			    	DynamicObject contractinfo1 = list.get(i);
			    	DynamicObject principal = contractinfo1.getDynamicObject("jrx_principal");
			    	supevaluation.set("jrx_applicant", principal);
				}
			    DynamicObjectCollection entryentity1 = supevaluation.getDynamicObjectCollection("jrx_entryentity1");
			    
			    // One buffer is reused for every criterion text and cleared with setLength(0)
			    // before the next, so each row receives only its own lines.
			    StringBuffer sb = new StringBuffer();
			    // Seven scoring rows are added with maximum scores 10, 15, 15, 15, 10, 15 and 10,
			    // totalling 90; each score value is left null for the evaluator to fill in.
			    DynamicObject addNew1 = entryentity1.addNew();
			    sb.append("1.待人诚恳热情，售后服务及时（8-10分）"+"\r\n");
			    sb.append("2.服务态度一般，售后服务及时（5-7分）"+"\r\n");
			    sb.append("3.服务意识不强，售后响应（0-4分）"+"\r\n");
			    addNew1.set("jrx_esrocriteriacontent", "公司服务");
			    addNew1.set("jrx_esrocriterias", sb.toString());
			    addNew1.set("jrx_escore", 10);
			    addNew1.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.符合市场的产品价格，并比市场还有优惠（11-15分）"+"\r\n");
			    sb.append("2.符合市场价格（6-10分）"+"\r\n");
			    sb.append("3.比市场价格偏高（0-5分）"+"\r\n");
			    DynamicObject addNew2 = entryentity1.addNew();
			    addNew2.set("jrx_esrocriteriacontent", "产品价格");
			    addNew2.set("jrx_esrocriterias", sb.toString());
			    addNew2.set("jrx_escore", 15);
			    addNew2.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.很好，能提前交付（14-15分）"+"\r\n");
			    sb.append("2.很好，能按时交付（13分）"+"\r\n");
			    sb.append("3.延期交付在3天内（10-12分）"+"\r\n");
			    sb.append("4.延期交付4-7天（5-9分）"+"\r\n");
			    sb.append("5.延期交付超过7天（0-4分）"+"\r\n");
			    DynamicObject addNew3 = entryentity1.addNew();
			    addNew3.set("jrx_esrocriteriacontent", "交付能力");
			    addNew3.set("jrx_esrocriterias", sb.toString());
			    addNew3.set("jrx_escore", 15);
			    addNew3.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.产品或服务一次交付质量合格率100%（15分）"+"\r\n");
			    sb.append("2.产品或服务存在少量问题，经调整满足要求（10-14分）"+"\r\n");
			    sb.append("3.产品或服务存在一定问题，经调整仍不能满足要求（5-9分）"+"\r\n");
			    sb.append("4.产品或服务不满足要求（0-4分）"+"\r\n");
			    DynamicObject addNew4 = entryentity1.addNew();
			    addNew4.set("jrx_esrocriteriacontent", "产品质量");
			    addNew4.set("jrx_esrocriterias", sb.toString());
			    addNew4.set("jrx_escore", 15);
			    addNew4.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.很好，能及时解决产品的所有问题（10分）"+"\r\n");
			    sb.append("2.能解决所有的产品问题，及时性较差（8-9分）"+"\r\n");
			    sb.append("3.能解决部分产品问题（6-7分）"+"\r\n");
			    sb.append("4.不能解决产品问题（0-5分）"+"\r\n");
			    DynamicObject addNew5 = entryentity1.addNew();
			    addNew5.set("jrx_esrocriteriacontent", "解决问题能力");
			    addNew5.set("jrx_esrocriterias", sb.toString());
			    addNew5.set("jrx_escore", 10);
			    addNew5.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.很好，能够较好履行合同中各项约定。（11-15分）"+"\r\n");
			    sb.append("2.一般，基本履行合同中各项约定。（6-10分）"+"\r\n");
			    sb.append("3.较差，较难履行合同中的各项约定。(0-5分)"+"\r\n");
			    DynamicObject addNew6 = entryentity1.addNew();
			    addNew6.set("jrx_esrocriteriacontent", "合同履约能力");
			    addNew6.set("jrx_esrocriterias", sb.toString());
			    addNew6.set("jrx_escore", 15);
			    addNew6.set("jrx_escorevalue", null);
			    
			    sb.setLength(0);
			    sb.append("1.产品开发能力或服务较强，交付产品或服务满足使用需求。（8-10分）"+"\r\n");
			    sb.append("2.产品开发能力或服务一般，交付产品或服务基本满足使用需求。（5-7分）"+"\r\n");
			    sb.append("3.产品开发能力或服务较差，较难满足基本使用需求。（0-4分）"+"\r\n");
			    DynamicObject addNew7 = entryentity1.addNew();
			    addNew7.set("jrx_esrocriteriacontent", "产品开发能力");
			    addNew7.set("jrx_esrocriterias", sb.toString());
			    addNew7.set("jrx_escore", 10);
			    addNew7.set("jrx_escorevalue", null);
			    
			    // The single law-risk row adds 10 more points, so a bill's maximum is 90 + 10 =
			    // 100.
			    DynamicObjectCollection jrx_lawassessment = supevaluation.getDynamicObjectCollection("jrx_lawassessment");
			    DynamicObject lawassessmentaddNew = jrx_lawassessment.addNew();
			    sb.setLength(0);
			    sb.append("本项满分10分，出现以下情况扣分(以天眼查数据为准):"+"\r\n");
			    sb.append("1.失信被执行人(2分)"+"\r\n");
			    sb.append("2.股权冻结(2分)"+"\r\n");
			    sb.append("3.严重违法(2分)"+"\r\n");
			    sb.append("4.被执行人(1分) "+"\r\n");
			    sb.append("5.经营异常(2分)"+"\r\n");
			    sb.append("6.担保风险(1分)"+"\r\n");
			    lawassessmentaddNew.set("jrx_standard", "法律风险评估");
			    lawassessmentaddNew.set("jrx_checkandevaluate", sb.toString());
			    lawassessmentaddNew.set("jrx_score", 10);
			    lawassessmentaddNew.set("jrx_mark", null);
			    saveList.add(supevaluation);
			}
		    OperateOption operateOption = OperateOption.create();
		    // All evaluation bills are saved in one call through the "save" operation, so that
		    // operation's validations apply to them.
		    OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "jrx_supevaluation", saveList.toArray(new DynamicObject[0]), operateOption);
		    logger.error("生成年度评价单:"+executeOperate.getAllErrorOrValidateInfo().toString());
		    // A non-empty message means the save reported a problem. The error details are handed
		    // to the client through the interaction context, and the method returns before the
		    // contracts are saved.
		    if(StringUtils.isNotEmpty(executeOperate.getMessage())) {
		    	Map<String,String> params = new HashMap<String,String>();
		    	params.put("erreMessage", executeOperate.getAllErrorOrValidateInfo().toString());
				InteractionContext interactionContext = new InteractionContext();
				interactionContext.setCustShowParameter(params);
		    	this.getOperationResult().setInteractionContext(interactionContext);
		    	return;
		    }
		    // This is reached only when the evaluation save returned no message, and it writes the
		    // generated flag set above.
		    SaveServiceHelper.save(data);
		}
		else if ("upenterprise".equals(operationKey)) {
			for (DynamicObject row : data) {
				DynamicObjectCollection jrx_oppositentry = row.getDynamicObjectCollection("jrx_oppositentry");
				for (DynamicObject oppo : jrx_oppositentry) {
					// The name is copied only when both the supplier number and its enterprise
					// line are set; otherwise the row keeps its existing value.
					if(oppo.getDynamicObject("jrx_suppliernumber")!=null) {
						if(oppo.getDynamicObject("jrx_suppliernumber.jrx_enterpriseline")!=null) {
							oppo.set("jrx_qiyehauxin", oppo.get("jrx_suppliernumber.jrx_enterpriseline.name"));
						}
					}
				}
			}
			SaveServiceHelper.save(data);
		}
        else if ("taxrenewal".equals(operationKey)) {
        	for (DynamicObject row : data) {
        		String number = row.getString("number");
        		QFilter filter=new QFilter("jrx_cno","=",number);
        		// This finds approvals whose contract number equals this contract's number, newest
        		// audit date first, so row 0 is the most recently audited one.
        		DynamicObjectCollection jrx_capproval = QueryServiceHelper.query("jrx_capproval", "billno,jrx_taxsum",filter.toArray(), "auditdate desc");
        		// With no matching approval, the contract's tax sum is left unchanged.
        		if(jrx_capproval.size()>0) {
        			row.set("jrx_taxsum", jrx_capproval.get(0).get("jrx_taxsum"));
        		}
			}
			SaveServiceHelper.save(data);
		}
	}


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adding these keys makes the framework load these fields into the data entities,
		// including the supplier and opposite-party sub-fields, so the branches above can read
		// them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("jrx_sno");
		fieldKeys.add("jrx_taxsum");
		fieldKeys.add("jrx_principal");
		fieldKeys.add("jrx_sno.jrx_supcategory");
    	fieldKeys.add("jrx_sno.name");
    	fieldKeys.add("jrx_sno.jrx_supclassification");
    	fieldKeys.add("jrx_sno.jrx_iscooperation");
    	fieldKeys.add("jrx_sno.jrx_supplyofscopes");
		fieldKeys.add("jrx_isgenevaluation");
		fieldKeys.add("jrx_oppositentry");
		fieldKeys.add("jrx_oppositentry.jrx_jczltype");
		fieldKeys.add("jrx_oppositentry.jrx_itemclassfield");
		fieldKeys.add("jrx_oppositentry.jrx_qiyehauxin");
		fieldKeys.add("jrx_oppositentry.jrx_suppliernumber");
		super.onPreparePropertys(e);
	}
}
