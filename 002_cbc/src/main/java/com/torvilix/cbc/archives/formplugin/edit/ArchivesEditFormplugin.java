/*
 * Backs the customer information archive form: it defaults the organization on a new record, fills
 * the customer's name, credit code, market type, latest approved rating date and earliest signing
 * date when the customer changes, and reloads two read-only grids of contracts and approved
 * ratings for a saved record. Clicking a grid row opens the matching contract or rating bill.
 * Save, submit and import are each blocked when another archive already pairs the same
 * organization and customer. After a successful duplicate check on save or submit, the form status
 * is switched to edit and the grids are rebuilt through the same bind routine.
 */
package com.torvilix.cbc.archives.formplugin.edit;

import com.alibaba.fastjson.JSONObject;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

//客户信息档案页面
public class ArchivesEditFormplugin  extends AbstractFormPlugin implements RowClickEventListener{
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The organization id from the request context is a string, so it is converted to a Long
		// before loading the full bos_org record that the reference field needs.
		DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getOrgId()),"bos_org");
		this.getModel().setValue("jrx_org", org);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// A brand-new record has no customer yet, so both grids are left untouched; outside
		// add-new the code expects jrx_customer to be filled.
		if(status.compareTo(OperationStatus.ADDNEW)==0) {
			return;
		}
		DynamicObject customer = (DynamicObject)model.getValue("jrx_customer");
		//社会信用代码
		if(!StringUtils.isEmpty(customer.getString("societycreditcode"))) {//合同台账(铁表)
			// Matches contracts whose counterparty entry references this customer's id and whose
			// category number is 01.
			QFilter nfilter =new QFilter("jrx_oppositentry.jrx_itemclassfield.id", "=", customer.get("id"));
			nfilter.and("jrx_csort.number","=","01");//业务合同
			String nselect = "number,name,jrx_signperson,jrx_csort,jrx_cstax,jrx_signdate,jrx_sdate,jrx_edate,createorg,status,jrx_ctrdate";
			DynamicObjectCollection contractinfocol = QueryServiceHelper.query("jrx_contractinfo", nselect, new QFilter[] { nfilter });
			// Existing rows are deleted first, because this method also runs after save and submit
			// and would otherwise append duplicate rows.
			model.deleteEntryData("jrx_contractentry");
			for(int i=0;i<contractinfocol.size();i++) {
				int row=model.createNewEntryRow("jrx_contractentry");
				model.setValue("jrx_ctnumber", contractinfocol.get(i).get("number"), row);//合同编号
				model.setValue("jrx_ctname", contractinfocol.get(i).get("name"), row);//合同名称
				model.setValue("jrx_csort", contractinfocol.get(i).get("jrx_csort"), row);//合同分类
				model.setValue("jrx_cstax", contractinfocol.get(i).get("jrx_cstax"), row);//合同效益属性
				model.setValue("jrx_signdate", contractinfocol.get(i).get("jrx_signdate"), row);//签订日期
				model.setValue("jrx_sdate", contractinfocol.get(i).get("jrx_sdate"), row);//合同生效日
				model.setValue("jrx_edate", contractinfocol.get(i).get("jrx_edate"), row);//合同终止日
				model.setValue("jrx_createorg", contractinfocol.get(i).get("createorg"), row);//经办组织
				model.setValue("jrx_lxstatus", contractinfocol.get(i).get("status"), row);//合同状态
				model.setValue("jrx_ctrdate", contractinfocol.get(i).get("jrx_ctrdate"), row);//拟制日期
				model.setValue("jrx_signer", contractinfocol.get(i).get("jrx_signperson"), row);//签订人员
			}
		}else {
			model.deleteEntryData("jrx_contractentry");
		}
		// Uses the same credit-code condition as the contract grid, so both grids are either
		// filled or cleared together.
		if(!StringUtils.isEmpty(customer.getString("societycreditcode"))) {//评级授信
			QFilter cfilter =new QFilter("jrx_customername", "=", customer.get("id"));
			// Only ratings in status C are listed.
			cfilter.and("billstatus","=","C");//审核通过
			String cselect = "billno,jrx_assessdate,jrx_resultlevel,jrx_resultscore,jrx_assesser,jrx_bgyear,jrx_integerfield";
			DynamicObjectCollection assessinfocol = QueryServiceHelper.query("jrx_customerassess", cselect, new QFilter[] { cfilter });
			model.deleteEntryData("jrx_assessentry");
			// SimpleDateFormat is not thread-safe, so a private clone of the shared formatter is
			// used instead of formatting with the shared instance.
			SimpleDateFormat sdate=(SimpleDateFormat)CBDUtils.sDate.clone();
			for(int i=0;i<assessinfocol.size();i++) {
				int row=model.createNewEntryRow("jrx_assessentry");
				model.setValue("jrx_number", assessinfocol.get(i).get("billno"), row);//评级单据号
				model.setValue("jrx_entryassessdate", assessinfocol.get(i).get("jrx_assessdate"), row);//评级日期
				model.setValue("jrx_entryresultlevel", assessinfocol.get(i).get("jrx_resultlevel"), row);//评级等级
				model.setValue("jrx_resultscore", assessinfocol.get(i).get("jrx_resultscore"), row);//评级分数
				model.setValue("jrx_assesser", assessinfocol.get(i).get("jrx_assesser"), row);//评级人员
				// The batch label combines the formatted jrx_bgyear date with the count in
				// jrx_integerfield, which defaults to 0 when null; for example, formatted text Y
				// with count 2 gives "Y年第2次". Rows without jrx_bgyear get the "暂无批次" label
				// instead.
				if(assessinfocol.get(i).getDate("jrx_bgyear")!=null) {
					String format = sdate.format(assessinfocol.get(i).getDate("jrx_bgyear"));
					Object integerfield=assessinfocol.get(i).get("jrx_integerfield")==null?0:assessinfocol.get(i).get("jrx_integerfield");
					model.setValue("jrx_evaluate", format+"年第"+integerfield+"次", row);//评级批次
				}else {
					model.setValue("jrx_evaluate", "暂无批次", row);//评级批次
				}
			}
		}else {
			model.deleteEntryData("jrx_assessentry");
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers both a plain click on the rating number field and row clicks on the two grids;
		// only the row clicks lead to navigation in entryRowClick.
		this.addClickListeners("jrx_number");//评级单据号
		EntryGrid centryGrid = this.getView().getControl("jrx_contractentry");
		centryGrid.addRowClickListener(this);
		EntryGrid aentryGrid = this.getView().getControl("jrx_assessentry");
		aentryGrid.addRowClickListener(this);
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control)e.getSource();
        String key = source.getKey();
        // 评级单据号
        if("jrx_number".equals(key)) {}
	}
	@Override
	public void entryRowClick(RowClickEvent e) {
		RowClickEventListener.super.entryRowClick(e);
		Object source = e.getSource();
		Control control=(Control)source;
		String key=control.getKey();
		// The grid's key tells which of the two grids raised the event, since this single listener
		// is attached to both.
		if("jrx_contractentry".equals(key)) {
			int row=e.getRow();
			DynamicObjectCollection entrycol = this.getModel().getEntryEntity("jrx_contractentry");
			DynamicObject entry = entrycol.get(row);
			Object number = entry.get("jrx_ctnumber");
			// The contract is found again by its number, because the grid row keeps only the
			// number and not the record id; if several contracts share a number, the first one
			// returned is opened.
			QFilter filter=new QFilter("number", "=", number);
			DynamicObjectCollection contractinfocol = QueryServiceHelper.query("jrx_contractinfo", "id", new QFilter[] { filter });
			// When no contract matches, nothing happens and no message is shown.
			if(contractinfocol.size()>0) {
				DynamicObject con=contractinfocol.get(0);
				BaseShowParameter showparameter=new BaseShowParameter();
				showparameter.setPkId(con.get("id"));
				showparameter.setFormId("jrx_contractinfo");
				showparameter.getOpenStyle().setShowType(ShowType.Modal);
				showparameter.setCustomParam("id", con.get("id"));
				this.getView().showForm(showparameter);
			}
		}
		if("jrx_assessentry".equals(key)) {
			int row=e.getRow();
			DynamicObjectCollection entrycol = 
					this.getModel().getEntryEntity("jrx_assessentry");
			DynamicObject entry = entrycol.get(row);
			Object number = entry.get("jrx_number");
			QFilter filter=new QFilter("billno", "=", number);
			DynamicObjectCollection assessinfocol = 
					QueryServiceHelper.query("jrx_customerassess", "id", new QFilter[] { filter });
			if(assessinfocol.size()>0) {
				// A rating opens in a new window in view mode, unlike a contract, which opens as a
				// modal; the id is parsed from its string form to the Long the helper takes.
				FormShowParameter from = CBDUtils.createBillShowParameter(
						"jrx_customerassess",ShowType.NewWindow,OperationStatus.VIEW,
						Long.parseLong( assessinfocol.get(0).get("id").toString()),
						null,null);
				this.getView().showForm(from);
				
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read, so the handler assumes that a single value changed.
		Object newValue = changeSet[0].getNewValue();
		// 客户
		if("jrx_customer".equals(key)) {
			if(newValue!=null) {
				DynamicObject info=(DynamicObject)newValue;
				//客户名称
				model.setValue("jrx_customername",info.get("name"));
				//社会信用代码
				model.setValue("jrx_creditcode",info.get("societycreditcode"));
				//市场类型
				model.setValue("jrx_markettype",info.get("jrx_markettype"));
			}else {
				model.setValue("jrx_customername",null);
				model.setValue("jrx_creditcode",null);
				model.setValue("jrx_markettype",null);
			}
		}
		// 社会信用代码
		if("jrx_creditcode".equals(key)) {
			if(newValue!=null) {
				// Picks the latest assess date among approved ratings with this credit code; for
				// example, dates of March 1 and June 5 give June 5. Records without a date are
				// skipped, and if none remain the field is cleared.
				QFilter filter=new QFilter("jrx_creditcode", "=",newValue);
				filter.and(new QFilter("billstatus", "=", "C"));
				DynamicObjectCollection infocol = QueryServiceHelper.query("jrx_customerassess", "jrx_assessdate", new QFilter[] { filter });
				List<Date> list=new ArrayList<>();
				for(int i=0;i<infocol.size();i++) {
					if(infocol.get(i).getDate("jrx_assessdate")!=null) {
						list.add(infocol.get(i).getDate("jrx_assessdate"));
					}
				}
				if(list.size()>0) {
					Date max = Collections.max(list);
					model.setValue("jrx_assessdate", max);
				}else {
					model.setValue("jrx_assessdate", null);
				}
			}else {
				model.setValue("jrx_assessdate", null);
			}
			
		}
		// 客户名称
		if("jrx_customername".equals(key)) {
			if(newValue!=null) {
				// Matches approval records by counterparty name text, not by id, and keeps the
				// earliest signing date; for example, dates of March 1 and June 5 give March 1.
				QFilter filter=new QFilter("jrx_opname", "=",newValue);
				DynamicObjectCollection infocol = QueryServiceHelper.query("jrx_capproval", "jrx_signdate", new QFilter[] { filter });
				List<Date> list=new ArrayList<>();
				for(int i=0;i<infocol.size();i++) {
					if(infocol.get(i).getDate("jrx_signdate")!=null) {
						list.add(infocol.get(i).getDate("jrx_signdate"));
					}
				}
				if(list.size()>0) {
					Date min = Collections.min(list);
					model.setValue("jrx_firstdate", min);
				}else {
					model.setValue("jrx_firstdate", null);
				}
			}else {
				model.setValue("jrx_firstdate", null);
			}
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate)e.getSource();
        String key = source.getOperateKey();
        if("save".equals(key)||"submit".equals(key)) {//保存
        	this.getView().getFormShowParameter().getStatus();
        	IDataModel model = this.getModel();
        	Object jrx_customer = model.getValue("jrx_customer");
    		Object jrx_org = model.getValue("jrx_org");
    		// Without both a customer and an organization there is no key for the uniqueness
    		// check, so the operation goes ahead unchecked.
    		if(jrx_customer==null||jrx_org==null) {
    			return;
    		}
    		DynamicObject customer = (DynamicObject)jrx_customer;
    		DynamicObject org = (DynamicObject)jrx_org;
    		QFilter filter=new QFilter("jrx_customer", "=",customer.get("id"));
    			filter.and(new QFilter("jrx_org", "=", org.get("id")));
    		//判断是否为新增单据
    		if(!model.getValue("id").toString().equals("0")) {
    			filter.and(new QFilter("id", "!=", model.getValue("id")));
    		}
    		DynamicObjectCollection infocol = QueryServiceHelper.query("jrx_customerarchives", "id", new QFilter[] { filter });
    		// A match cancels the operation before the status change below, so a rejected save
    		// leaves the form status unchanged.
    		if(infocol.size()>0) {
    			this.getView().showErrorNotification("已存在相同创建组织和客户名称的客户信息档案！");
    			e.setCancel(true);
    			return;
    		}
    		//假如是保存后点提交任则设置成编辑单据状态
    		this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    		afterBindData(e);
        }
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
	    super.afterDoOperation(e);
		String key = e.getOperateKey();
		if("save".equals(key)) {
		}
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		String orgid="";
		String customerid="";
		// Import rows carry reference fields as JSON objects with a number, which is resolved to
		// an id through a database lookup.
		Map<String, Object> data = e.getSourceData();
		if(data.get("jrx_org")==null) {
			// Every message is added at position 0,0 and the checks keep running after a cancel,
			// so a single row can collect several messages.
			e.addCancelMessage(0, 0,"组织未填写");
			e.setCancel(true);
		}else {
			JSONObject orgjson=(JSONObject)data.get("jrx_org");
			Object orgnum= orgjson.get("number");
			//获取组织id
			QFilter ofilter=new QFilter("number", "=", orgnum);
			DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{ofilter});
			if(org.length>0) {
				// If several organizations share the number, the first one loaded is used.
				orgid=org[0].get("id").toString();
			}else {
				e.addCancelMessage(0, 0, "没有编码："+orgnum+"的组织。");
				e.setCancel(true);
			}
		}
		if(data.get("jrx_customer")==null) {
			e.addCancelMessage(0, 0,"客户未填写");
			e.setCancel(true);
		}else {
			JSONObject customerjson=(JSONObject)data.get("jrx_customer");
			Object customernum= customerjson.get("number");
			//获取客户id
			QFilter cfilter=new QFilter("number", "=", customernum);
			DynamicObject[] customer = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[]{cfilter});
			if(customer.length>0) {
				customerid=customer[0].get("id").toString();
			}else {
				e.addCancelMessage(0, 0, "没有编码："+customernum+"的客户。");
				e.setCancel(true);
			}
		}
		//判断是否已存在相同组织和客户的档案
		QFilter filter=new QFilter("jrx_customer", "=",customerid);
		filter.and(new QFilter("jrx_org", "=", orgid));
		DynamicObjectCollection infocol = QueryServiceHelper.query("jrx_customerarchives", "id", new QFilter[] { filter });
		if(infocol.size()>0) {
			e.addCancelMessage(0, 0, "已存在相同创建组织和客户名称的客户信息档案！");
			e.setCancel(true);
			return;
		}
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//假如是保存过的单据，关闭的时候不提示
		Long id = (Long)this.getModel().getValue("id");
		if(id!=0) {
			// For a saved record, turning off the data-change check closes the form without asking
			// whether to keep unsaved changes.
			e.setCheckDataChange(false);
		}
	}
	
}
