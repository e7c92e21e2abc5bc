/*
 * Runs the edit form of an invoice application. It decides which fields are required from the
 * project type and the down-payment flag, opens filtered pick lists when certain fields are
 * clicked, and copies data from the picked record back onto the form. Each pick list in click() is
 * opened with a close-callback action id ("clientname", "clientnameTwo", "clientnameThree",
 * "task", "customer"), and closedCallBack() branches on that id to load the chosen record and fill
 * fields. Row amounts are summed into header totals: untaxed amounts when they change or a row is
 * deleted, and jrx_moneys into jrx_taxmoney before save or submit. Methods share state only
 * through the form model and view.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 开票申请单界面插件
 */
public class InvoiceapplyEditFormplugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	/**
	 * Required flags are set on view controls, so they are reapplied from the bound project type
	 * whenever data is bound, for example when an existing bill is opened.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.projecttype();
	}
	
	private void scientific(){
	}
	
	/**
	 * Each key registered here is a field whose click is handled in click(); a key left out would
	 * never reach that method. Toolbar item clicks go to itemClick().
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//合同编号（项目合同）
		this.addClickListeners("jrx_contractnubers");
		//收款计划
		this.addClickListeners("jrx_receiving");
		//执行阶段
		this.addClickListeners("jrx_stages");
		//项目合同
		this.addClickListeners("jrx_projectcontract");
		//工具条
		this.addItemClickListeners("tbmain");
		//客户名称
		this.addClickListeners("jrx_clientname");
		//合同编号（右）
		this.addClickListeners("jrx_opencontract");
		//项目编号（右）
		this.addClickListeners("jrx_projectopen");
	}
	
	/**
	 * Only the jrx_lookcheck toolbar item is handled. It opens, as a modal dialog, the acceptance
	 * bill whose billno equals the text in jrx_receiving.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("jrx_lookcheck".equals(key)) {
			String receiving = (String)this.getModel().getValue("jrx_receiving");
			DynamicObject income = null;
			if(!StringUtils.isEmpty(receiving)) {
				// The text is trimmed because it is matched with "=", so surrounding spaces would
				// miss the bill.
				QFilter qFilter = new QFilter("billno", "=", receiving.trim());
				income = BusinessDataServiceHelper.loadSingle("jrx_incomeitem","id",qFilter.toArray());
				
				if(income != null) {
					BillShowParameter billShowParameter = new BillShowParameter();
					billShowParameter.setPkId(income.getPkValue());
					billShowParameter.setFormId("jrx_incomeitem");
					billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(billShowParameter);
				} else {
					this.getView().showTipNotification("没有收入类验收单信息");
				}
			} else {
				this.getView().showTipNotification("没有收入类验收单信息");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// A true down-payment flag makes the six acceptance fields optional even for project type
		// A. projecttype() sets the same six flags from the type alone, so whichever runs last
		// wins. Example: type A with down payment ticked leaves them optional, but choosing type A
		// again afterwards makes them required again.
		if(name.equals("jrx_downpayment")){
			boolean down = (boolean) this.getModel().getValue("jrx_downpayment");
			Object projecttype = this.getModel().getValue("jrx_projecttype");
			if(projecttype != null && "A".equals(projecttype) && down == false) {
				TextEdit contractnubers = (TextEdit) this.getView().getControl("jrx_contractnubers");
				contractnubers.setMustInput(true);
				TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
				plan.setMustInput(true);
				MulComboEdit executephases = (MulComboEdit) this.getView().getControl("jrx_executephases");
				executephases.setMustInput(true);
				DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_tsrate");
				tsrate.setMustInput(true);
				DecimalEdit totalcheckrate = (DecimalEdit) this.getView().getControl("jrx_totalcheckrate");
				totalcheckrate.setMustInput(true);
				ComboEdit ifstop = (ComboEdit) this.getView().getControl("jrx_ifstop");
				ifstop.setMustInput(true);
			} else {
				TextEdit contractnubers = (TextEdit) this.getView().getControl("jrx_contractnubers");
				contractnubers.setMustInput(false);
				TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
				plan.setMustInput(false);
				MulComboEdit executephases = (MulComboEdit) this.getView().getControl("jrx_executephases");
				executephases.setMustInput(false);
				DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_tsrate");
				tsrate.setMustInput(false);
				DecimalEdit totalcheckrate = (DecimalEdit) this.getView().getControl("jrx_totalcheckrate");
				totalcheckrate.setMustInput(false);
				ComboEdit ifstop = (ComboEdit) this.getView().getControl("jrx_ifstop");
				ifstop.setMustInput(false);
			}
		} else if("jrx_noaxamount".equals(name)) {
			this.taxless();
		} else if("jrx_projecttype".equals(name)) {
			this.projecttype();
		}
		
		// jrx_projectnumbers and jrx_projectname are filled by the "task" callback from the chosen
		// project contract. Emptying the contract clears them so they cannot describe a contract
		// that is no longer set.
		if("jrx_projectcontract".equals(name)) {
			String projectcontract = (String)this.getModel().getValue("jrx_projectcontract");
			if(StringUtils.isEmpty(projectcontract)) {
				this.getModel().setValue("jrx_projectnumbers", null);
				this.getModel().setValue("jrx_projectname", null);
			}
		}
	}
	
	/**
	 * Adds jrx_noaxamount over every entry row, skipping nulls, and writes the result to
	 * jrx_noaxamountcount. An empty grid gives 0. Example: rows of 100, null and 50.5 give 150.5.
	 */
	private void taxless() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
		BigDecimal taxless = new BigDecimal(BigInteger.ZERO);
		for(DynamicObject ent : entryEntity) {
			if(ent.getBigDecimal("jrx_noaxamount") != null){
				taxless = taxless.add(ent.getBigDecimal("jrx_noaxamount"));
			}
		}
		this.getModel().setValue("jrx_noaxamountcount",taxless);
	}
	
	/**
	 * Only the save and submit operations are affected. The total is written into the model before
	 * the operation proceeds, so the stored jrx_taxmoney reflects the rows as they are at that
	 * moment. The "clientname" callback later sums this stored field across other bills as the
	 * amount already invoiced.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if(operateKey.equals("save") || operateKey.equals("submit")) {
        	DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("jrx_entryentity");    //分录
            BigDecimal zero = BigDecimal.ZERO;
            for(int i =0; i<dynamicObjectCollection.size();i++) {
           	 Object money = dynamicObjectCollection.get(i).get("jrx_moneys");
           	 zero = zero.add((BigDecimal)money);
            }
            this.getModel().setValue("jrx_taxmoney", zero);
        }
        
	}
	
	/**
	 * Deleting a row is an operation rather than a field edit, so the untaxed total is recomputed
	 * here to drop the removed row's amount.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if("deleteentry".equals(key)) {
			this.taxless();
		}
	}
	
	/**
	 * For a new bill, jrx_receiving is required unless jrx_downpayment starts out true.
	 */
	@Override
	public void afterCreateNewData(EventObject eventobject) {
		super.afterCreateNewData(eventobject);
		boolean down = (boolean) this.getModel().getValue("jrx_downpayment");
		if(down == true){
			TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
			plan.setMustInput(false);
		} else {
			TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
			plan.setMustInput(true);
		}
		// When a user is preset on the new bill, the organization is filled with that user's main
		// organization. The user's primary key is turned into a long through its string form.
		DynamicObject UserName = (DynamicObject) this.getModel().getValue("jrx_userfield");
		if(UserName != null) {
			long userMainOrgId = UserServiceHelper.getUserMainOrgId(Long.valueOf(UserName.getPkValue().toString()));
			this.getModel().setValue("jrx_orgfield", Long.valueOf(userMainOrgId));
		}
	}
	/**
	 * Every click handled here first needs a project type. Without one, the tip is shown and the
	 * method returns before any branch runs and before super.click().
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		Object value = this.getModel().getValue("jrx_projecttype");	
		if(value == null){
			this.getView().showTipNotification("先选择项目类型");
			return;
		}
		// Looks up the contract by a number equal to the text in jrx_contractnubers and opens it
		// read-only in a new main tab. jrx_projectopen below does the same for the project number.
		if("jrx_opencontract".equals(key)){
			String contractnubers = (String) this.getModel().getValue("jrx_contractnubers");
			if(!StringUtils.isEmpty(contractnubers)){
				QFilter filters = new QFilter("number", "=", contractnubers);
				DynamicObject contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id", filters.toArray());
				if(contractinfo != null){
					BaseShowParameter baseShowParameter = new BaseShowParameter();
					baseShowParameter.setPkId(contractinfo.get("id"));
					baseShowParameter.setFormId("jrx_contractinfo");
					baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					baseShowParameter.setStatus(OperationStatus.VIEW);
					this.getView().showForm(baseShowParameter);
				}else{
					this.getView().showTipNotification("合同编号不存在!");
				}	
			}else{
				this.getView().showTipNotification("先选择合同编号!");
			}
		} else if("jrx_projectopen".equals(key)) {
			String projectnumbers = (String) this.getModel().getValue("jrx_projectnumbers");
			if(!StringUtils.isEmpty(projectnumbers)){
				QFilter filters = new QFilter("number", "=", projectnumbers);
				DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filters.toArray());
				if(projectinfo != null){
					BaseShowParameter baseShowParameter = new BaseShowParameter();
					baseShowParameter.setPkId(projectinfo.get("id"));
					baseShowParameter.setFormId("jrx_projectinfo");
					baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					baseShowParameter.setStatus(OperationStatus.VIEW);
					this.getView().showForm(baseShowParameter);
				}else{
					this.getView().showTipNotification("项目编号不存在!");
				}	
			}else{
				this.getView().showTipNotification("先选择合同编号!");
			}
		}
		// Types A and B open the same contract list, hiding contracts whose status is "C". Its
		// callback "clientname" fills most of the header. Any other project type opens nothing
		// here.
		if (key.equals("jrx_contractnubers") && value != null) {
			if (value.equals("A")) {
				ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_contractinfo", false, 0,
						true);
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("1000");
				styleCss.setHeight("600");
				createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
				createShowListForm.setCaption("合同信息库");
				createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientname"));
				createShowListForm.getListFilterParameter().setFilter(new QFilter("status","!=","C"));
				this.getView().showForm(createShowListForm);
			}
			
			if (value.equals("B")) {
				ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_contractinfo", false, 0,
						true);
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("1000");
				styleCss.setHeight("600");
				createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
				createShowListForm.setCaption("合同信息库");
				createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientname"));
				createShowListForm.getListFilterParameter().setFilter(new QFilter("status","!=","C"));
				this.getView().showForm(createShowListForm);
			}
		}

		//F7弹出科研项目合同（任务书）
		if ("jrx_projectcontract".equals(key)) {
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_projectcontracttask", false,0,
					true);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("1000");
			styleCss.setHeight("600");
			createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
			createShowListForm.setCaption("科研项目合同（任务书）评审");
			QFilter qFilter = new QFilter("jrx_contract", "!=", null);
			qFilter.and("jrx_contract", "!=", "");
			createShowListForm.getListFilterParameter().setFilter(qFilter);
			createShowListForm.setCloseCallBack(new CloseCallBack(this, "task"));			
			this.getView().showForm(createShowListForm);
		}

		// Acceptance bills are offered only for the contract number already entered and only with
		// billstatus "C". The result comes back under "clientnameTwo".
		if (key.equals("jrx_receiving")) {
			Object heTongNumber = this.getModel().getValue("jrx_contractnubers");
			if(heTongNumber == null){
				this.getView().showTipNotification("请先填写合同编号");
				return ;
			}
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_incomeitem",false,0,
					true);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("1000");
			styleCss.setHeight("600");
			createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
			createShowListForm.setCaption("验收单");
			createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientnameTwo"));
			QFilter qFilter = new QFilter("jrx_contractno.number", "=", heTongNumber);
			qFilter.and("billstatus", "=", "C");
			createShowListForm.getListFilterParameter().setFilter(qFilter);
			this.getView().showForm(createShowListForm);
		}

		// The list is built first but shown only when a client name exists. It is then filtered to
		// approvals for that client, and a pick is handled under "clientnameThree".
		if (key.equals("jrx_stages")) {
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_projectapproval",false,0,true);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("1000");
			styleCss.setHeight("600");
			createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
			createShowListForm.setCaption("收入类项目立项");
			createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientnameThree"));
			Object ClientName = this.getModel().getValue("jrx_clientname");
			if(ClientName == null || ClientName.equals("")) {
				this.getView().showTipNotification("请先选中合同编号");
			}
			if(ClientName != null && !ClientName.equals("")) {
				createShowListForm.getListFilterParameter().setFilter(new QFilter("jrx_clientname","=",ClientName));
				this.getView().showForm(createShowListForm);
			}
		}
		
		// 客户名称 增加过滤
		if ("jrx_clientname".equals(key)) {
			Object contractnubers = this.getModel().getValue("jrx_contractnubers");
			if(contractnubers == null) {
				this.getView().showTipNotification("请先选中合同编号");
				return ;
			}
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bd_customer",false,0,true);
			createShowListForm.setCloseCallBack(new CloseCallBack(this, "customer"));
			
			QFilter qFilter = new QFilter("number", "=", contractnubers);
			DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo","id,jrx_oppositentry,jrx_itemclassfield", qFilter.toArray());
			if(contractinfo != null) {
				 DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
				 List<String> list = new ArrayList<String>();
				 for(DynamicObject o : oppositentry) {
					 if(o.get("jrx_itemclassfield") != null && "bd_customer".equals(o.get("jrx_jczltype"))){
						 list.add(o.getString("jrx_itemclassfield.id"));
					 }
				 }
				 // When the contract is not found or has no customer rows, no filter is set and
				 // the list shows all customers.
				 if(list.size() > 0) {
					 createShowListForm.getListFilterParameter().setFilter(new QFilter("id","in",list.toArray()));
				 }
			}
			// The list is shown through the bos_listf7 form rather than the default list form.
			createShowListForm.setFormId("bos_listf7");
			this.getView().showForm(createShowListForm);
		}
		// Reached only when no branch returned early.
		super.click(evt);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent c) {
		super.closedCallBack(c);
		// Null return data means the list was closed without a pick, and the form is left
		// unchanged. Every branch uses only the first selected row.
		String actionId = c.getActionId();
		if("customer".equals(actionId)) {

			ListSelectedRowCollection returnData = (ListSelectedRowCollection) c.getReturnData();
			if(returnData != null) {
				// The customer's name is stored as text in jrx_clientname, not as a reference.
				DynamicObject customer = BusinessDataServiceHelper.loadSingle(returnData.get(0).getPrimaryKeyValue(), "bd_customer");
				
				this.getModel().setValue("jrx_clientname", customer.get("name"));
			}

		}
		
		// Fills header fields from the chosen contract. The order matters because later steps read
		// back jrx_contractnubers and jrx_clientname as they are set here.
		if (actionId.equals("clientname")) {

			ListSelectedRowCollection returnData = (ListSelectedRowCollection) c.getReturnData();
			if (returnData != null) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(returnData.get(0).getPrimaryKeyValue(),
						"jrx_contractinfo");
				Object number = loadSingle.get("number");
				this.getModel().setValue("jrx_contractnubers", number);
				
				DynamicObject csort = loadSingle.getDynamicObject("jrx_csort");  //合同分类编码为02时，项目编号、项目名称取合同的项目分录
				// For category "02", the numbers and names of all project rows are joined with
				// commas. Example: rows P1/Alpha and P2/Beta give "P1,P2" and "Alpha,Beta". Rows
				// without a project are skipped, and no rows gives empty strings.
				if(csort != null && "02".equals(csort.get("number"))){
					DynamicObjectCollection coninfoproject = loadSingle.getDynamicObjectCollection("jrx_coninfoproject");
					String pronumber = "";   //项目编号
					String proname = "";   //项目名称
					for(DynamicObject conpro : coninfoproject) {
						if(conpro.getDynamicObject("jrx_projectnumber") != null){
							DynamicObject project = conpro.getDynamicObject("jrx_projectnumber");
							if(StringUtils.isEmpty(pronumber)){
								pronumber = project.getString("number");
							}else {
								pronumber = pronumber + "," + project.getString("number");
							}
							if(StringUtils.isEmpty(proname)){
								proname = project.getString("name");
							}else {
								proname = proname + "," + project.getString("name");
							}
									
						}
					}
					this.getModel().setValue("jrx_projectnumbers", pronumber);
					this.getModel().setValue("jrx_projectname", proname);
				} else {
					// Other categories take the single jrx_projectno reference, or clear both
					// fields when the contract has none.
					DynamicObject object = (DynamicObject) loadSingle.get("jrx_projectno");
					if(object != null) {
						Object objectNumber = object.get("number");
						this.getModel().setValue("jrx_projectnumbers", objectNumber);
						this.getModel().setValue("jrx_projectname", object.get("name"));
					} else {
						this.getModel().setValue("jrx_projectnumbers", null);
						this.getModel().setValue("jrx_projectname", null);
					}	
				}	
				Object contractName = loadSingle.get("name");
				// The contract name goes into jrx_contractnumbers, a different field from
				// jrx_contractnubers, which holds the number.
				this.getModel().setValue("jrx_contractnumbers", contractName);

				// 合同金额（含税）
				Object Money = loadSingle.get("jrx_cstax");
				this.getModel().setValue("jrx_contractmoneys", Money);
				// 根据第一条对方分类设置合同范围
				DynamicObjectCollection oppositentry = loadSingle.getDynamicObjectCollection("jrx_oppositentry");
				// Only the first counterparty row counts: in→A, out→B, A→C, B→D, C→E, D→F. Any
				// other value leaves jrx_contractscope as it was.
				if(oppositentry.size() > 0) {
					Object dffenlei = oppositentry.get(0).get("jrx_dffenlei");
					if("in".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "A");
					}else if("out".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "B");
					} else if("A".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "C");
					} else if("B".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "D");
					} else if("C".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "E");
					} else if("D".equals(dffenlei)) {
						this.getModel().setValue("jrx_contractscope", "F");
					}	
					
				}			
				//客户名称  仅有一条对方且为客户时带出，否则清空
				if(oppositentry.size() == 1) {
					DynamicObject o = oppositentry.get(0);
					if("bd_customer".equals(o.get("jrx_jczltype")) && o.getDynamicObject("jrx_itemclassfield") != null) {
						this.getModel().setValue("jrx_clientname", o.get("jrx_itemclassfield.name"));
					} else {
						this.getModel().setValue("jrx_clientname", null);
					}
				} else {
					this.getModel().setValue("jrx_clientname", null);
				}
				
				// 受让企业是否三方
				Object jrx_srqrhssf = loadSingle.get("jrx_srqrhssf");
				this.getModel().setValue("jrx_srqrhssf", jrx_srqrhssf);
				
				//合同税率
				StringBuffer stringBuffer = new StringBuffer();
				DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("jrx_contracttax");
				for(int i=0; i<dynamicObjectCollection.size(); i++){
					Object rate = dynamicObjectCollection.get(i).get("jrx_taxrate.name");
					stringBuffer.append(rate);
                    stringBuffer.append(",");
				}
				if(stringBuffer.length() > 0){
					String substring = stringBuffer.substring(0,stringBuffer.length()-1);
					this.getModel().setValue("jrx_contractx",substring);
				}
				
				//已开票金额
				//根据合同编号汇总其他开票申请单的开票金额
				Object hetongNumber = this.getModel().getValue("jrx_contractnubers");
				QFilter qFilter = new QFilter("jrx_contractnubers","=",hetongNumber);	
				Long id = (Long)this.getModel().getValue("id");
				if(id != 0L) {
					qFilter.and("id", "!=", id);
				}
				BigDecimal zero = BigDecimal.ZERO;
				DynamicObjectCollection query = QueryServiceHelper.query("jrx_invoiceapply", "jrx_taxmoney", qFilter.toArray());
				for(int i=0; i<query.size(); i++){
					BigDecimal Sum = ((BigDecimal) query.get(i).get("jrx_taxmoney"));
					zero = zero.add(Sum);
				}
				if(zero.compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
					this.getModel().setValue("jrx_amountinvoiced", zero);
				} else {
					this.getModel().setValue("jrx_amountinvoiced", null);
				}		
				//根据合同编号到合同信息查询产品				
				QFilter qFilterProduct = new QFilter("number","=",hetongNumber);
				DynamicObjectCollection Product = QueryServiceHelper.query("jrx_contractinfo","jrx_bproduct.id",qFilterProduct.toArray());
				this.getModel().setValue("jrx_basedatafield", Product.get(0).get("jrx_bproduct.id"));
				
				//客户名称赋值
				Object clientName = this.getModel().getValue("jrx_clientname");
				if(clientName != null) {
					this.getModel().setValue("jrx_textfield",clientName);
				}
				
				// 地址、电话
				// 客户名称
				Object xclientname = this.getModel().getValue("jrx_clientname");
				if(xclientname!=null) {
					// 查询客户信息基础资料
					QFilter qFilter2 = new QFilter("name","=",xclientname);
					DynamicObject loadSingle2 = BusinessDataServiceHelper.loadSingle("bd_customer","tx_register_no,bizpartner_address,bizpartner_phone", qFilter2.toArray());
					if(loadSingle2 != null) {
						// 客户基础资料——纳税人登记号
						 Object taxpayerNumber = loadSingle2.get("tx_register_no");
						 // 设置值到单据上面
						 this.getModel().setValue("jrx_paragraph",taxpayerNumber);
						// 客户基础资料——地址
						 Object address = loadSingle2.get("bizpartner_address");
						// 客户基础资料——电话
						 Object phone = loadSingle2.get("bizpartner_phone");
						 // 让两个对象数据连起来，给单据赋值
						 StringBuffer stringBuffer2 = new StringBuffer();
						 stringBuffer2.append(address);
						 stringBuffer2.append(phone);
						 this.getModel().setValue("jrx_addressphone",address.toString()+phone.toString());
					}
				}
		}
		}
		// Copies the acceptance bill's number, its acceptance phase, technology input rate, total
		// check rate and stop flag from the picked bill.
		if (actionId.equals("clientnameTwo")) {
			ListSelectedRowCollection datas = (ListSelectedRowCollection) c.getReturnData();
			if (datas != null) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(datas.get(0).getPrimaryKeyValue(),
						"jrx_incomeitem");
				Object shenQingNumber = loadSingle.get("billno");
				this.getModel().setValue("jrx_receiving", shenQingNumber);
				
				this.getModel().setValue("jrx_executephases",loadSingle.get("jrx_acceptancephase"));
				
				this.getModel().setValue("jrx_tsrate",loadSingle.get("jrx_tsrate"));  //科技投入比例（%）、总验收率（%）、是否可以叫停
				this.getModel().setValue("jrx_totalcheckrate",loadSingle.get("jrx_totalcheckrate"));
				this.getModel().setValue("jrx_ifstop",loadSingle.get("jrx_ifstop"));
			}
		}
		
		//根据选中的任务计划分录带出执行阶段
		if (actionId.equals("clientnameThree")) {
			ListSelectedRowCollection datas = (ListSelectedRowCollection) c.getReturnData();
			if (datas != null) {
				 Object[] entryPrimaryKeyValues = datas.getEntryPrimaryKeyValues();
				 Object EntryIds = entryPrimaryKeyValues[0];

				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(datas.get(0).getPrimaryKeyValue(),
						"jrx_projectapproval");
				DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("jrx_taskplan");

				for (int i = 0; i < dynamicObjectCollection.size(); i++) {
					Object xuanId = dynamicObjectCollection.get(i).get("id");
					if(EntryIds.equals(xuanId)) {
						this.getModel().setValue("jrx_stages",dynamicObjectCollection.get(i).get("jrx_stagedefinition"));
					}

				}

			}
		}
		//科研项目合同（任务书）选中后带出合同及项目信息
		if("task".equals(actionId)) {
			ListSelectedRowCollection datas = (ListSelectedRowCollection)c.getReturnData();
			if(datas != null) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(datas.get(0).getPrimaryKeyValue(), "jrx_projectcontracttask");
				this.getModel().setValue("jrx_projectcontract", loadSingle.get("jrx_contract"));
				DynamicObject project = loadSingle.getDynamicObject("jrx_project");
				if(project != null){
					this.getModel().setValue("jrx_projectnumbers", project.get("jrx_projectno"));
					this.getModel().setValue("jrx_projectname", project.get("jrx_name"));
				}
			}
		}
	}
	//项目类型
	private void projecttype() {
		// Type "A" makes the six acceptance fields required; any other type, including none, makes
		// them optional. Separately, jrx_amountinvoiced is optional only for type "D" and required
		// otherwise, so with no type it is required.
		Object projecttype = this.getModel().getValue("jrx_projecttype");
		if(projecttype != null && "A".equals(projecttype)) {
			TextEdit contractnubers = (TextEdit) this.getView().getControl("jrx_contractnubers");
			contractnubers.setMustInput(true);
			TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
			plan.setMustInput(true);
			MulComboEdit executephases = (MulComboEdit) this.getView().getControl("jrx_executephases");
			executephases.setMustInput(true);
			DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_tsrate");
			tsrate.setMustInput(true);
			DecimalEdit totalcheckrate = (DecimalEdit) this.getView().getControl("jrx_totalcheckrate");
			totalcheckrate.setMustInput(true);
			ComboEdit ifstop = (ComboEdit) this.getView().getControl("jrx_ifstop");
			ifstop.setMustInput(true);
		} else {
			TextEdit contractnubers = (TextEdit) this.getView().getControl("jrx_contractnubers");
			contractnubers.setMustInput(false);
			TextEdit plan = (TextEdit) this.getView().getControl("jrx_receiving");
			plan.setMustInput(false);
			MulComboEdit executephases = (MulComboEdit) this.getView().getControl("jrx_executephases");
			executephases.setMustInput(false);
			DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_tsrate");
			tsrate.setMustInput(false);
			DecimalEdit totalcheckrate = (DecimalEdit) this.getView().getControl("jrx_totalcheckrate");
			totalcheckrate.setMustInput(false);
			ComboEdit ifstop = (ComboEdit) this.getView().getControl("jrx_ifstop");
			ifstop.setMustInput(false);
		}
		if("D".equals(projecttype)) {
			DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_amountinvoiced");
			tsrate.setMustInput(false);
		} else {
			DecimalEdit tsrate = (DecimalEdit) this.getView().getControl("jrx_amountinvoiced");
			tsrate.setMustInput(true);
		}
	}
	
	
}
