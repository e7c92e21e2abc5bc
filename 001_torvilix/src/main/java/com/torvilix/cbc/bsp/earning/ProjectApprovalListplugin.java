/*
 * Checks project approval bills on save or submit and keeps track of which version is newest. It
 * rejects duplicate budget subjects or stage definitions and derives the outsourcing flag from the
 * selling-cost budget row. It then clears the newest flag on the earlier version and advances the
 * version letter. On delete it gives the newest flag back to the earlier version, which is found
 * because its billno equals this bill's jrx_numberno.
 */
package com.torvilix.cbc.bsp.earning;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *项目立项列表插件，主要防呆：（1）版本变更时，之前唯一数据去除唯一标识；（2）删除版本时，上一版本赋予唯一标识
 *
 */
public class ProjectApprovalListplugin extends AbstractOperationServicePlugIn{


	/**
	 * Adds the fields read below so that they are loaded into the entities this operation
	 * receives.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_subject");
		fieldKeys.add("jrx_stagedefinition");
		fieldKeys.add("jrx_projectbudget");
		fieldKeys.add("jrx_taskplan");
		fieldKeys.add("jrx_outsourcing");
		fieldKeys.add("jrx_subject");
		fieldKeys.add("jrx_total");
		fieldKeys.add("jrx_projectbudget");
		fieldKeys.add("jrx_numberno");
		fieldKeys.add("jrx_versions");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		//保存和提交事务前验证
		String key = e.getOperationKey();
		
		if("save".equals(key) || "submit".equals(key)){
			for(DynamicObject data:e.getDataEntities()) {
				Object billno = data.get("billno");
				// The duplicate-subject check runs only when the bill type defines the budget
				// entry.
				if(data.getDynamicObjectType().getProperties().containsKey("jrx_projectbudget")) {
				DynamicObjectCollection probud = data.getDynamicObjectCollection("jrx_projectbudget");
				// Pairwise scan: each row matches itself once, so a count of 2 means another row
				// shares the subject's primary key. Rows without a subject are skipped.
				for(DynamicObject oldbud:probud) {
					int budLength = 0;
					for(DynamicObject newbud:probud) {
						if(oldbud.getDynamicObject("jrx_subject")!=null && newbud.getDynamicObject("jrx_subject")!=null
								&& oldbud.getDynamicObject("jrx_subject").getPkValue().equals(newbud.getDynamicObject("jrx_subject").getPkValue())) {
							budLength++;
							if(budLength<=1) {
								continue;
							}
							operationResult.setSuccess(false);
							operationResult.setMessage(billno+":预算科目存在重复值！");
							e.setCancel(true);
							// The return leaves the whole method, so later bills, the selling-cost
							// check and the version step are all skipped.
							return;//后续操作停止
						}
					}
				}
				}
				//判断任务阶段定义是否重复
				DynamicObjectCollection protas = data.getDynamicObjectCollection("jrx_taskplan");
				// This uses the same pairwise count on stage definitions, compared with equals.
				// For stages X, Y, X, the first X reaches a count of 2 at the third row, and the
				// operation is cancelled.
				for(DynamicObject oldtas:protas) {
					int tasLength = 0;
					for(DynamicObject newtas:protas) {
						if(oldtas.get("jrx_stagedefinition").equals(newtas.get("jrx_stagedefinition"))) {
							tasLength++;
							if(tasLength<=1) {
								continue;
							}
							operationResult.setSuccess(false);
							operationResult.setMessage(billno+":阶段定义存在重复值！");
							e.setCancel(true);
							return;//后续操作停止
						}
					}
				}
				// Looks for budget rows whose subject number is 06; if several match, the last one
				// decides the outsourcing value.
				DynamicObjectCollection projectbudget = data.getDynamicObjectCollection("jrx_projectbudget");
				boolean ifsellingcost = false;
				for(DynamicObject budget:projectbudget) {
					DynamicObject subject = budget.getDynamicObject("jrx_subject");
					if(subject!=null) {
						if("06".equals(subject.get("number"))) {
							ifsellingcost = true;
							// A total above zero gives A, and zero or below gives B: 500 yields A,
							// 0 yields B.
							if(budget.getBigDecimal("jrx_total").compareTo(new BigDecimal(BigInteger.ZERO))==1) {
								data.set("jrx_outsourcing", "A");
							}else {
								data.set("jrx_outsourcing", "B");
							}
						}
					}
				}
				// Without a 06 subject the outsourcing value is cleared. Save only marks the
				// result unsuccessful, while submit cancels the operation.
				if(!ifsellingcost) {
					data.set("jrx_outsourcing", null);
					if("save".equals(key)) {
						operationResult.setSuccess(false);
						operationResult.setMessage("预算科目不存在销售支出科目！");
					}else if("submit".equals(key)){
						e.setCancel(true);
						e.setCancelMessage("预算科目不存在销售支出科目！");
					}
				}
				
			}
			//防呆判断是否满足 同一前置版本判断有且仅有一个最新为true
			DynamicObject[] datas = e.getDataEntities();
			// Only the first bill's numberno is used, so the version step applies to that bill
			// alone.
			String prjno = datas[0].getString("jrx_numberno");//获取原单据的项目编号
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("projectapproval");
			
			
			QFilter filter = new QFilter("billno","=",prjno);
			DynamicObject prj = BusinessDataServiceHelper.loadSingle("jrx_projectapproval","jrx_newest,jrx_versions",filter.toArray());			
			if(prj!=null && !e.isCancel()) {
				// Unless the operation was cancelled above, the earlier version loses its newest
				// flag and is written at once, before this operation saves its own bill.
				prj.set("jrx_newest",false);
				SaveServiceHelper.update(prj);
				
				DynamicObject data = datas[0];
				//获得新的版本号
				String versions = prj.get("jrx_versions").toString();
	        	// Because index is incremented before the comparison, a match on A at position 0
	        	// reads ALPHABET[1] and gives B. A value not in the alphabet keeps the earlier
	        	// bill's version.
	        	String[] ALPHABET = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q",
	        	    "R","S","T","U","V","W","X","Y","Z"};
	        	int index = 0;
	        	for (String s : ALPHABET) {
					index++;
					if(s.equals(versions)) {
						versions = ALPHABET[index];
						break;
					}
				}
				datas[0].set("jrx_versions", versions);
				
				// Removes the entry stored under the literal key billno from the shared
				// projectapproval cache.
				cache.remove("billno");
				
			}
		}
		
		
		//删除事务前验证
		 if("delete".equals(key)) {
			 // Only the first selected row is handled: its bill is loaded by primary key to read
			 // the earlier version's billno.
			 List<ExtendedDataEntity> deData = e.getSelectedRows();
			 Object dePk = deData.get(0).getBillPkId();
			 DynamicObject oldPr = BusinessDataServiceHelper.loadSingle(dePk,"jrx_projectapproval");
			 Object newPref = oldPr.get("jrx_numberno");

			 // With no earlier version reference nothing is restored; otherwise that version gets
			 // its newest flag back.
			 if(newPref==null||"".equals(newPref)) {
				 
			 }else {
				 	QFilter filter2 = new QFilter("billno","=",newPref);
					DynamicObject prj2 = BusinessDataServiceHelper.loadSingle("jrx_projectapproval","jrx_newest",filter2.toArray());	
					if(prj2!=null) {
						prj2.set("jrx_newest",true);
						SaveServiceHelper.update(prj2);
					}
			 }
		 }
	}
}
