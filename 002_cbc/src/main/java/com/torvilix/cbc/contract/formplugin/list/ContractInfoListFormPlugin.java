/*
 * Adapts the contract information list to custom parameters passed in by whoever opens it, and
 * runs batch maintenance on contracts and related records, keyed by operate key. The "htfl"
 * parameter chooses which project columns are dropped, whether toolbar item jrx_baritemap7 shows,
 * and which contract category the list is limited to. beforeDoOperation rewrites contract numbers,
 * counterpart links and project entries before the platform operation runs. afterDoOperation opens
 * related lists and forms, changes contract status, copies attachments, recomputes derived fields
 * and builds a zip of scanned contracts. No fields are kept, so all state lives in the view and in
 * saved records.
 */
package com.torvilix.cbc.contract.formplugin.list;

import com.torvilix.att.AttachmentUntil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ContractInfoListFormPlugin  extends AbstractListPlugin{
	
	
	
	
	
	/**
	 * Drops one pair of project columns by "htfl": "02" removes the jrx_projectno number and name
	 * columns, any other non-empty value removes the jrx_projectnumber pair, and an empty value
	 * keeps both. Matching columns are first gathered into a separate list and removed afterwards,
	 * because removing from listColumns inside the for-each loop would make the iterator fail. The
	 * removal is done before super is called.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		List<IListColumn> listColumns = e.getListColumns();
		
		Object htfl = this.getView().getFormShowParameter().getCustomParam("htfl");
		List<  IListColumn>  list = new ArrayList<>();
		
		if(!ObjectUtils.isEmpty(htfl) && "02".equals(htfl)) {
			for(IListColumn  iListColumn : listColumns) {
				if("jrx_projectno.number".equals(iListColumn.getListFieldKey())|| "jrx_projectno.name".equals(iListColumn.getListFieldKey())){
					list.add(iListColumn);
				   }	
				}
		}else if(!ObjectUtils.isEmpty(htfl)) {
			for(IListColumn  iListColumn : listColumns) {
				if("jrx_projectnumber.number".equals(iListColumn.getListFieldKey())|| "jrx_projectnumber.name".equals(iListColumn.getListFieldKey())){
					list.add(iListColumn);
				   }
			  }
		}
 		if(list.size()>0) {
			listColumns.removeAll(list);
		  }
		super.beforeCreateListColumns(e);
		}	
		
		@Override	public void afterBindData(EventObject e) {
			super.afterBindData(e);
			
			// The parameter is cast to String here, so openers must pass "htfl" as a string.
			String htfl = (String)this.getView().getFormShowParameter().getCustomParam("htfl");
			if(!StringUtils.isEmpty(htfl)&&"01".equals(htfl)) {
				this.getView().setVisible(true, "jrx_baritemap7");
				
			}else {
				this.getView().setVisible(false, "jrx_baritemap7");
			}
		}	
	/**
	 * Each operate key is tested in its own if block rather than an else-if chain. The key strings
	 * differ, so one call runs at most one branch. All of this work happens before the platform's
	 * own operation for that key.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey(); 
		
		
		if("upnumber".equals(operateKey)) {
			BillList control = (BillList) getControl("billlistap");
			Object[] pkValues = control.getSelectedRows().getPrimaryKeyValues();
			// Refresh is invoked even when nothing was selected, after upnumber has already shown
			// its tip and returned.
			upnumber(pkValues);
			this.getView().invokeOperation("refresh");
		}
		if(operateKey.equals("refreshdata")){//刷新合同公示体
			// Only the first selected row is used, even when several are selected.
			BillList	control = (BillList) getControl("billlistap");
			Object[] primaryKeyValues = control.getSelectedRows().getPrimaryKeyValues();
			if(primaryKeyValues.length<1){
				this.getView().showTipNotification("请选择数据");return;}
			DynamicObject capprovalDAta = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0],"jrx_contractinfo");
			if(capprovalDAta!=null){
				DynamicObjectCollection dynamicObjectCollection = capprovalDAta.getDynamicObjectCollection("jrx_oppositentry");
				// For each counterpart entry, type "A" is matched to a customer and types "B" and
				// "C" to a supplier, by the name in jrx_dfnewname. The entry type in jrx_jczltype
				// is set before the lookup. When the name finds no record, the entry therefore
				// gets the new type but keeps its previous jrx_itemclassfield value.
				for (DynamicObject	eachEntry : dynamicObjectCollection) {
					Object dftype = eachEntry.get("jrx_dftype");
					if(dftype!=null){
						if (dftype.equals("A")){
							eachEntry.set("jrx_jczltype","bd_customer");//重新赋值
							Object	dfnewname = eachEntry.get("jrx_dfnewname");
							QFilter qFilter=new QFilter("name","=",dfnewname);
							DynamicObject	customer = BusinessDataServiceHelper.loadSingle("bd_customer","id",qFilter.toArray());//按名称查客户
							if(customer!=null)
							{
								eachEntry.set("jrx_itemclassfield", customer);//重新赋值
							}
						}
						if (dftype.equals("B")){
							eachEntry.set("jrx_jczltype","bd_supplier");//重新赋值
							Object	dfnewname = eachEntry.get("jrx_dfnewname");
							QFilter qFilter2=new QFilter("name","=",dfnewname);
							DynamicObject	customer = BusinessDataServiceHelper.loadSingle("bd_supplier","id",qFilter2.toArray());//按名称查供应商
							if(customer!=null)
							{
								eachEntry.set("jrx_itemclassfield", customer);//重新赋值
							}
							}
						if (dftype.equals("C")){
							eachEntry.set("jrx_jczltype","bd_supplier");//重新赋值
							Object	dfnewname = eachEntry.get("jrx_dfnewname");
							QFilter qFilter2=new QFilter("name","=",dfnewname);
							DynamicObject	customer = BusinessDataServiceHelper.loadSingle("bd_supplier","id", qFilter2.toArray());//按名称查供应商
							if(customer!=null)
							{	
								eachEntry.set("jrx_itemclassfield", customer);
							 }
						}}
		
				}
			}
			// The contract is saved once, after all its entries have been updated.
			SaveServiceHelper.save(new DynamicObject[] {capprovalDAta});
		}
		if(operateKey.equals("lookhtsp")){
			BillList	billList = (BillList) getControl("billlistap");
			Object[] billListPK = billList.getSelectedRows().getPrimaryKeyValues();
			// With more than one row selected, only the tip is shown: the length check below then
			// blocks the form. With no row selected, nothing happens at all.
			if(billListPK.length >1){
				this.getView().showTipNotification("查看合同审批只能选择一条数据！"); }
			if(billListPK.length==1) {
				DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(billListPK[0],"jrx_contractinfo");
				if(contractinfo !=null){
					Object cano = contractinfo.get("jrx_cano");
					// The approval is found by matching its billno to the contract's jrx_cano. It
					// opens modally in view status.
					QFilter qFilter = new QFilter("billno","=",cano);
					DynamicObject capproval = BusinessDataServiceHelper.loadSingle("jrx_capproval","id",qFilter.toArray());
					if(capproval!=null){
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setPkId(capproval.getPkValue());
						billShowParameter.setFormId("jrx_capproval");
						billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
						billShowParameter.setStatus(OperationStatus.VIEW);
						this.getView().showForm(billShowParameter);
					}else{
						this.getView().showTipNotification("没有合同审批信息！");
					}
				}
			}
		}
		if("sidenameup".equals(operateKey)) {
			// This runs over every contract of category 01 or 02, not over the selected rows.
			// sidenameup reloads and saves each contract separately, so one save is made per
			// contract.
			QFilter filters=new QFilter("jrx_csort.number","in",new String[] {"01","02"});
			DynamicObjectCollection contractinfo = QueryServiceHelper.query("jrx_contractinfo", "id,number",filters.toArray());
			for(DynamicObject con:contractinfo) {
				sidenameup(con.get("id"));
			}
				
		}	
	
		if("projectent".equals(operateKey)) {
			
			projectent();
		}
		
	//结束操作	
	}
	/**
	 * Copies the single project field into a new row of the project entry. For category 02
	 * approvals, jrx_pnum is copied into jrx_conentproject. For category 02 contracts,
	 * jrx_projectno is copied into jrx_coninfoproject. No check is made for a row already holding
	 * that project, so each run adds another row. Records whose source field is empty are loaded
	 * and saved unchanged.
	 */
	private  void projectent() {
		QFilter	filter  =new QFilter("jrx_csno.number","=","02");
		// Only the listed fields are loaded, and these are the fields the later save writes back.
		DynamicObject[] capproval = BusinessDataServiceHelper.load("jrx_capproval", "jrx_pnum,jrx_conentproject,jrx_projectnumber", filter.toArray());
		 for(DynamicObject cap:capproval) {
			 if(cap.getDynamicObject("jrx_pnum")!=null) {
				   DynamicObjectCollection conentproject = cap.getDynamicObjectCollection("jrx_conentproject");
				     DynamicObject addNew = conentproject.addNew();
				     addNew.set("jrx_projectnumber", cap.getDynamicObject("jrx_pnum"));
				 
			 }
		 }
		 if(capproval.length>0) {
			 SaveServiceHelper.save(capproval);
		 }
		 QFilter	filter2  =new QFilter("jrx_csort.number","=","02");
			DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo", "jrx_projectno,jrx_coninfoproject,jrx_projectnumber", filter2.toArray());
			 for(DynamicObject con:contractinfo) {
				 if(con.getDynamicObject("jrx_projectno")!=null) {
					 DynamicObjectCollection conentproject = con.getDynamicObjectCollection("jrx_coninfoproject");
				     DynamicObject addNew = conentproject.addNew();
				     addNew.set("jrx_projectnumber", con.getDynamicObject("jrx_projectno"));
				 }
			 }
			 if(contractinfo.length>0) {
				 SaveServiceHelper.save(contractinfo);
			 }
	}
	/**
	 * Recomputes jrx_purchaseamount for every category 02 contract; it is reached from the
	 * "uppurchase" key in afterDoOperation. When jrx_basort is anything but "E", jrx_purchasenum
	 * holds comma-separated purchase requisition bill numbers, and their jrx_thistotaltaxsum
	 * values are added up. For example, "P1,P2" with sums 100 and 50 gives 150, and a number with
	 * no bill adds nothing. For "E", the jrx_amount of every jrx_assetentry row in the sourcing
	 * bill named by jrx_selectway is summed.
	 */
	private void uppurchase() {
		QFilter	filter  =new QFilter("jrx_csort.number","=","02");
		String field="jrx_selectway,jrx_basort,jrx_purchasenum,jrx_purchaseamount";
		DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo",field, filter.toArray());
		 for(DynamicObject cont:contractinfo) {
			 	if(!"E".equals(cont.get("jrx_basort"))) {
			 		String	purchaseNum = cont.getString("jrx_purchasenum");
			 		String[] split = purchaseNum.split(",");
			 		// A zero with scale 0, so the total's scale comes from the amounts that are
			 		// added.
			 		BigDecimal bigDecimal=new BigDecimal(BigInteger.ZERO);
			 		for(String sp:split) {
			 			QFilter	filter2= new QFilter("billno","=",sp);
			 			//查询采购申请单
			 			DynamicObject	purreqbill	 = BusinessDataServiceHelper.loadSingle("jrx_purreqbill","id,jrx_thistotaltaxsum", filter2.toArray());
			 			if(purreqbill!=null) {
			 				bigDecimal=bigDecimal.add(purreqbill.getBigDecimal("jrx_thistotaltaxsum"));
			 			}
			 			// This is set on every pass through the loop, so after the last number it
			 			// holds the full total.
			 			cont.set("jrx_purchaseamount", bigDecimal);
			 		}
		 		}else {//寻源
		 			QFilter	filter2= new QFilter("billno","=",cont.get("jrx_selectway"));
		 			DynamicObject	purfindsourcebill	 = BusinessDataServiceHelper.loadSingle("jrx_purfindsourcebill","id,jrx_assetentry,jrx_assetentry.jrx_amount", filter2.toArray());
		 			// If no sourcing bill matches, jrx_purchaseamount keeps its stored value.
		 			if(purfindsourcebill!=null) {
		 				DynamicObjectCollection assetentry = purfindsourcebill.getDynamicObjectCollection("jrx_assetentry");
		 				BigDecimal bigDecimal=new BigDecimal(BigInteger.ZERO);
		 				for(DynamicObject ass:assetentry) {
		 					bigDecimal=bigDecimal.add(ass.getBigDecimal("jrx_amount"));
		 				}
		 				cont.set("jrx_purchaseamount", bigDecimal);
		 				
		 			}
		 		}
		 } 
		 if(contractinfo.length>0) {
		 SaveServiceHelper.save(contractinfo);}
	}
	/**
	 * For each selected contract, replaces jrx_cano with the jrx_cno of the approval whose billno
	 * equals the current jrx_cano. For example, a jrx_cano of X with an approval billed X whose
	 * jrx_cno is Y becomes Y. A later run then searches for billno Y. Each contract is saved on
	 * its own, so earlier rows stay updated when a later one has no approval.
	 */
	private void upnumber(	Object[] pkValues) {
		if(pkValues.length<1){
				this.getView().showTipNotification("请选择数据");return;}
		// Cleared by any contract without a matching approval, so the success note appears only
		// when every row was updated.
		boolean is=true;
			for (Object pk : pkValues) {
				DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(pk,"jrx_contractinfo");
				QFilter	filter = new QFilter("billno","=" ,contractinfo.get("jrx_cano"));
				DynamicObject	capproval = QueryServiceHelper.queryOne("jrx_capproval","jrx_cno",filter.toArray());
				if(capproval!=null) {
					contractinfo.set("jrx_cano", capproval.get("jrx_cno"));
					SaveServiceHelper.save(new DynamicObject[] {contractinfo});
				}else {
					is=false;
					  this.getView().showTipNotification(contractinfo.get("jrx_cano")+"合同审批单号不存在！");
				}
				
			}
			if(is) {
				  this.getView().showSuccessNotification("更新完成！");
			}
	}
	/**
	 * Category 01 contracts are matched to customers and category 02 contracts to suppliers. Only
	 * entries with an empty jrx_itemclassfield are filled by name lookup, together with the credit
	 * code from jrx_tongcode's source; entries already linked get the credit code of the linked
	 * record. The contract is saved even when nothing changed.
	 */
	private void sidenameup(Object id) {
		DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(id,"jrx_contractinfo");
		DynamicObject csort = contractinfo.getDynamicObject("jrx_csort");
		DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
		if(csort!=null&& "01".equals(csort.get("number"))) {
			for(DynamicObject opp:oppositentry) {
				if(StringUtils.isEmpty(opp.getString("jrx_itemclassfield") )){
					opp.set("jrx_jczltype","bd_customer");
					QFilter	filter = new QFilter("name","=",opp.get("jrx_dfnewname"));
					DynamicObject customer = QueryServiceHelper.queryOne("bd_customer", "id,societycreditcode", filter.toArray());
					if(customer!=null) {
						opp.set("jrx_itemclassfield", customer.get("id"));
						opp.set("jrx_tongcode", customer.get("societycreditcode"));
					}
				}else {
					
					if(!StringUtils.isEmpty(opp.getString("jrx_itemclassfield"))){
						DynamicObject itemclassfield = opp.getDynamicObject("jrx_itemclassfield");
						if(itemclassfield!=null) {
							QFilter	filter = new QFilter("id","=",itemclassfield.get("id"));
							DynamicObject customer = QueryServiceHelper.queryOne("bd_customer", "id,societycreditcode", filter.toArray());
							if(customer!=null) {
								opp.set("jrx_tongcode", customer.get("societycreditcode"));
							}
						}
						
					}
				}
			}
		}else if(csort!=null&&"02".equals(csort.get("number"))){
			for(DynamicObject opp:oppositentry) {
				if(StringUtils.isEmpty(opp.getString("jrx_itemclassfield") )){
					opp.set("jrx_jczltype","bd_supplier");
					QFilter	filter = new QFilter("name","=",opp.get("jrx_dfnewname"));
					DynamicObject customer = QueryServiceHelper.queryOne("bd_supplier", "id,societycreditcode", filter.toArray());
					if(customer!=null) {
						opp.set("jrx_itemclassfield", customer.get("id"));
						opp.set("jrx_tongcode", customer.get("societycreditcode"));
					}
				}else {
					
					if(!StringUtils.isEmpty(opp.getString("jrx_itemclassfield"))){
						DynamicObject itemclassfield = opp.getDynamicObject("jrx_itemclassfield");
						if(itemclassfield!=null) {
							QFilter	filter = new QFilter("id","=",itemclassfield.get("id"));
							DynamicObject customer = QueryServiceHelper.queryOne("bd_supplier","id,societycreditcode", filter.toArray());
							if(customer!=null) {
								opp.set("jrx_tongcode", customer.get("societycreditcode"));
							}
						}
					}
					};
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {contractinfo});
	};
	
	/**
	 * Runs after the platform has run the operation. One modal "bos_list" parameter is built up
	 * front and shared by the list-opening branches, and each branch sets its own bill form and
	 * filter. The selected primary keys are also read once here.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		
		BillList li = (BillList) getControl("billlistap");
		
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_list");
		
		list.getOpenStyle().setShowType(ShowType.Modal);
		
		
		Object[] primar = li.getSelectedRows().getPrimaryKeyValues();
		
		if("uppurchase".equals(key)) {
			// Ignores the selection and processes every category 02 contract.
			uppurchase();
		}
		
		if(key.equals("openbill")) {
			
			list.setBillFormId("jrx_billinfo");
			//开票登记
			list.getListFilterParameter().setFilter(new QFilter("jrx_cno","in",primar));
			getView().showForm(list);
		}
		if(key.equals("openaudit")) {
			// 合同审批
			DynamicObject[] load = BusinessDataServiceHelper.load(primar,li.getEntityType());
			List<DynamicObject> asList = Arrays.asList(load);
			
			// Collects the jrx_cano of each selected contract, so the approval list shows the
			// approvals with those bill numbers.
			List<String> collect = asList.stream().map(dynamicObject ->{ 
				return dynamicObject.getString("jrx_cano");
			} ).collect(Collectors.toList());
			
			//合同审批单号
			list.getListFilterParameter().setFilter(new QFilter("billno","in",collect));
			list.setBillFormId("jrx_capproval");
			getView().showForm(list);
		}
		
		if("contractchange".equals(key)) {
			
			// 合同变更
			if(primar.length<1){
				this.getView().showTipNotification("请选择数据");return;}
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// Only the first selected contract is handed to the change-list form, under the custom
			// parameter "pk".
			parameter.setCustomParam("pk", primar[0]);
			parameter.setFormId("jrx_contractchangelist");
			
			getView().showForm(parameter);
		}
		
		if("invoicerecord".equals(key)) {
			// 开票申请
			list.setBillFormId("jrx_invoiceapply");
			DynamicObject[] load = BusinessDataServiceHelper.load(primar,li.getEntityType());
			List<DynamicObject> asList = Arrays.asList(load);
			// Matches invoice applications by contract number, not by id, through
			// jrx_contractnubers.
			List<String> collect = asList.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
			list.getListFilterParameter().setFilter(new QFilter("jrx_contractnubers","in",collect));
			getView().showForm(list);
		}
		
		if("contractacceptance".equals(key)) {
			list.setBillFormId("jrx_incomeitem");
			// Opens income items whose jrx_contractno is one of the selected ids.
			list.getListFilterParameter().setFilter(new QFilter("jrx_contractno","in",primar));
			getView().showForm(list);
		}
		
		// Moves each selected contract from status "A" to "D". Any other status leaves that row as
		// it is and shows a tip. Rows are saved one at a time, so an exception ends the loop but
		// keeps the rows already saved. Each key is parsed from its string form into a long.
		if(key.equals("contractstop")) {//合同停用
			BillList billList = (BillList) getControl("billlistap");
			Object[] billListPK = li.getSelectedRows().getPrimaryKeyValues();
			if (billListPK.length > 0) {
				try {
					for(Object Pk : billListPK) {
					DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(Pk.toString())), "jrx_contractinfo");
					String status =(String)contractinfo.get("status");
					if(status !=null && status.equals("A")) {
						contractinfo.set("status","D");
						SaveServiceHelper.save(new DynamicObject[] {contractinfo});
						this.getView().updateView();
					}else {
						getView().showTipNotification("只有履行中状态才能终止合同");
					}
					}
				}catch(Exception e2) {
					getView().showErrorNotification(e2.getMessage().toString());
				}
			}
		}
		
		
		 // Same flow as contract stop, but the target status is "C". setFilter hides "C" contracts
		 // from the list by default.
		 if(key.equals("contractzf")) {//合同作废
				BillList billList = (BillList) getControl("billlistap");
				Object[] billListPK = li.getSelectedRows().getPrimaryKeyValues();
				if (billListPK.length > 0) {
					try {
						for(Object Pk : billListPK) {
						DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(Pk.toString())), "jrx_contractinfo");
						String status =(String)contractinfo.get("status");
						if(status !=null && status.equals("A")) {
							contractinfo.set("status","C");
							SaveServiceHelper.save(new DynamicObject[] {contractinfo});
							this.getView().updateView();
						}else {
							getView().showTipNotification("只有履行中状态才能终止合同");
						}
						}
					}catch(Exception e2) {
						getView().showErrorNotification(e2.getMessage().toString());
					}
				}
			}
		 if(key.equals("diaodu")) {
	
			 // A null filter array queries every contract, whatever the selection.
			 DynamicObjectCollection idPk = QueryServiceHelper.query("jrx_contractinfo", "id",null);//获取合同信息PK的ID
			 
				for(DynamicObject infoPk:idPk ) {
					Long pkValue =(Long)infoPk.get("id");
					DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(pkValue,"jrx_contractinfo");//校验是否到期
					Date edate=(Date)contractinfo.get("jrx_edate");
					if(edate!=null) {
						Date date = new Date();
						long edtime = edate.getTime();//合同到期时间
						Object status=contractinfo.get("status");//状态
						// A contract whose status is "A" and whose end date is at or before the
						// current time moves to "B". Date.compareTo returns -1, 0 or 1 here, so
						// "!= 1" means the end date is not after now. For example, an end date one
						// day back compares as -1 and the contract is switched.
						if(edate!=null&&edate.compareTo(date)!=1&&status.equals("A")) {
							contractinfo.set("status","B");
							SaveServiceHelper.save(new DynamicObject[] {contractinfo});
						}
					}
				}
		 }
			 if("upatt".equals(key)) {
					// Each selected row's bill number is matched to an approval's jrx_cno, and
					// rows with no number are skipped. Attachments from the approval's
					// "attachmentpanel" go to the contract's jrx_attachmentpanelap, and those from
					// jrx_tosigna go to jrx_contractqdj, through
					// AttachmentUntil.uploadTargetAttachments. Each panel is copied only when it
					// holds at least one attachment.
					ListSelectedRowCollection	billListSelectedRowCollection = li.getSelectedRows().getBillListSelectedRowCollection();
					for (ListSelectedRow listSelectedRow : billListSelectedRowCollection) {
						String string = listSelectedRow.getNumber();
						if(!StringUtils.isEmpty(string)) {
							  QFilter qFilter = new QFilter("jrx_cno","=",string);
							  DynamicObject	capproval = QueryServiceHelper.queryOne("jrx_capproval","id",qFilter.toArray());
							  if(capproval!=null){
								  List<Map<String,Object>> newatt = AttachmentServiceHelper.getAttachments("jrx_capproval", capproval.get("id"), "attachmentpanel");
								  if(newatt.size()>0){
									  AttachmentUntil.uploadTargetAttachments("jrx_contractinfo",	listSelectedRow.getPrimaryKeyValue(),  "jrx_attachmentpanelap", newatt);//复制合同审批附件
								  }
								  List<Map<String,Object>> tosigna = AttachmentServiceHelper.getAttachments("jrx_capproval", 	capproval.get("id"), "jrx_tosigna");
								    if(tosigna.size()>0){
								  AttachmentUntil.uploadTargetAttachments("jrx_contractinfo",	listSelectedRow.getPrimaryKeyValue(), "jrx_contractqdj", tosigna); 
								 
								  }
								  
							  }
							  
						}
					}
				}
			 if("accounting".equals(key)) {
				  // Each category 01 contract with a number gets the jrx_srqrhssf value of its
				  // approval with the earliest audit date, matched through jrx_cno.
				  QFilter	infoqf = new QFilter("jrx_csort.number","=","01");
				  DynamicObject[] allinfo = BusinessDataServiceHelper.load("jrx_contractinfo", "number,jrx_srqrhssf", infoqf.toArray());
				  for(DynamicObject contractinfo:allinfo) {
						if(StringUtils.isNotEmpty(contractinfo.getString("number"))) {
							QFilter	filter= new QFilter("jrx_cno","=",contractinfo.get("number"));
							DynamicObjectCollection capproval = QueryServiceHelper.query("jrx_capproval", "jrx_srqrhssf,auditdate", filter.toArray());
							Date auditdate=null;
							String	 jrx_srqrhssf="";
							for(DynamicObject cap:capproval) {
								// The first approval is always taken. After that, a candidate
								// replaces the held one only when the held date is later, so the
								// earliest wins: dates d3, d1, d2 with d1 earliest end on d1.
								// While the held date is null, the else branch takes each next
								// approval as well. A contract with no approvals is saved with an
								// empty string.
								if(auditdate!=null) {
									if(cap.getDate("auditdate")!=null&&auditdate.compareTo(cap.getDate("auditdate")) ==1 ) {
										auditdate=cap.getDate("auditdate");
										jrx_srqrhssf=cap.getString("jrx_srqrhssf");
									}}else {
										auditdate=cap.getDate("auditdate");
										jrx_srqrhssf=cap.getString("jrx_srqrhssf");
									}}
							contractinfo.set("jrx_srqrhssf", jrx_srqrhssf);
							SaveServiceHelper.save(new DynamicObject[] {contractinfo});}
						}
			 }
					if("cooperation".equals(key)) {
						upcooperation();
					}
					if("downscanning".equals(key)) {
						ListSelectedRowCollection selectedRows = li.getSelectedRows();
						// Downloads the panel that upatt fills from the approval's jrx_tosigna
						// attachments.
						downloadscanning(selectedRows,"jrx_contractqdj");
					}
		}
	
	/**
	 * Packs the selected contracts' attachments from one panel into a single zip and sends it to
	 * the browser. Rows are read from the bos_attachment table by the owning record's id and the
	 * panel key. The archive is written to a temp file and stored in the temp-file cache with a
	 * timeout argument of 120, and the URL the cache returns is handed to the view for download.
	 */
	private  void downloadscanning(ListSelectedRowCollection selectedRows,String atttype) {
		   FileService fs = FileServiceFactory.getAttachmentFileService();
		   String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
		   List<BatchDownloadRequest.File> attachments = new ArrayList<BatchDownloadRequest.File>();
		   BatchDownloadRequest.Dir dirs = new BatchDownloadRequest.Dir("scanning ");
		   for (ListSelectedRow coll : selectedRows) {
			      // The primary key is passed as a single string to "in", so each query covers one
			      // contract.
			      QFilter filter = new QFilter("finterid","in" ,coll.getPrimaryKeyValue().toString());
			      filter.and("fattachmentpanel","=" ,atttype);
			      DynamicObjectCollection queryOne = QueryServiceHelper.query("bos_attachment", "fattachmentname,ffileid,fextname", filter.toArray());
			      BatchDownloadRequest.File	 filess=null;
			      int i=1;
			      for(DynamicObject dynamicObject :queryOne) {
				      // Column 0 is fattachmentname. The regex strips each dot followed by word
				      // characters, so "report.v2.pdf" becomes "report", and the stored fextname
				      // is added back.
				      String string = dynamicObject.get(0).toString();
				      String name =string.replaceAll("\\.\\w*", "");
				      // A running index is added only when a contract has more than one
				      // attachment, and i restarts for each contract. Row CT01 with "a.pdf" and
				      // "b.pdf" gives CT01-a-1.pdf and CT01-b-2.pdf; a single "a.pdf" gives
				      // CT01-a.pdf.
				      if(queryOne.size()>1) {
				    	  filess =new BatchDownloadRequest.File(coll.getNumber()+"-"+name+"-"+i+"."+dynamicObject.getString("fextname") ,dynamicObject.getString("ffileid"));
				      }else {
				    	  filess =new BatchDownloadRequest.File(coll.getNumber()+"-"+name+"."+dynamicObject.getString("fextname") ,dynamicObject.getString("ffileid"));
				    	  
				      }    attachments.add(filess);
				    	   i++;}
			      }
		   dirs.setFiles(attachments.toArray(new BatchDownloadRequest.File[attachments.size()]));       
		   BatchDownloadRequest bdr = new BatchDownloadRequest("alldownload");
		   bdr.setDirs(new BatchDownloadRequest.Dir[]{dirs}); 
		   OutputStream out = null;
		   String	 url	="";
		   File file = null;
		   try { file = File.createTempFile("合同扫描件",".zip");
		         out = new FileOutputStream(file);
		          fs.batchDownload(bdr,out,userAgent);
		          // The stream is closed before the file is read back, so every zipped byte has
		          // been written to disk. Closing it again in finally does nothing further for a
		          // FileOutputStream.
		          out.close();
		          TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		          try (FileInputStream in = new FileInputStream(file)) {
		              url = cache.saveAsUrl(file.getName(), in, 120);
		          }
		   }catch (FileNotFoundException fe) {
	         fe.printStackTrace();
    }catch (IOException ie){
         ie.printStackTrace();
    }finally {
         if(out!=null) {
             try { out.close(); } catch (IOException ce) { ce.printStackTrace(); }
         }
         if(file!=null) {
             // The temp file is removed only after the cache has read it, because that copy is
             // what the URL serves.
             file.delete();
         }
    }
		   getView().download(url);
		}
		/**
		 * Stores on each customer the earliest signing date of the contracts that reference it.
		 * First the distinct customer ids held in counterpart entries typed bd_customer are
		 * gathered. Then, for each id, the contracts whose entries point to that customer are
		 * scanned. A customer whose contracts all lack jrx_signdate gets null.
		 */
		private void upcooperation() {
			QFilter	filter = new QFilter("jrx_oppositentry.jrx_jczltype","=","bd_customer");
			DynamicObjectCollection contractinfo = QueryServiceHelper.query("jrx_contractinfo", "number,jrx_oppositentry.jrx_itemclassfield", filter.toArray());
			List<String> list = new ArrayList<>();
			for(DynamicObject con:contractinfo) {
				String customerid = con.getString("jrx_oppositentry.jrx_itemclassfield");
				// A string of "0" is skipped along with duplicates, since that is the value read
				// for an entry with no customer set.
				if(!list.contains(customerid)&&!"0".equals(customerid)){
					  list.add(customerid);
				}
				
				
			}
			 for(String  cus:list) {
				 QFilter cusfil = new QFilter("jrx_oppositentry.jrx_itemclassfield","=",cus);
				 DynamicObjectCollection contract=QueryServiceHelper.query("jrx_contractinfo","number,jrx_signdate,jrx_oppositentry.jrx_itemclassfield",cusfil.toArray());
				 Date	date=null;// 初始签约
				 for(DynamicObject con:contract) {
					 // Keeps the earliest non-null signing date: a later held date is replaced by
					 // the candidate. For example, d2 then d1 with d1 earlier ends on d1.
					 if(con.getDate("jrx_signdate")!=null&&(date==null||date.compareTo(con.getDate("jrx_signdate") )==1)) {
						 date=con.getDate("jrx_signdate");
					 }
				 }
				 QFilter customerfil =new QFilter("id","=",cus);
				 DynamicObject	customer = BusinessDataServiceHelper.loadSingle("bd_customer","number,jrx_firstdate", customerfil.toArray());
				if(customer!=null) {
					customer.set("jrx_firstdate", date);
					SaveServiceHelper.save(new DynamicObject[] {customer});
				}
			 }
		}
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String	htfl=(String)this.getView().getFormShowParameter().getCustomParam("htfl");
		// Limits the list to the contract category named by "htfl", the same value that chose the
		// columns.
		if(htfl!=null&&!htfl.isEmpty()) {
			List<QFilter>	filterArrayList = e.getQFilters();
			filterArrayList.add(new QFilter("jrx_csort.number","=",htfl));
		}
		
		String	GongHuie=(String)this.getView().getFormShowParameter().getCustomParam("GongHuie");
		// Keeps contracts whose number is the jrx_cno of an approval whose jrx_usechapter contains
		// "C", or whose number contains "GH".
		if(GongHuie!=null&&GongHuie.equals("GongHuie") ) {
			List<QFilter>	filterArrayList = e.getQFilters();
			QFilter qFilter = new QFilter("jrx_usechapter" ,"like", new StringBuilder("%").append("C").append("%").toString() );
			List<Object> arrayList   = new ArrayList<>();
			DynamicObject[] 	query = BusinessDataServiceHelper.load("jrx_capproval", "jrx_cno", qFilter.toArray());
			for(DynamicObject queryEach:query) {
				arrayList.add(queryEach.get("jrx_cno"));
			}
			filterArrayList.add(new QFilter("number","in",arrayList).or("number","like","%"+"GH"+"%"));
		}
		
		
		String	notret=(String)this.getView().getFormShowParameter().getCustomParam("notret");
		if(!StringUtils.isEmpty(notret)&&"notret".equals(notret)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			// Keeps contracts without a jrx_ctrdate whose status is "A" or "B".
			filterArrayList.add(new QFilter("jrx_ctrdate","=",null));
			filterArrayList.add(new QFilter("status","in",new String[] {"A","B"}));
		}
		
		String	inventory =(String)this.getView().getFormShowParameter().getCustomParam("inventory");
		//根据审定时间有无来判断 是已确认
		if(!StringUtils.isEmpty(inventory)&&"affirm".equals(inventory)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			QFilter filter = new QFilter("jrx_tcmdate","!=",null);
			filterArrayList.add(filter);	
			//没有审定时间的为待确权
		}else if(!StringUtils.isEmpty(inventory)&&"tobedetermined".equals(inventory)){
			List<QFilter>	filterArrayList = e.getQFilters();
			// "tobedetermined" needs every one of these: an end date after now and no jrx_tcmdate.
			// It also needs a tax row with rate "V6", category 01, status "A", a jrx_ctrdate and a
			// jrx_ctrnum above 0.
			QFilter filter = new QFilter("jrx_edate",">",new Date());
			
			filter.and(new QFilter("jrx_tcmdate","=",null))
			.and(new QFilter("jrx_contracttax.jrx_taxrate.number","in",new String[] {"V6"}))
			.and("jrx_csort.number","=","01").and("status","=","A")
			.and("jrx_ctrdate",	"!=",  null) .and("jrx_ctrnum", ">", 0) ;

			filterArrayList.add(filter);
		}
		 String	qingdao=(String)this.getView().getFormShowParameter().getCustomParam("qingdao");
		 // Keeps the department given by "qingdao", minus the ids of its contracts that carry
		 // project T2107. That project may sit in jrx_projectno or in the project entry.
		 if(!StringUtils.isEmpty(qingdao)) {
			 List<QFilter>	filterArrayList = e.getQFilters();
			 List<Object>	list = new ArrayList<>();
			 QFilter filter = new QFilter("jrx_projectno.number","=","T2107").or("jrx_coninfoproject.jrx_projectnumber.number","in","T2107");
				 filter.and("jrx_department.number","=",qingdao);
				 DynamicObjectCollection jrx_contractinfo = QueryServiceHelper.query("jrx_contractinfo", "id", filter.toArray());
				 for(DynamicObject contractinfo:jrx_contractinfo) {
					 list.add(contractinfo.get("id"));
				 }
				 QFilter	filter2 = new QFilter("jrx_department.number","=",qingdao);
				 filterArrayList.add(filter2.and("id","not in",list));
		 }
			 
		
		
		
		String	cancellation=(String)this.getView().getFormShowParameter().getCustomParam("cancellation");
		// An explicit "cancellation" status wins. Otherwise status "C" is hidden, unless inventory
		// is "affirm", so the affirmed view also lists voided contracts.
		if(!StringUtils.isEmpty(cancellation)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			filterArrayList.add(new QFilter("status","=",cancellation));
		}else if(!"affirm".equals(inventory)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			filterArrayList.add(new QFilter("status","!=","C"));
		}
		
		
		String	filed=(String)this.getView().getFormShowParameter().getCustomParam("filed");
		if(StringUtils.isNotEmpty(filed)&&"filed".equals(filed)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			// "filed" keeps contracts that have a jrx_receiptdate.
			filterArrayList.add(QFilter.isNotNull("jrx_receiptdate"));
		}
		
		
		String	unfiled=(String)this.getView().getFormShowParameter().getCustomParam("unfiled");
		// "unfiled" needs no jrx_receiptdate, a jrx_cano containing "CA" or "HTHQ", and a
		// jrx_ctrdate. It also keeps only categories 03 to 06, or contracts named by an income
		// item with jrx_ifstop "1". The id alternative is added only when such income items exist.
		if(StringUtils.isNotEmpty(unfiled)&&"unfiled".equals(unfiled)) {
			List<QFilter>	filterArrayList = e.getQFilters();
			filterArrayList.add(QFilter.isNull("jrx_receiptdate"));
			filterArrayList.add(new QFilter("jrx_cano","like","%"+"CA"+"%").or(new QFilter("jrx_cano","like","%"+"HTHQ"+"%")));
			filterArrayList.add(QFilter.isNotNull("jrx_ctrdate"));
			QFilter	qFilter = new QFilter("jrx_ifstop","=","1");
			qFilter.and(QFilter.isNotNull("jrx_contractno"));
			DynamicObjectCollection  jrx_incomeitem = QueryServiceHelper.query("jrx_incomeitem","jrx_contractno", qFilter.toArray());
			List<Long>	list  =new ArrayList<Long>();
			for(DynamicObject  incomeitem:jrx_incomeitem) {
			list.add(incomeitem.getLong("jrx_contractno"));
			}
			QFilter qFilter2 = new QFilter("jrx_csort.number","in",new String[]{"03","04","05","06"});
			if(list.size()>0) {
				qFilter2.or("id","in",list);}
							filterArrayList.add(qFilter2);return;
		}
		
	}
	
	private static boolean isToday(long time) {
        return isThisTime(time, "yyyy-MM-dd");
    }
	
	/**
	 * Formats both instants with the pattern and compares the strings, so the result is true when
	 * they fall in the same period the pattern describes. "yyyy-MM-dd" tests for the same calendar
	 * day and "yyyy-MM" for the same month, in the default time zone.
	 */
	public static boolean isThisTime(long time, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat  sdf = new SimpleDateFormat(pattern);
        String	param = sdf.format(date);
        String	now = sdf.format(new Date());
        if (param.equals(now)) {
            return true;
        }
        return false;
    }
	
}
