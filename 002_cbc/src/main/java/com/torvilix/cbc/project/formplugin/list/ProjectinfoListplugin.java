/*
 * Drives the project info list: its buttons open the matching approval, research, investment,
 * bidding, contract, invoice, item, final-cost and sub-item pages for the chosen project.
 * setFilter narrows the list by a "genre" parameter supplied by whoever opened it.
 * beforeDoOperation stops single-record buttons on wrong selections or classes, and for
 * "updatecontract" totals contract amounts back into each selected project. afterDoOperation maps
 * most operation keys to a target entity and a filter field and calls openpage. openpage stores
 * the target entity id in the page cache under "name", and closedCallBack reads it to open each
 * row picked in that list as a modal bill, then clears it.
 */
package com.torvilix.cbc.project.formplugin.list;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//项目信息中项目立项、招标、合同、发票等按钮打开对应的界面
public class ProjectinfoListplugin extends AbstractListPlugin {
	/* 
	 * 添加过滤条件
	 *获取表单传入的参数genre
	 *
	 *根据该参数为条件对单据进行过滤 
	 * */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The genre parameter is read from this list's own show parameter, so it is whatever the
		// caller set when opening the list.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		//接收传递过来的参数类型
		Object type=parameter.getCustomParam("genre");
		//根据接过来的参数作为过滤条件
		
		//拿到页面的过滤器
		List<QFilter> qFilters =e.getQFilters();
		// A null or empty-string genre leaves the list unfiltered; otherwise only rows whose
		// jrx_class equals the parameter are shown, added to the filter list the framework uses
		// for its query.
		if (type!=null&&!"".equals(type)) {
			//新建一个过滤条件
			QFilter filter=new QFilter("jrx_class", "=", type);
			//添加到页面过滤条件中
			qFilters.add(filter);
		}
		
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		//当前触发的事件
		FormOperate source =(FormOperate) e.getSource();
		//事件关键字
		String key=source.getOperateKey();
		//获得选中的行
		ListSelectedRowCollection data = e.getListSelectedData();
		//对于多选或未选不可操作
		if (data.size()!=1&&(key.equals("check")||key.equals("accounts")||key.equals("subitem"))) {
			// check, accounts and subitem work on one record, so with zero or several selected
			// rows a message is shown and the operation is cancelled before any lookup; other keys
			// are not held by this test.
			this.getView().showMessage("");
			//中断事件抛出
			e.setCancel(true);
			// Returning here skips the per-key class checks below.
			return ;
		}
		
		//对于查看按钮是否可操作进行判断
		if ("check".equals(key)) {
			//获取单据的id
			Object[] keyValues=data.getPrimaryKeyValues();
			//获取到当前单据对象
			QFilter filters=new QFilter("", "=", keyValues[0]);
			//之后进行判断当前单据类型
			DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo","jrx_class",filters.toArray());
			// keyValues has exactly one element here, because the size check above already
			// cancelled any other selection for this key.
			Object object = queryOne.get("jrx_class");
			if (object.equals("")||object.equals("")) {
				
			}else {
				// For check, a class matching neither accepted value shows an error and cancels,
				// so the operation does not go on to afterDoOperation's page opening.
				this.getView().showErrorNotification("");
				//中断事件
				e.setCancel(true);
				return ;
			}
		}else if ("accounts".equals(key)) {
			//获取单据的id
			Object[] keyValues=data.getPrimaryKeyValues();
			//获取到当前单据对象
			QFilter filters=new QFilter("", "=", keyValues[0]);
			//之后进行判断当前单据类型
			DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo","jrx_class",filters.toArray());
			Object object = queryOne.get("jrx_class");
			if (object.equals("")) {
				
			}else {
				// For accounts only one class is accepted; any other class is rejected and the
				// operation cancelled.
				this.getView().showErrorNotification("");
				//中断事件
				e.setCancel(true);
				return ;
			}
		}else if ("subitem".equals(key)) {
			//获取单据的id
			Object[] keyValues=data.getPrimaryKeyValues();
			//获取到当前单据对象
			QFilter filters=new QFilter("", "=", keyValues[0]);
			//之后进行判断当前单据类型
			DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo","number,jrx_class",filters.toArray());
			Object object =queryOne.get("jrx_class");
			
			if (object.equals("")) {
				
			}else {
				// For subitem, the class read from the one selected record must match the accepted
				// value, otherwise the operation is cancelled.
				this.getView().showErrorNotification("");
				//中断事件
				e.setCancel(true);
				return ;
			}
		}else if ("updatecontract".equals(key)) {
			// 获取选中的项目信息
			for (ListSelectedRow listSelectedRow : data) {
				// updatecontract has no single-row restriction and recomputes totals for every
				// selected project in turn.
				Object id = listSelectedRow.getPrimaryKeyValue();
				QFilter filter = new QFilter("jrx_projectno", "=", id);
				// A contract counts for this project if it refers to it directly through
				// jrx_projectno or through a jrx_coninfoproject entry's project number.
				filter.or("jrx_coninfoproject.jrx_projectnumber", "", id);
				// 获取合同信息对象
				DynamicObject[] jrx_contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo",
						"jrx_cstax,jrx_csnotax", filter.toArray());
				// 汇总合同中的jrx_cstax和jrx_csnotax金额
				BigDecimal cstax = new BigDecimal(BigInteger.ZERO);
				// Both totals restart at zero for each project, so a project with no matching
				// contracts has zero written to its total fields.
				BigDecimal csnotax = new BigDecimal(BigInteger.ZERO);
				for (DynamicObject con : jrx_contractinfo) {
					// Null amounts are skipped rather than added; contracts with tax amounts 100,
					// null and 50 give a jrx_procstax of 150.
					if (con.getBigDecimal("jrx_cstax") != null) {
						cstax = cstax.add(con.getBigDecimal("jrx_cstax"));
					}
					if (con.getBigDecimal("jrx_csnotax") != null) {
						csnotax = csnotax.add(con.getBigDecimal("jrx_csnotax"));
					}
				}
				// The project is loaded by primary key and only the two total fields are changed
				// before update writes it back.
				DynamicObject jrx_projectinfo = BusinessDataServiceHelper.loadSingle(id, "jrx_projectinfo");
				jrx_projectinfo.set("jrx_procstax", cstax);
				jrx_projectinfo.set("jrx_procsnotax", csnotax);
				// Each project is written in its own update call inside the loop.
				SaveServiceHelper.update(new DynamicObject[] { jrx_projectinfo });
			}
		}
	}

	/*
	 * 操作完成后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		//获取事件标识
		String key =e.getOperateKey();
			
		/*approval*/
		if ("approval".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			
			ListSelectedRow listFocusRow = source.getListFocusRow();
			listFocusRow.getPrimaryKeyValue();
			// The focused row's number is the value every target list is filtered on through
			// openpage.
			String number=listFocusRow.getNumber();
			QFilter filters=new QFilter("number", "=", number);
			
			// The project's jrx_class is looked up by number to decide which kind of project page
			// to open.
			DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo", "number,jrx_class", filters.toArray());
			Object type=queryOne.get("jrx_class");
			String caption = "";
			// The class picks both the target entity and the field in it that holds the project
			// number; if no branch matches, no page opens.
			if (type.equals("")) {
				String projecttype="jrx_projectapproval";
				String projectno="jrx_projectno";
				openpage(number, projecttype, projectno, caption);
			}else if (type.equals("")) {
				//获取项目类型类型标识
				String projecttype="jrx_researchproject";
				String projectno="jrx_prono";
				openpage(number, projecttype, projectno, caption);
			} else if (type.equals("")) {
				//获取项目类型类型标识
				String projecttype="jrx_investproject";
				String projectno="jrx_project";
				openpage(number, projecttype, projectno, caption);
			}
		}else if ("".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			listFocusRow.getPrimaryKeyValue();
			String number=listFocusRow.getNumber();
			//获取项目类型类型标识
			String projecttype="jrx_bidding";
			// Bidding records are matched on their jrx_project field against the project number.
			String projectno="jrx_project";
			String caption = "";
			openpage(number, projecttype, projectno, caption);
			
		}else if ("contract".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			String number=listFocusRow.getNumber();
			//获取项目类型类型标识
			//利用过滤条件
			String projecttype="jrx_capproval";
			String projectno="";
			String caption = "";
			openpage(number, projecttype, projectno, caption);
		}else if ("invoice".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			String number=listFocusRow.getNumber();
			//获取项目类型类型标识
			String projecttype="jrx_invoiceapply";
			String projectno="jrx_projectnumbers";
			String caption = "";
			openpage(number, projecttype, projectno, caption);
		}else if ("check".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			//获取项目类型类型标识
			Object keyValue=listFocusRow.getPrimaryKeyValue();
			// The primary key finds the class and the number becomes the filter value for the item
			// list.
			String number=listFocusRow.getNumber();
			//获取到当前单据对象
			QFilter filters=new QFilter("", "=", keyValue);
			//之后进行判断当前单据类型
			DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo","jrx_class",filters.toArray());
			Object object = queryOne.get("jrx_class");
			String projecttype = null;
			String projectno=null;
			// The class picks an income item or research item list; both filter paths reach the
			// project number through referenced records' number fields.
			if (object.equals("")) {
				projecttype="jrx_incomeitem";
				projectno="jrx_contractno.jrx_projectno.number";
			}else if (object.equals("")) {
				projecttype="jrx_researchitem";
				projectno="jrx_rsno.number";
			}
			String caption = "";
			openpage(number, projecttype, projectno, caption);
		}else if ("accounts".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			listFocusRow.getPrimaryKeyValue();
			String number=listFocusRow.getNumber();
			//获取项目类型类型标识
			String projecttype="jrx_projectfinalcost";
			// Final cost records are matched through the number of their referenced project.
			String projectno="jrx_projectno.number";
			String caption = "";
			openpage(number, projecttype, projectno, caption);
		}else if ("subitem".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			String number=listFocusRow.getNumber();
			//获取项目类型类型标识
			String projecttype="jrx_projectapproval";
			// Sub-items are project approvals whose parent reference has this project's number.
			String projectno="jrx_parentno.number";
			String caption = "";
			openpage(number, projecttype, projectno, caption);
		}else if ("particulars".equals(key)) {
			//获取当前触发事件
			Donothing source = (Donothing)e.getSource();
			//获取选中的行
			ListSelectedRow listFocusRow = source.getListFocusRow();
			// particulars opens a modal detail form and passes the project number and class as the
			// custom parameters "number" and "type".
			FormShowParameter showParameter=new FormShowParameter();
			showParameter.setFormId("jrx_projectinfolook");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			
			showParameter.setCustomParam("number", listFocusRow.getNumber());
			// The full record is loaded only to read jrx_class for the "type" parameter.
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(listFocusRow.getPrimaryKeyValue(), "jrx_projectinfo");
			showParameter.setCustomParam("type", loadSingle.get("jrx_class"));
			
			getView().showForm(showParameter);
		}
		//结项操作
		if ("theclosed".equals(key)) {
			// theclosed is a separate if outside the chain above and acts on every selected row,
			// not just the focused one.
			Donothing source=(Donothing) e.getSource();
			ListSelectedRowCollection listSelectedData = source.getListSelectedData();
			for (ListSelectedRow listSelectedRow : listSelectedData) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),"jrx_projectinfo");
				// Each selected project gets the new state and is saved on its own.
				loadSingle.set("jrx_projectstate", "");
				//保存于数据库中
				SaveServiceHelper.save(new DynamicObject[] {loadSingle});
			}
		}
	}
	
	/**
	 * 打开对应的列表页面
	 * @param number
	 * @param projecttype
	 * @param no
	 * @param caption
	 */
	public void openpage(String number,String projecttype,String no,String caption) {
		//获取对应的列表
		ListShowParameter listForm=ShowFormHelper.createShowListForm(projecttype, false);
		//设置标题
		listForm.setCaption( caption);
		//利用过滤条件
		//项目编号
		String projectno=no;
		//当前选中的编号编号
		listForm.getListFilterParameter().setFilter( new QFilter(projectno, "=",number));
		
		// The action id "list" routes the list's close event to the matching branch in
		// closedCallBack.
		listForm.setCloseCallBack(new CloseCallBack(this, "list"));
		this.getView().showForm(listForm);
		// The target entity id is cached so closedCallBack knows which form to open rows in; each
		// call replaces the previous value.
		this.getPageCache().put("name", projecttype);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId=e.getActionId();
		if (actionId.equals("list")) {
			//创造选择的行对象
			ListSelectedRowCollection select=(ListSelectedRowCollection) e.getReturnData();
			// Return data is null when the list closes without a selection, so nothing opens,
			// though the cache entry is still removed below.
			if (select!=null) {
				for (ListSelectedRow list : select) {
					BillShowParameter showparameter=new BillShowParameter();
					BusinessDataServiceHelper.loadSingle(list.getPrimaryKeyValue(), this.getPageCache().get("name"));
					showparameter.setPkId(list.getPrimaryKeyValue());
					// The cached entity id from openpage becomes the bill's form id, and each
					// returned row opens as its own modal bill.
					showparameter.setFormId(this.getPageCache().get("name"));
					showparameter.getOpenStyle().setShowType(ShowType.Modal);
					showparameter.setCustomParam("", list.getPrimaryKeyValue());
					this.getView().showForm(showparameter);
				}
			}
		
		}
		
		// The cache entry is removed after every close callback, whatever its action id.
		this.getPageCache().remove("name");
	}

}
