/*
 * Drives the edit form of a purchase quotation bill through platform events, keeping all state in
 * the form's data model rather than in fields of the plugin. On create and bind it picks the
 * organization, shows the panels and tabs that match the purchase type and sourcing mode, tags the
 * bill number, and sets which fields are mandatory. On property changes it fills supplier details,
 * row price totals, scores and chosen-supplier summaries. Clicks bound in registerListener open
 * list pickers tagged with action ids, and closedCallBack dispatches on those ids to copy
 * requisitions, assets, materials, archive bills and users into the header and entries.
 * beforeDoOperation removes matching score rows when a spare supplier is deleted.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

//采购报价单.
public class PurfindsourceBillFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 新增单据
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
		// Runs only for a new bill. It loads the creator's record with its department entry and
		// copies a value from the first department row into org. The load must return at least one
		// record, because index 0 is read without a check. An empty department entry leaves org
		// unchanged.
		super.afterCreateNewData(e);
		Object creatorobj = this.getModel().getValue("creator");
		if(creatorobj!=null) {
			DynamicObject creator = (DynamicObject) creatorobj;
			QFilter filter = new QFilter("", "=", creator.get(""));
			DynamicObject[] userinfoarray = BusinessDataServiceHelper.load("", "entryentity.dpt", new QFilter[] {filter});
			DynamicObject userinfo = userinfoarray[0];
			Object entryobj = userinfo.get("entryentity");
			if(entryobj!=null) {
				DynamicObjectCollection entrycol = (DynamicObjectCollection)entryobj;
				if(entrycol.size()>0) {
					this.getModel().setValue("org",entrycol.get(0).get(""));
				}
			}
		}
	}		
	
	/**
	 * 绑定数据
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Re-applies the view state each time data is bound, so a reopened bill shows the same
		// panels as while it was edited. Each purchase-type match shows one of three panels, hides
		// the other two and deletes the entries that belong to the hidden panels.
		super.afterBindData(e);
		//采购类型
		Object purtype = this.getModel().getValue("jrx_purtype");
		if(purtype!=null) {
			if(purtype.equals("")) {
				this.getView().setVisible(true, new String[] { "jrx_advconap" });
				this.getView().setVisible(false, new String[] { "jrx_advconap1" });
				this.getView().setVisible(false, new String[] { "jrx_advconap8" });
				this.getModel().deleteEntryData("jrx_serverentity");
				this.getModel().deleteEntryData("jrx_assetentry");
			}
			if(purtype.equals("")) {
				this.getView().setVisible(true, new String[] { "jrx_advconap1" });
				this.getView().setVisible(false, new String[] { "jrx_advconap" });
				this.getView().setVisible(false, new String[] { "jrx_advconap8" });
				this.getModel().deleteEntryData("jrx_materialentity");
				this.getModel().deleteEntryData("jrx_assetentry");
			}
			if(purtype.equals("")) {
				this.getView().setVisible(true, new String[] { "jrx_advconap8" });
				this.getView().setVisible(false, new String[] { "jrx_advconap" });
				this.getView().setVisible(false, new String[] { "jrx_advconap1" });
				this.getModel().deleteEntryData("jrx_materialentity");
				this.getModel().deleteEntryData("jrx_serverentity");
			}
		}
		//寻源方式
		Object jrx_findtype = this.getModel().getValue("jrx_findtype");
		if(jrx_findtype!=null) {
			if(jrx_findtype.equals("")) {//比价
				this.getView().setVisible(true, new String[] { "jrx_pricelap" });
				this.getView().setVisible(false, new String[] { "jrx_scorelap" });
				this.getView().setVisible(false, new String[] { "jrx_bidlap" });
				setbillno("-01");
			}
			if(jrx_findtype.equals("")) {//评分
				this.getView().setVisible(false, new String[] { "jrx_pricelap" });
				this.getView().setVisible(true, new String[] { "jrx_scorelap" });
				this.getView().setVisible(false, new String[] { "jrx_bidlap" });
				setbillno("-02");
			}
			if(jrx_findtype.equals("")) {//竞价
				this.getView().setVisible(false, new String[] { "jrx_pricelap" });
				this.getView().setVisible(false, new String[] { "jrx_scorelap" });
				this.getView().setVisible(true, new String[] { "jrx_bidlap" });
				setbillno("-03");
			}
		}	
		// vendorpf and purway only set mandatory flags from values already in the model, so they
		// run after the visibility and bill-number steps.
		vendorpf();
		purway();
	}
	
	/**
	 * 改变值
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		// Dispatches on the changed field's name. Only the first entry of the change set is read,
		// so its new value and row index stand for the whole change.
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object obj = changeSet[0].getNewValue();
		if(propertyName.equals("jrx_purtype")) {//当采购类型改变时，清空关联字段值及明细
			//采购类型
			this.getModel().deleteEntryData("jrx_materialentity");//物料
			this.getModel().deleteEntryData("jrx_serverentity");//服务
			this.getModel().deleteEntryData("jrx_assetentry");//资产
			this.getModel().setValue("jrx_purreq",null);//采购申请单
			this.getModel().setValue("jrx_findamountsum",null);//寻源品目金额
			this.getModel().setValue("jrx_purreqorg",null);//申请组织
			this.getModel().setValue("jrx_purchaseuser",null);//申请人
			this.getModel().setValue("jrx_bidproject",null);//寻源项目
			this.getModel().setValue("jrx_itemamount",null);//立项金额合计
			this.getModel().setValue("jrx_purfilebill",null);//采购归档单
			this.getModel().setValue("jrx_isoutbid",false);//是否经过外部立项评估投标
			this.getModel().setValue("jrx_bidname",null);//中标名称
			
			// Unlike afterBindData, this branch only toggles visibility, because the entries were
			// already emptied above. The fourth check shows both the material and service panels
			// and hides the asset panel.
			if(obj!=null) {
				if(obj.equals("")) {
					this.getView().setVisible(true, new String[] { "jrx_advconap" });
					this.getView().setVisible(false, new String[] { "jrx_advconap1" });
					this.getView().setVisible(false, new String[] { "jrx_advconap8" });
				}
				if(obj.equals("")) {
					this.getView().setVisible(true, new String[] { "jrx_advconap1" });
					this.getView().setVisible(false, new String[] { "jrx_advconap" });
					this.getView().setVisible(false, new String[] { "jrx_advconap8" });
				}
				if(obj.equals("")) {
					this.getView().setVisible(true, new String[] { "jrx_advconap8" });
					this.getView().setVisible(false, new String[] { "jrx_advconap" });
					this.getView().setVisible(false, new String[] { "jrx_advconap1" });
				}
				if(obj.equals("")) {
					this.getView().setVisible(false, new String[] { "jrx_advconap8" });
					this.getView().setVisible(true, new String[] { "jrx_advconap" });
					this.getView().setVisible(true, new String[] { "jrx_advconap1" });
				}
			}
			
		}
		if(propertyName.equals("jrx_findtype")) {//当寻源方式改变时，显示可编辑的Tab
			if(obj!=null) {
				if(obj.equals("")) {//比价
					this.getView().setVisible(true, new String[] { "jrx_pricelap" });
					this.getView().setVisible(false, new String[] { "jrx_scorelap" });
					this.getView().setVisible(false, new String[] { "jrx_bidlap" });
					setbillno("-01");
					//删除评分和竞价的前端分录
					this.getModel().deleteEntryData("jrx_scoreentity");
					this.getModel().deleteEntryData("jrx_bidentity");
				}
				if(obj.equals("")) {//评分
					this.getView().setVisible(false, new String[] { "jrx_pricelap" });
					this.getView().setVisible(true, new String[] { "jrx_scorelap" });
					this.getView().setVisible(false, new String[] { "jrx_bidlap" });
					setbillno("-02");
				}
				if(obj.equals("")) {//竞价
					this.getView().setVisible(false, new String[] { "jrx_pricelap" });
					this.getView().setVisible(false, new String[] { "jrx_scorelap" });
					this.getView().setVisible(true, new String[] { "jrx_bidlap" });
					setbillno("-03");
				}
			}
			// Mandatory flags follow the sourcing mode, so they are recomputed after every change
			// of it.
			vendorpf();
		}
		if(propertyName.equals("jrx_purprice")||propertyName.equals("jrx_priceqty")) {
			// Recomputes the row total from both fields of the same row, and a missing value
			// counts as zero. Price 12.50 and quantity 4 give 50.00, and a cleared quantity gives
			// 0. Values are parsed from their string form, so the product keeps their decimal
			// scale.
			int rowIndex = changeSet[0].getRowIndex();
			BigDecimal price = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			Object priceobj = this.getModel().getValue("jrx_purprice", rowIndex);
			Object qtyobj = this.getModel().getValue("jrx_priceqty", rowIndex);
			if(priceobj!=null) {
				price = new BigDecimal(priceobj.toString());
			}
			if(qtyobj!=null) {
				qty = new BigDecimal(qtyobj.toString());
			}
			// Writing jrx_purpricesum through the model raises a change on that field, which the
			// jrx_purpricesum branch below handles by refreshing the header total.
			this.getModel().setValue("jrx_purpricesum", price.multiply(qty), rowIndex);
		}
		//评分寻源方式
		if(propertyName.equals("jrx_scoresup")) {
			// Copies the chosen supplier's name into the same row, or clears it when the supplier
			// is removed.
			int rowIndex = changeSet[0].getRowIndex();
			Object sup = changeSet[0].getNewValue();
			if(sup!=null) {
				DynamicObject supinfo = (DynamicObject)sup;
				this.getModel().setValue("jrx_scoresupname", supinfo.get("name"), rowIndex);
			}else {
				this.getModel().setValue("jrx_scoresupname",null, rowIndex);
			}
		}
		if(propertyName.equals("jrx_tlscore")||propertyName.equals("jrx_busiscore")) {
			int rowIndex = changeSet[0].getRowIndex();
			// Adds the technical and business scores as doubles, and a missing score counts as
			// zero. For example, 35.5 and 50 give 85.5.
			double tl = 0.00;
			double busi = 0.00;
			Object tlobj = this.getModel().getValue("jrx_tlscore", rowIndex);
			Object busiobj = this.getModel().getValue("jrx_busiscore", rowIndex);
			if(tlobj!=null) {
				tl = Double.parseDouble(tlobj.toString());
			}
			if(busiobj!=null) {
				busi = Double.parseDouble(busiobj.toString());
			}
			this.getModel().setValue("jrx_sumscore", tl+busi);
		}
		//竞价寻源方式
		if(propertyName.equals("jrx_sparebidsup")) {
			// Fills the name, contact, phone and email columns from the supplier's name, linkman,
			// bizpartner_phone and postal_code fields. All four are cleared together, so a row
			// never keeps details of a previous supplier.
			int rowIndex = changeSet[0].getRowIndex();
			Object sup = changeSet[0].getNewValue();
			if(sup!=null) {
				DynamicObject supinfo = (DynamicObject)sup;
				this.getModel().setValue("jrx_sparebidsupname", supinfo.get("name"), rowIndex);
				this.getModel().setValue("jrx_sparebidsupman", supinfo.get("linkman"), rowIndex);
				this.getModel().setValue("jrx_sparebidsupphone", supinfo.get("bizpartner_phone"), rowIndex);
				this.getModel().setValue("jrx_sparebidsupemail", supinfo.get("postal_code"), rowIndex);
			}else {
				this.getModel().setValue("jrx_sparebidsupname", null, rowIndex);
				this.getModel().setValue("jrx_sparebidsupman", null, rowIndex);
				this.getModel().setValue("jrx_sparebidsupphone", null, rowIndex);
				this.getModel().setValue("jrx_sparebidsupemail", null, rowIndex);
			}
		}
		if(propertyName.equals("jrx_bidsup")) {
			int rowIndex = changeSet[0].getRowIndex();
			Object sup = changeSet[0].getNewValue();
			if(sup!=null) {
				DynamicObject supinfo = (DynamicObject)sup;
				this.getModel().setValue("jrx_bidsupname", supinfo.get("name"), rowIndex);
			}else {
				this.getModel().setValue("jrx_bidsupname",null, rowIndex);
			}
		}
		if(propertyName.equals("jrx_result")) {//选定结果更新供应商选定框
			// The three result fields share resultSelect. Each passes its own entry, flag column,
			// name column and summary field.
			resultSelect("jrx_priceentity","jrx_result","jrx_suppliername","jrx_pricesupselect");
		}
		if(propertyName.equals("jrx_scoreresult")) {
			resultSelect("jrx_scoreentity","jrx_scoreresult","jrx_scoresupname","jrx_sparesupselect");
		}
		if(propertyName.equals("jrx_bidresult")) {
			resultSelect("jrx_bidentity","jrx_bidresult","jrx_bidsupname","jrx_bidsupselect");
		}
		//竞价-备选供应商
		if(propertyName.equals("jrx_sparesup")) {
			// Spare supplier rows copy the same four supplier fields as the bid spare supplier
			// branch above, into their own columns.
			int rowIndex = changeSet[0].getRowIndex();
			Object sup = changeSet[0].getNewValue();
			if(sup!=null) {
				DynamicObject supinfo = (DynamicObject)sup;
				this.getModel().setValue("jrx_sparesupname", supinfo.get("name"), rowIndex);
				this.getModel().setValue("jrx_sparesuplinkman", supinfo.get("linkman"), rowIndex);
				this.getModel().setValue("jrx_sparesupphone", supinfo.get("bizpartner_phone"), rowIndex);
				this.getModel().setValue("jrx_sparesupmail", supinfo.get("postal_code"), rowIndex);
			}else {
				this.getModel().setValue("jrx_sparesupname",null, rowIndex);
				this.getModel().setValue("jrx_sparesuplinkman", null, rowIndex);
				this.getModel().setValue("jrx_sparesupphone", null, rowIndex);
				this.getModel().setValue("jrx_sparesupmail", null, rowIndex);
			}
		}
		//选定供应商带出供应商相关信息
		if(propertyName.equals("jrx_supplier")) {
			// The chosen supplier fills the name, contact and phone columns of the same price row,
			// and all three are cleared together.
			int rowIndex = changeSet[0].getRowIndex();
			Object sup = changeSet[0].getNewValue();
			if(sup!=null) {
				DynamicObject supinfo = (DynamicObject)sup;
				this.getModel().setValue("jrx_suppliername", supinfo.get("name"), rowIndex);
				this.getModel().setValue("jrx_supplierlinkman", supinfo.get("linkman"), rowIndex);
				this.getModel().setValue("jrx_supplierphone", supinfo.get("bizpartner_phone"), rowIndex);
			}else {
				this.getModel().setValue("jrx_suppliername",null, rowIndex);
				this.getModel().setValue("jrx_supplierlinkman",null, rowIndex);
				this.getModel().setValue("jrx_supplierphone",null, rowIndex);
			}
		}
		//寻源项目加载寻源项目关联立项字段给寻源项目字段赋值
		if("jrx_sourcebidprojects".equals(propertyName)) {
			// Only the first selected project is mirrored into the single-valued jrx_bidproject;
			// later ones stay only in the multi-select field. Emptying the multi-select leaves
			// jrx_bidproject as it was.
			DynamicObjectCollection sourcebidprojects = (DynamicObjectCollection) this.getModel().getValue("jrx_sourcebidprojects");//寻源项目
			if(sourcebidprojects.size()>0) {
				this.getModel().setValue("jrx_bidproject",sourcebidprojects.get(0).getDynamicObject("fbasedataid"));//寻源项目
			}
		}
		//网采
		if("jrx_purway".equals(propertyName)) {
			// A change of jrx_purway re-evaluates whether the tax flag and the total are
			// mandatory.
			purway();
		}
		//总报价合计
		if("jrx_purpricesum".equals(propertyName)) {
			// Both the row totals and the tax flag feed purpricesum, so the header total stays in
			// step with either of them.
			purpricesum();
		}
		//是否含税
		if("jrx_ispurchase".equals(propertyName)) {
			purpricesum();
		}
	}
	
	/**
	 * Tags the bill number with a sourcing-mode suffix. Numbers of 15 characters or fewer get the
	 * tag inserted after the first two characters, so AB1234 with -01 becomes AB-011234. Longer
	 * numbers have characters 2 to 4 replaced instead, so AB-01123456789012 with -02 becomes
	 * AB-02123456789012. billno must be non-null.
	 */
	public void setbillno(String type) {
		String billno = (String)this.getModel().getValue("billno");
		if(billno.length()>15) {
			String newbillno = billno.substring(0, 2)+type+billno.substring(5, billno.length());
			this.getModel().setValue("billno", newbillno);
		}else {
			String newbillno = billno.substring(0, 2)+type+billno.substring(2, billno.length());
			this.getModel().setValue("billno", newbillno);
		}
	}
	
	/**
	 * Builds a comma-separated list of supplier names from the rows whose flag column equals
	 * Boolean true and whose name is non-blank. It drops repeated names, keeps first-seen order
	 * and writes the list to the summary field. Rows A(true), B(false), A(true), C(true) give A,C,
	 * and no match writes an empty string. Every row's flag must be non-null, because equals is
	 * called on it.
	 */
	public void resultSelect(String entryentity,String result,String supname,String select) {
		List<String> list = new ArrayList<String>();
		String str="";
		DynamicObjectCollection entrycol = this.getModel().getEntryEntity(entryentity);
		for(int i=0;i<entrycol.size();i++) {
			DynamicObject entry = entrycol.get(i);
			if(entry.get(result).equals(true)&&(entry.get(supname)!=null&&!entry.get(supname).toString().equals(""))) {
				list.add(entry.get(supname).toString());
			}
		}
		if(list.size()>0) {//去重
			List<String> collect = list.stream().distinct().collect(Collectors.toList());
			for(int i=0;i<collect.size();i++) {
				str = str+collect.get(i)+",";
			}
		}
		// Removes the trailing comma left by the join loop.
		if(str.length()>0) {
			str = str.substring(0, str.length() -1);
		}
		this.getModel().setValue(select,str);
	}

	/**
	 * Handles clicks on the keys bound in registerListener. Most branches open a list picker
	 * tagged with an action id through CloseCallBack, and closedCallBack dispatches on that id.
	 * The id strings used here and there must therefore match.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		ListShowParameter showParameter = null;
		
		IDataModel model = this.getModel();
		if ("jrx_purreq".equals(key)) {
			Object value = model.getValue("jrx_purtype");
			// With no purchase type set, the user only gets a tip. One type value opens the asset
			// requisition list, and every other value opens the general requisition list.
			if(value == null || value.equals("")) {
				this.getView().showTipNotification("");
			}else if(value.equals("")) {
				showParameter = ShowFormHelper.createShowListForm("jrx_assetpurreqbill", true);
				showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqbill"));
				getView().showForm(showParameter);
			}else {
				showParameter = ShowFormHelper.createShowListForm("jrx_purreqbill", true);
				
				//不允许选择单据状态为开立中的单子
				QFilter filter = new QFilter("billstatus", "=","");
				List<Long> intheprocess = intheprocess();
				if(intheprocess.size()>0) {
					filter.or(new QFilter("","",intheprocess));
				}
				
				if(value.equals("")) {//货物类直接购买带出
					filter.and(new QFilter("jrx_purtype", "=", ""));
				}
				if(value.equals("")) {//服务一体化直接购买带出
					filter.and(new QFilter("jrx_purtype", "=", ""));
				}
				if(value.equals("")) {//服务采购单-直接购买带出
					filter.and(new QFilter("jrx_purtype", "=", ""));
				}
				showParameter.getListFilterParameter().setFilter(filter);
				showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbill"));
				getView().showForm(showParameter);
			}
		}
		if("jrx_material".equals(key)){
			// Opens a plain material picker with no filter. Its result is handled by the
			// bd_material branch of closedCallBack.
			showParameter = ShowFormHelper.createShowListForm("bd_material",false);	
			showParameter.setCloseCallBack(new CloseCallBack(this, "bd_material"));
			getView().showForm(showParameter);
		}
		//评分寻源方式-物料下面的F7
		if("jrx_scorematerial".equals(key)) {
			// Limits the picker to materials already listed in the material entry. Each row's
			// material number is looked up in bd_material, and one field of every match is
			// collected. With no usable rows the filter compares against null, so an empty entry
			// still applies a filter rather than none.
			showParameter = ShowFormHelper.createShowListForm("bd_material",false);
			DynamicObjectCollection materialentry = this.getModel().getEntryEntity("jrx_materialentity");
			List<String> listid = new ArrayList<>();
			for(int i=0;i<materialentry.size();i++) {
				DynamicObject entry = materialentry.get(i);
				Object materialobj = entry.get("jrx_material");
				if(materialobj!=null&&!materialobj.toString().equals("")) {
					QFilter qFilter = new QFilter("number", "=",materialobj.toString() );
					DynamicObject[] materialcol = BusinessDataServiceHelper.load("bd_material", "", qFilter.toArray());
					for(int j=0;j<materialcol.length;j++) {
						DynamicObject material = materialcol[j];
						listid.add(material.get("").toString());
					}
				}
			}
			if(listid.size()>0) {
				String[] array = new String[listid.size()];
				listid.toArray(array);
				QFilter f7qFilter = new QFilter("","",array);
				showParameter.getListFilterParameter().setFilter(f7qFilter);
			}else {
				showParameter.getListFilterParameter().setFilter(new QFilter("", "=", null));
			}
	        showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_scorematerial"));
			getView().showForm(showParameter);
		}
		if("jrx_pricematerial".equals(key)) {//根据物料寻源方式的物料信息过滤物料F7
			// Uses the same material filter as the score picker, but the result is written to
			// jrx_pricematerial.
			showParameter = ShowFormHelper.createShowListForm("bd_material",false);
			DynamicObjectCollection materialentry = this.getModel().getEntryEntity("jrx_materialentity");
			List<String> listid = new ArrayList<>();
			for(int i=0;i<materialentry.size();i++) {
				DynamicObject entry = materialentry.get(i);
				Object materialobj = entry.get("jrx_material");
				if(materialobj!=null&&!materialobj.toString().equals("")) {
					QFilter qFilter = new QFilter("number", "=",materialobj.toString() );
					DynamicObject[] materialcol = BusinessDataServiceHelper.load("bd_material", "", qFilter.toArray());
					for(int j=0;j<materialcol.length;j++) {
						DynamicObject material = materialcol[j];
						listid.add(material.get("").toString());
					}
				}
			}
			if(listid.size()>0) {
				String[] array = new String[listid.size()];
				listid.toArray(array);
				QFilter f7qFilter = new QFilter("","",array);
				showParameter.getListFilterParameter().setFilter(f7qFilter);
			}else {
				showParameter.getListFilterParameter().setFilter(new QFilter("", "=", null));
			}
	        showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_pricematerial"));
			getView().showForm(showParameter);
		}
		if("jrx_purfilebill".equals(key)) {//F7选择采购归档表
			showParameter = ShowFormHelper.createShowListForm("jrx_purfilebillf7",false);	
			showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purfilebillf7"));
			getView().showForm(showParameter);
		}
		if("".equals(key)) {//弹出用户列表选择专家
			// Opens a multi-select list in a 900 by 600 inline window. The matching branch of
			// closedCallBack turns each selected record into a row of jrx_zjentity.
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("", true, 0, true);
			StyleCss styleCss=new StyleCss();
			styleCss.setWidth("900");
			styleCss.setHeight("600");
			createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
			createShowListForm.setCaption("");
			createShowListForm.setCloseCallBack(new CloseCallBack(this, ""));
			this.getView().showForm(createShowListForm);
		}
		if("jrx_openpurchase".equals(key)) {//打开采购申请单
			// Chooses which requisition form to open from the purchase type. jrx_purreq holds bill
			// numbers joined by commas, and String.split drops the trailing empty piece, so PR001,
			// gives one number and PR001,PR002, gives two. One number opens that bill read-only in
			// a new tab. Several numbers open a list filtered to them, and the selection there is
			// handled as billListSelect.
			String type = "";
			Object purtype = this.getModel().getValue("jrx_purtype");
			if("".equals(purtype)) {
				type = "jrx_assetpurreqbill";
			}else {
				type = "jrx_purreqbill";
			}
			String purchasenum = (String)this.getModel().getValue("jrx_purreq");
			if(purchasenum!=null) {
			    String[] split = purchasenum.split(",");
			    if(split.length==1) {
			    	QFilter qFilter = new QFilter("billno", "=",split[0]);
					DynamicObject purreqbillf7 = BusinessDataServiceHelper.loadSingle(type, "",qFilter.toArray());
					if(purreqbillf7!=null) {
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setPkId(purreqbillf7.getPkValue());// 打开已选的订单
						billShowParameter.setFormId(type);// 订单
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在新标签页打开
						billShowParameter.setStatus(OperationStatus.VIEW);// 查看状态
						this.getView().showForm(billShowParameter);
					}else {
						this.getView().showTipNotification("");
					}
			    }else if(split.length>1) {
			    	showParameter = ShowFormHelper.createShowListForm(type, false);
					showParameter.setCloseCallBack(new CloseCallBack(this, "billListSelect"));
					QFilter qFilter = new QFilter("billno", "", split);
					showParameter.getListFilterParameter().setFilter(qFilter);
					this.getView().showForm(showParameter);
			    }
			}
		}else if("jrx_openpurfilebill".equals(key)) {//打开采购归档单
			// Looks up the archive bill by its number and opens it read-only in a new tab. An
			// empty field does nothing, and an unknown number shows a tip.
			String purfilebill = (String)this.getModel().getValue("jrx_purfilebill");
			if(!StringUtils.isEmpty(purfilebill)) {
				QFilter qFilter = new QFilter("billno", "=",purfilebill );
				DynamicObject purfilebillf7 = QueryServiceHelper.queryOne("jrx_purfilebill", "", qFilter.toArray());
				if(purfilebillf7!=null) {
					BillShowParameter billShowParameter = new BillShowParameter();
					billShowParameter.setPkId(purfilebillf7.get(""));// 打开已选的订单
					billShowParameter.setFormId("jrx_purfilebill");// 订单
					billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在新标签页打开
					billShowParameter.setStatus(OperationStatus.VIEW);// 查看状态
					this.getView().showForm(billShowParameter);
				}else {
					this.getView().showTipNotification("");
				}
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedEvent) {// F7返回的数据
		// Receives picker results. When rows are returned, obj is preloaded from the first
		// selected key: the two material pickers load from bd_material, billListSelect loads
		// nothing, and every other id is used as the entity name. Each later branch checks its own
		// action id.
		super.closedCallBack(closedEvent);
		String actionId = closedEvent.getActionId();
		Object returnData = closedEvent.getReturnData();
		DynamicObject obj = new DynamicObject();
		if (returnData != null) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			Object id = selectedRows.getPrimaryKeyValues()[0];
			if("jrx_pricematerial".equals(actionId)||"jrx_scorematerial".equals(actionId)) {
				obj = BusinessDataServiceHelper.loadSingle(id,"bd_material");
			}else if(!"billListSelect".equals(actionId)) {
			    obj = BusinessDataServiceHelper.loadSingle(id,actionId);
			}
		}
		if("billListSelect".equals(actionId)&&returnData!=null) {
			// Opens the first chosen requisition modally and read-only. The form id depends on the
			// current purchase type.
			String type = "";
			Object purtype = this.getModel().getValue("jrx_purtype");
			if("".equals(purtype)) {
				type = "jrx_assetpurreqbill";
			}else {
				type = "jrx_purreqbillf7";
			}
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			Object id = selectedRows.getPrimaryKeyValues()[0];
			
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setPkId(id);// 打开已选的订单
			billShowParameter.setFormId(type);// 订单
			billShowParameter.getOpenStyle().setShowType(ShowType.Modal);// 以模态窗口打开
			billShowParameter.setStatus(OperationStatus.VIEW);// 查看状态
			this.getView().showForm(billShowParameter);
		}
		// Rebuilds the bill from one or more general requisitions. The material, requisition and
		// service entries are cleared first, then each selected bill is loaded and its data
		// appended, while totals and lists for the header are collected.
		if ("jrx_purreqbill".equals(actionId)&&returnData != null) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			this.getModel().deleteEntryData("jrx_materialentity");//物料
			this.getModel().deleteEntryData("jrx_purreqsent");//采购申请单分录
			this.getModel().deleteEntryData("jrx_serverentity");//服务
			String purbilln = "";
			BigDecimal findamountsum = BigDecimal.ZERO;
			List<Long> projectlist = new ArrayList<>();
			BigDecimal peojectmoney = BigDecimal.ZERO;
			for (int rows=0;rows < selectedRows.size();rows++) {
				Object id = selectedRows.getPrimaryKeyValues()[rows];
				if("jrx_pricematerial".equals(actionId)||"jrx_scorematerial".equals(actionId)) {
					obj = BusinessDataServiceHelper.loadSingle(id,"bd_material");
				}else {
				    obj = BusinessDataServiceHelper.loadSingle(id,actionId);
				}
				// Every number is followed by a comma, so two bills give PR001,PR002, and the
				// trailing comma is kept in jrx_purreq.
				purbilln += obj.getString("billno") + ",";
				//项目来源
				Object entryobj= obj.get("jrx_projectentry");
				if(entryobj!=null) {
					BigDecimal pjtotalsum = BigDecimal.ZERO;
					DynamicObjectCollection entrycol= (DynamicObjectCollection)entryobj;	
					for(int i=0;i<entrycol.size();i++) {
						DynamicObject entry = entrycol.get(i);
						BigDecimal pjtotal = BigDecimal.ZERO;
						// A null or unparsable amount counts as zero, so project rows of 100.00,
						// empty and 50.5 sum to 150.50.
						try {
							pjtotal = new BigDecimal(entry.get("jrx_thistotaltax").toString());
						}catch(Exception ex) {
							pjtotal = BigDecimal.ZERO;
						}
						pjtotalsum = pjtotalsum.add(pjtotal);
					}
					findamountsum = findamountsum.add(pjtotalsum);//采购申请单合计值('此次金额含税合计'之和)
					//采购申请数据转入到采购申请单
					if(rows==0) {
						if("".equals(obj.get("jrx_purtype"))) {
							this.getModel().setValue("jrx_purtype", "");
						}else {
							this.getModel().setValue("jrx_purtype",obj .get("jrx_purtype"));
						}
						this.getModel().setValue("jrx_purway", obj.get("jrx_purway"));//采购方式
						this.getModel().setValue("jrx_purreqorg", obj.get("org.name"));//申请组织
						this.getModel().setValue("jrx_purchaseuser", obj.get("creator"));//申请人
					}
					// Each bill that has a project entry gets one row in jrx_purreqsent recording
					// its organization, creator and number.
					int purreqsent = this.getModel().createNewEntryRow("jrx_purreqsent");//采购申请单分录
					this.getModel().setValue("jrx_purorg", obj.get("org.name"),purreqsent);//申请组织
					this.getModel().setValue("jrx_puruser", obj.get("creator"),purreqsent);//申请人
					this.getModel().setValue("jrx_purreqnumber", obj.get("billno"),purreqsent);//采购申请编号
				}
				
				//带出采购申请单物料信息
				Object purtype = obj.get("jrx_purtype");
				// Entries are copied according to the requisition's own purchase type: one value
				// copies materials, another copies services, and a third copies both. Each copied
				// row keeps the ids of its source bill and source row in the jrx_mpurreqid and
				// jrx_mentrypurreqid columns, or in the jrx_spurreqid and jrx_sentrypurreqid
				// columns. The requisition's jrx_purtype must be non-null, because equals is
				// called on it.
				if(purtype.equals("")) {
					Object mentryobj= obj.get("jrx_materialentity");
					DynamicObjectCollection mentrycol= (DynamicObjectCollection)mentryobj;
					for(int i=0;i<mentrycol.size();i++) {
						DynamicObject mentry = mentrycol.get(i);
						int row = this.getModel().createNewEntryRow("jrx_materialentity");
						this.getModel().setValue("jrx_material", mentry.get("jrx_material"),row);//物料编号
						this.getModel().setValue("jrx_materialname", mentry.get("jrx_materialname"),row);//物料名称
						this.getModel().setValue("jrx_model", mentry.get("jrx_model"),row);//规格型号
						this.getModel().setValue("", mentry.get(""),row);//单位
						this.getModel().setValue("", mentry.get(""),row);//计划数量
						this.getModel().setValue("jrx_budgetamount", mentry.get("jrx_budgetamount"),row);//预算金额
						
						this.getModel().setValue("jrx_mpurreqid", obj.get(""),row);//关联采购申请单上的主键ID
						this.getModel().setValue("jrx_mentrypurreqid", mentry.get(""),row);//关联采购申请物料分录上的主键ID
					}
				}
				//带出采购申请单服务信息
				if(purtype.equals("")) {
					Object sentryobj= obj.get("jrx_serverentity");
					DynamicObjectCollection sentrycol= (DynamicObjectCollection)sentryobj;
					for(int i=0;i<sentrycol.size();i++) {
						DynamicObject sentry = sentrycol.get(i);
						int row = this.getModel().createNewEntryRow("jrx_serverentity");
						this.getModel().setValue("jrx_busitype", sentry.get("jrx_busitype"),row);//业务类型编码
						this.getModel().setValue("jrx_reqservertxt", sentry.get("jrx_reqservertxt"),row);//业务说明
						this.getModel().setValue("jrx_budgetseramount", sentry.get("jrx_budgetseramount"),row);//预算金额
						
						this.getModel().setValue("jrx_spurreqid", obj.get(""),row);//关联采购申请单上的主键ID
						this.getModel().setValue("jrx_sentrypurreqid", sentry.get(""),row);//关联采购申请服务分录上的主键ID
					}
				}
				if("".equals(purtype)) {//采购申请单-自定义采购申请单
					Object mentryobj= obj.get("jrx_materialentity");
					DynamicObjectCollection mentrycol= (DynamicObjectCollection)mentryobj;
					for(int i=0;i<mentrycol.size();i++) {
						DynamicObject mentry = mentrycol.get(i);
						int row = this.getModel().createNewEntryRow("jrx_materialentity");
						this.getModel().setValue("jrx_material", mentry.get("jrx_material"),row);//物料编号
						this.getModel().setValue("jrx_materialname", mentry.get("jrx_materialname"),row);//物料名称
						this.getModel().setValue("jrx_model", mentry.get("jrx_model"),row);//规格型号
						this.getModel().setValue("", mentry.get(""),row);//单位
						this.getModel().setValue("", mentry.get(""),row);//计划数量
						this.getModel().setValue("jrx_budgetamount", mentry.get("jrx_budgetamount"),row);//预算金额
						
						this.getModel().setValue("jrx_mpurreqid", obj.get(""),row);//关联采购申请单上的主键ID
						this.getModel().setValue("jrx_mentrypurreqid", mentry.get(""),row);//关联采购申请物料分录上的主键ID
					}
					Object sentryobj= obj.get("jrx_serverentity");
					DynamicObjectCollection sentrycol= (DynamicObjectCollection)sentryobj;
					for(int i=0;i<sentrycol.size();i++) {
						DynamicObject sentry = sentrycol.get(i);
						int row = this.getModel().createNewEntryRow("jrx_serverentity");
						this.getModel().setValue("jrx_busitype", sentry.get("jrx_busitype"),row);//业务类型编码
						this.getModel().setValue("jrx_reqservertxt", sentry.get("jrx_reqservertxt"),row);//业务说明
						this.getModel().setValue("jrx_budgetseramount", sentry.get("jrx_budgetseramount"),row);//预算金额
						
						this.getModel().setValue("jrx_spurreqid", obj.get(""),row);//关联采购申请单上的主键ID
						this.getModel().setValue("jrx_sentrypurreqid", sentry.get(""),row);//关联采购申请服务分录上的主键ID
					}
				}
				// The first bill's first project row sets jrx_bidproject. The archive bill whose
				// jrx_purreq equals that bill's number then supplies the archive number, the
				// external-bid flag and the winning name.
				DynamicObjectCollection projectentry = obj.getDynamicObjectCollection("jrx_projectentry");
				if(rows==0) {
					if(projectentry!=null&&projectentry.size()>0) {
						this.getModel().setValue("jrx_bidproject", projectentry.get(0).get("jrx_projectinfo"));
						QFilter filter = new QFilter("jrx_purreq", "=", obj.get("billno"));
						DynamicObjectCollection purfilebill = QueryServiceHelper.query("jrx_purfilebill", "billno,jrx_bidname,jrx_isout", filter.toArray());
						if(purfilebill!=null && purfilebill.size()>0) {
							this.getModel().setValue("jrx_purfilebill", purfilebill.get(0).get("billno"));
							this.getModel().setValue("jrx_isoutbid", purfilebill.get(0).get("jrx_isout"));
							this.getModel().setValue("jrx_bidname", purfilebill.get(0).get("jrx_bidname"));
						}
					}
				}
				// Project ids from all bills go into the multi-select list, and every project
				// row's jrx_pjamount is added to the total even when it has no project. For
				// example, two bills with 30 and 20 give 50.
				for(DynamicObject project:projectentry) {
					if(project.getDynamicObject("jrx_projectinfo")!=null)
						projectlist.add(project.getDynamicObject("jrx_projectinfo").getLong(""));
				    peojectmoney = peojectmoney.add(project.getBigDecimal("jrx_pjamount"));
				}
			}
			// Header totals are written once, after every selected bill has been merged.
			this.getModel().setValue("jrx_findamountsum", findamountsum);//采购申请单合计值('此次金额含税合计'之和)
			this.getModel().setValue("jrx_purreq", purbilln);//采购申请单字段的注册长文本
			this.getModel().setValue("jrx_sourcebidprojects",projectlist.toArray());//寻源项目
			this.getModel().setValue("jrx_itemamount",peojectmoney);//立项金额合计
		}else if("jrx_assetpurreqbill".equals(actionId)) {//对应采购申请单-直接购买或采购需求单关联-直接购买
			// Asset requisitions replace only the asset entry. jrx_purreqorg is set from every
			// selected bill, so the last bill's department is the value that remains.
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			if (returnData != null) {
				String purbilln = "";
				IDataModel model = this.getModel();
				model.deleteEntryData("jrx_assetentry");//资产
				BigDecimal findamountsum = BigDecimal.ZERO;
				for (int rows=0;rows < selectedRows.size();rows++) {
					Object id = selectedRows.getPrimaryKeyValues()[rows];
					if("jrx_pricematerial".equals(actionId)||"jrx_scorematerial".equals(actionId)) {
						obj = BusinessDataServiceHelper.loadSingle(id,"bd_material");
					}else {
					    obj = BusinessDataServiceHelper.loadSingle(id,actionId);
					}
					purbilln += obj.getString("billno") + ",";
					this.getModel().setValue("jrx_purreqorg", obj.get("jrx_applydept.name"));//申请组织
					//项目来源
					Object entryobj= obj.get("jrx_assetpurreqentry");
					if(entryobj!=null) {
						BigDecimal pjtotalsum = BigDecimal.ZERO;
						DynamicObjectCollection entrycol= (DynamicObjectCollection)entryobj;	
						for(int i=0;i<entrycol.size();i++) {
							DynamicObject entry = entrycol.get(i);
							BigDecimal pjtotal = BigDecimal.ZERO;
							try {
								// A null or unparsable jrx_amount counts as zero in the
								// requisition total, in the same way as the general-requisition
								// branch.
								pjtotal = new BigDecimal(entry.get("jrx_amount").toString());
							}catch(Exception ex) {
								pjtotal = BigDecimal.ZERO;
							}
							pjtotalsum = pjtotalsum.add(pjtotal);
						}
						findamountsum = findamountsum.add(pjtotalsum);
					}
					//带出采购申请单资产信息
					DynamicObjectCollection assetentrycol = (DynamicObjectCollection)obj.get("jrx_assetpurreqentry");
					// Each asset line becomes one row. The source's jrx_model maps to
					// jrx_assetmodel and jrx_remark maps to jrx_assetremark.
					for(int i=0;i<assetentrycol.size();i++) {
						int row = model.createNewEntryRow("jrx_assetentry");
						model.setValue("jrx_assetname", assetentrycol.get(i).get("jrx_assetname"),row);//资产名称
						model.setValue("jrx_assetmodel", assetentrycol.get(i).get("jrx_model"),row);//规格型号
						model.setValue("jrx_assetunit", assetentrycol.get(i).get(""),row);//单位
						model.setValue("jrx_assetqty", assetentrycol.get(i).get(""),row);//计划数量
						model.setValue("jrx_amount", assetentrycol.get(i).get("jrx_amount"),row);//金额
						model.setValue("jrx_assetclass", assetentrycol.get(i).get("jrx_assetclass"),row);//资产类别
						model.setValue("jrx_investment", assetentrycol.get(i).get("jrx_investment"),row);//投资项目编号
						model.setValue("jrx_assetremark", assetentrycol.get(i).get("jrx_remark"),row);//备注
					}
					// Project, applicant and archive details come from the first selected bill
					// only.
					if(rows==0) {
						this.getModel().setValue("jrx_bidproject", obj.get("jrx_project"));
						this.getModel().setValue("jrx_purchaseuser", obj.get("jrx_applier"));
						QFilter filter = new QFilter("jrx_purreq", "=", obj.get("billno"));
						DynamicObjectCollection purfilebill = QueryServiceHelper.query("jrx_purfilebill", "billno,jrx_bidname,jrx_isout", filter.toArray());
						if(purfilebill!=null && purfilebill.size()>0) {
							this.getModel().setValue("jrx_purfilebill", purfilebill.get(0).get("billno"));
							this.getModel().setValue("jrx_isoutbid", purfilebill.get(0).get("jrx_isout"));
							this.getModel().setValue("jrx_bidname", purfilebill.get(0).get("jrx_bidname"));
						}
					}
				}
				this.getModel().setValue("jrx_findamountsum", findamountsum);
				this.getModel().setValue("jrx_purreq", purbilln);//采购申请单字段的注册长文本
			}
		}
		if("bd_material".equals(actionId)) {//物料信息
			if(returnData!=null) {
				// The picked material fills the material columns, and closing the picker without a
				// selection clears them. These setValue calls pass no row index.
				this.getModel().setValue("jrx_material", obj.get("number"));//物料代码
				this.getModel().setValue("jrx_materialname", obj.get("name"));//名称
				this.getModel().setValue("jrx_model", obj.get("modelnum"));//规格型号
				this.getModel().setValue("", obj.get("baseunit.name"));//单位
			}else {
				this.getModel().setValue("jrx_material", null);//物料代码
				this.getModel().setValue("jrx_materialname", null);//名称
				this.getModel().setValue("jrx_model", null);//规格型号
				this.getModel().setValue("", null);//单位
			}
		}
		if("jrx_scorematerial".equals(actionId)&&returnData!=null) {
			ListSelectedRowCollection selected = (ListSelectedRowCollection)returnData;
			// Only the first selected material is used, and the field stores its name rather than
			// its key.
			DynamicObject info = BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), "bd_material");
			this.getModel().setValue("jrx_scorematerial", info.get("name"));
		}
		if("jrx_pricematerial".equals(actionId)&&returnData!=null) {
			ListSelectedRowCollection selected = (ListSelectedRowCollection)returnData;
			DynamicObject info = BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), "bd_material");
			this.getModel().setValue("jrx_pricematerial", info.get("name"));
		}
		if ("jrx_purfilebill".equals(actionId)) {//采购归档表
			IDataModel model = this.getModel();
			if(returnData!=null) {
				ListSelectedRowCollection selected = (ListSelectedRowCollection)returnData;
				// The chosen archive bill sets the archive number, the flag and the winning name.
				// Its jrx_bidentity rows then replace the expert entry, one expert row per source
				// row.
				DynamicObject filebill = BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), "jrx_purfilebill");
				this.getModel().setValue("jrx_purfilebill", filebill.get("billno"));//归档编号
				this.getModel().setValue("jrx_isoutbid", filebill.get("jrx_isout"));//是否经过外部立项评估投标
				this.getModel().setValue("jrx_bidname", filebill.get("jrx_bidname"));//中标名称
				model.deleteEntryData("jrx_zjentity");//清空专家信息
				Object entryobj = filebill.get("jrx_bidentity");
				if(entryobj!=null) {
					DynamicObjectCollection entrycol = (DynamicObjectCollection)entryobj;
					for(int i=0;i<entrycol.size();i++) {
						int row = model.createNewEntryRow("jrx_zjentity");
						model.setValue("", entrycol.get(i).get(""),row);//姓名
						model.setValue("jrx_department", entrycol.get(i).get("jrx_department"),row);//所在部门
						model.setValue("", entrycol.get(i).get(""),row);//联系电话
						model.setValue("jrx_email", entrycol.get(i).get("jrx_email"),row);//电子邮箱
						model.setValue("jrx_experttype", entrycol.get(i).get("jrx_experttype"),row);//专家类别
					}
				}
			}	
		}
		if("".equals(actionId)) {//选择的用户添加到专家信息
			ListSelectedRowCollection resultData = (ListSelectedRowCollection)returnData;//获取选中的用户
			if(resultData!=null) {
				// Each selected user adds one expert row. The department comes from the first row
				// of the user's own entryentity, so that row must exist and hold a non-null value
				// for toString.
				for(ListSelectedRow PK:resultData) {
					DynamicObject userInfo = BusinessDataServiceHelper.loadSingle(PK.getPrimaryKeyValue(), "");
					int row = this.getModel().createNewEntryRow("jrx_zjentity");
					this.getModel().setValue("", userInfo.get("name"),row);//姓名
					DynamicObjectCollection UserentryInfo = userInfo.getDynamicObjectCollection("entryentity");
					String dptName = UserentryInfo.get(0).get("").toString();
					this.getModel().setValue("jrx_department", dptName,row);//用户部门
					this.getModel().setValue("", UserentryInfo.get(0).get("position"),row);//用户职位
					Object email = userInfo.get("email");
					this.getModel().setValue("jrx_email", email,row);//电子邮箱
				}
			}
			//删除新增按钮中新增的空白
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("jrx_zjentity");//手动编写 当前行无人带出默认删除
			// This runs whether or not users were returned, so the current expert row is removed
			// in both cases.
			this.getModel().deleteEntryRow("jrx_zjentity", currentRowIndex);
		}
		if ("jrx_purfilebillf7".equals(actionId)) {//F7选择采购归档表
			ListSelectedRowCollection resultData = (ListSelectedRowCollection)returnData;//获取选中的采购归档表
			if(resultData!=null) {
				// Only the first selected archive record is used, and its number field is the
				// value stored in jrx_purfilebill.
				DynamicObject purfilebillf7 = BusinessDataServiceHelper.loadSingle(resultData.get(0).getPrimaryKeyValue(), "jrx_purfilebillf7");
				this.getModel().setValue("jrx_purfilebill", purfilebillf7.get("number"));
			}	
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Clicks on these keys reach click(), and the two supplier fields also send their F7
		// opening through beforeF7Select. A key handled in click() but not bound here never
		// receives the click.
		super.registerListener(e);
		this.addClickListeners(new String[] { "jrx_material" });
		this.addClickListeners(new String[] { "jrx_purreq" });
		this.addClickListeners(new String[] { "jrx_scorematerial" });
		this.addClickListeners(new String[] { "jrx_purfilebill" });
		this.addClickListeners(new String[] { "jrx_pricematerial" });
		this.addClickListeners(new String[] { "" });//选择专家字段
		//评分-供应商
		BasedataEdit jrx_scoresup = this.getView().getControl("jrx_scoresup");
		jrx_scoresup.addBeforeF7SelectListener(this);
		//竞价
		BasedataEdit jrx_bidsup = this.getView().getControl("jrx_bidsup");
		jrx_bidsup.addBeforeF7SelectListener(this);
		//打开采购申请单
		this.addClickListeners(new String[] { "jrx_openpurchase" });
		this.addClickListeners(new String[] { "jrx_openpurfilebill" });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Only the jrx_pricematerial branch changes the picker. It applies the same filter that
		// click() builds, limiting the list to materials already in jrx_materialentity.
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (key.equals("jrx_pricematerial")) {
			DynamicObjectCollection materialentry = this.getModel().getEntryEntity("jrx_materialentity");
			List<String> listid = new ArrayList<>();
			for(int i=0;i<materialentry.size();i++) {
				DynamicObject entry = materialentry.get(i);
				Object materialobj = entry.get("jrx_material");
				if(materialobj!=null&&!materialobj.toString().equals("")) {
					QFilter qFilter = new QFilter("number", "=",materialobj.toString() );
					DynamicObject[] materialcol = BusinessDataServiceHelper.load("bd_material", "", qFilter.toArray());
					for(int j=0;j<materialcol.length;j++) {
						DynamicObject material = materialcol[j];
						listid.add(material.get("").toString());
					}
				}
			}
			if(listid.size()>0) {
				String[] array = new String[listid.size()];
				listid.toArray(array);
				QFilter f7qFilter = new QFilter("","",array);
				showParameter.getListFilterParameter().setFilter(f7qFilter);
			}else {
				showParameter.getListFilterParameter().setFilter(new QFilter("", "=", null));
			}
		}
		if (key.equals("jrx_scoresup")) {
			
		}
		if (key.equals("jrx_sparesupselect")) {
			
		}
		if (key.equals("jrx_bidsup")) {
			
		}
		if (key.equals("jrx_bidsupselect")) {
			
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Before the deletespareentry operation removes a spare-supplier row, every score row with
		// the same supplier is deleted too. Only the first selected row of the spare grid is
		// checked.
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String key = formOperate.getOperateKey();
		if("deletespareentry".equals(key)) {
			EntryGrid entryGrid = this.getView().getControl("jrx_sparesupentity");
			int[] selectRows = entryGrid.getSelectRows();
			if(selectRows.length>0) {
				Object sparesupobj = this.getModel().getValue("jrx_sparesup", selectRows[0]);
				if(sparesupobj!=null) {
					DynamicObject sparesup = (DynamicObject)sparesupobj;
					DynamicObjectCollection scoreentry = this.getModel().getEntryEntity("jrx_scoreentity");
					// time holds minus the number of rows already removed, so i+time maps a
					// position in the collection read before the loop onto the shrinking model
					// rows. For example, matches at i=1 and i=3 delete model rows 1 and then 2.
					int time = 0;
					for(int i=0;i<scoreentry.size();i++) {
						DynamicObject entry = scoreentry.get(i);
						Object scoresup = entry.get("jrx_scoresup");
						if(scoresup!=null) {
							DynamicObject supobj = (DynamicObject)scoresup;
							if(sparesup.equals(supobj)) {
								this.getModel().deleteEntryRow("jrx_scoreentity", i+time);
								time = time-1;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 计算总报价合计
	 */
	private void purpricesum() {
		// When jrx_ispurchase is false, every price row's jrx_purpricesum is added into
		// jrx_purchasesum, so rows of 50.00 and 20.00 give 70.00. When the flag is true, the total
		// is set to 0. The flag must hold a Boolean, because the cast unboxes it.
		boolean jrxIspurchase = (boolean)this.getModel().getValue("jrx_ispurchase");
		if (!jrxIspurchase) {//含税
			BigDecimal sum = new BigDecimal(BigInteger.ZERO);
			DynamicObjectCollection jrxPriceentity = this.getModel().getEntryEntity("jrx_priceentity");
			for (DynamicObject priceentity : jrxPriceentity) {
				sum = sum.add(priceentity.getBigDecimal("jrx_purpricesum"));
			}
			this.getModel().setValue("jrx_purchasesum", sum);
		} else {//不含税
			this.getModel().setValue("jrx_purchasesum", 0);
		}
	}
	
	@SuppressWarnings("unlikely-arg-type")
	private void purway() {
		// Marks fields mandatory only when the selected jrx_purway record has number 14. In that
		// case the tax flag is always mandatory, and jrx_purchasesum is mandatory too when the
		// flag is false. Any other selection, or none, makes both optional. Changes of
		// jrx_ispurchase call purpricesum, not this method.
		DynamicObject purway = (DynamicObject)this.getModel().getValue("jrx_purway");
		FieldEdit ispurchase = this.getView().getControl("jrx_ispurchase");
		DecimalEdit purchasesum = this.getView().getControl("jrx_purchasesum");
		if(purway!=null && "14".equals(purway.get("number"))) {
			ispurchase.setMustInput(true);
			boolean jrxIspurchase = (boolean)this.getModel().getValue("jrx_ispurchase");
			if (!jrxIspurchase) {
				purchasesum.setMustInput(true);
			}
		}else {
			ispurchase.setMustInput(false);
			purchasesum.setMustInput(false);
		}
		
	}
	
	/**
	 * Removes every score row whose supplier equals the given one. After each deletion it rereads
	 * jrx_scoreentity and recurses, so the scan restarts from row 0 on the current rows instead of
	 * tracking shifted indexes.
	 */
	public void delscoreentry(DynamicObjectCollection scoreentry, DynamicObject sparesup) {
		for(int i=0;i<scoreentry.size();i++) {
			DynamicObject entry = scoreentry.get(i);
			Object scoresup = entry.get("jrx_scoresup");
			if(scoresup!=null) {
				DynamicObject supobj = (DynamicObject)scoresup;
				if(sparesup.equals(supobj)) {
					this.getModel().deleteEntryRow("jrx_scoreentity", i);
					DynamicObjectCollection scoreentry2 = this.getModel().getEntryEntity("jrx_scoreentity");
					delscoreentry(scoreentry2,sparesup);
				}
			}
		}
	}
	
	public void vendorpf(){
		// Makes at most one of the three supplier-score combos mandatory, chosen by the sourcing
		// mode through chained else-ifs. When the mode is unset or matches none of the branches,
		// none of the combos is mandatory.
		Object jrx_findtype = this.getModel().getValue("jrx_findtype");
		ComboEdit jrx_pj_vendorpf = this.getView().getControl("jrx_pj_vendorpf");//评价供应商评分
		ComboEdit jrx_df_vendorpf = this.getView().getControl("jrx_df_vendorpf");//定标供应商评分
		ComboEdit jrx_pb_vendorp = this.getView().getControl("");//第几次投标评分
		if("".equals(jrx_findtype)) {//比价
			jrx_pj_vendorpf.setMustInput(true);
			jrx_df_vendorpf.setMustInput(false);
			jrx_pb_vendorp.setMustInput(false);
		}else if("".equals(jrx_findtype)) {//评分
			jrx_pj_vendorpf.setMustInput(false);
			jrx_df_vendorpf.setMustInput(true);
			jrx_pb_vendorp.setMustInput(false);
		}else if("".equals(jrx_findtype)) {//竞价
			jrx_pj_vendorpf.setMustInput(false);
			jrx_df_vendorpf.setMustInput(false);
			jrx_pb_vendorp.setMustInput(true);
		}else {
			jrx_pj_vendorpf.setMustInput(false);
			jrx_df_vendorpf.setMustInput(false);
			jrx_pb_vendorp.setMustInput(false);
		}
	}
	
	//采购申请已在开立中，不允许选择
	private List<Long> intheprocess(){
		// Returns the ids of general requisitions that match a bill status plus LIKE conditions on
		// an approval-entry node and result. click() ORs these ids into the requisition picker's
		// filter, and an empty list leaves that filter unchanged.
		List<Long> lists = new ArrayList<Long>();
		QFilter filter = new QFilter("billstatus", "=","");
		filter.and("jrx_approvalentry.jrx_approvenode", "like", "");
		filter.and("jrx_approvalentry.jrx_approvalresult", "like", "");
		DynamicObjectCollection jrx_purreqbill = QueryServiceHelper.query("jrx_purreqbill","id,billno", filter.toArray());
		for(DynamicObject purreqbill : jrx_purreqbill) {
			lists.add(purreqbill.getLong(""));
		}
		return lists;
	}
}
