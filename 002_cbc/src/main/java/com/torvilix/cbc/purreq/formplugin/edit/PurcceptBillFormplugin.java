/*
 * Manages an edit form for a purchase document that links to purchase requisitions, a find-source
 * bill and a contract. The purchase type (A, B or C) decides which material fields are required
 * and which list the requisition field opens. Sources arrive three ways: list pick-ups returned
 * through closedCallBack, a typed find-source number, or a chosen contract. Each way clears the
 * material and service grids and refills them from the source records. Header values cascade
 * through propertyChanged: a quantity or price write sets the line amount, which recomputes the
 * header total, and a requisition number write fills in the requisition creator.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Keeps no fields of its own. Every handler reads the current form model and view, so behaviour
 * depends only on what the model holds when the event fires.
 */
public class PurcceptBillFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener{

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Defaults org to the department on the creator's first user-entry row. If creator is
		// empty, or the user has no department rows, org keeps whatever value the new form already
		// had.
		Object creatorobj = this.getModel().getValue("creator");
		if (creatorobj != null) {
			DynamicObject creator = (DynamicObject) creatorobj;
			QFilter filter = new QFilter("id", "=", creator.get("id"));
			// Only the entryentity.dpt property is requested, so the loaded user carries the
			// department rows this method needs and nothing more.
			DynamicObject[] userinfoarray = BusinessDataServiceHelper.load("bos_user", "entryentity.dpt", new QFilter[] {filter});
			DynamicObject userinfo = userinfoarray[0];
			Object entryobj = userinfo.get("entryentity");
			if (entryobj != null) {
				DynamicObjectCollection entrycol = (DynamicObjectCollection) entryobj;
				if (entrycol.size() > 0) {
					DynamicObject dpt = entrycol.get(0);
					getModel().setValue("org",dpt.get("dpt"));
				}
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding so the required flags match the purchase type of a freshly created or
		// loaded bill. propertyChanged applies them again whenever jrx_purtype changes.
		this.materialentity();
	}
	
	/**
	 * Sets required flags for the material-entry fields from jrx_purtype. Types A and C make seven
	 * line fields required: name text, serial, model, unit, quantity, price and amount. jrx_purreq
	 * is required only for A, and asset class, investment and jrx_purchaseyy only for C. Any other
	 * value, including B or null, clears all eleven flags.
	 */
	private void materialentity() {
		Object type = this.getModel().getValue("jrx_purtype");
		if ("A".equals(type)|| "C".equals(type)) {
			if ("A".equals(type)) {
				// Each field gets the flag on both its edit control and its property object. The
				// casts need the property types used here: text, decimal, base-data or combo.
				FieldEdit purreq = (FieldEdit) this.getView().getControl("jrx_purreq");
				purreq.setMustInput(true);
				TextProp pur = (TextProp)purreq.getProperty();
				pur.setMustInput(true);
				
			}else {
				FieldEdit purreq = (FieldEdit) this.getView().getControl("jrx_purreq");
				purreq.setMustInput(false);
				TextProp pur = (TextProp)purreq.getProperty();
				pur.setMustInput(false);
			}
			FieldEdit materialnametext = (FieldEdit) this.getView().getControl("jrx_materialnametext");
			materialnametext.setMustInput(true);
			TextProp mattext = (TextProp)materialnametext.getProperty();
			mattext.setMustInput(true);
			
			FieldEdit serial = (FieldEdit) this.getView().getControl("jrx_serial");
			serial.setMustInput(true);
			TextProp ser = (TextProp)serial.getProperty();
			ser.setMustInput(true);
			
			FieldEdit model = (FieldEdit) this.getView().getControl("jrx_model");
			model.setMustInput(true);
			TextProp mod = (TextProp)model.getProperty();
			mod.setMustInput(true);
			
			FieldEdit unit = (FieldEdit) this.getView().getControl("jrx_unit");
			unit.setMustInput(true);
			TextProp uni = (TextProp)unit.getProperty();
			uni.setMustInput(true);
			
			FieldEdit materialqty = (FieldEdit) this.getView().getControl("jrx_materialqty");
			materialqty.setMustInput(true);
			DecimalProp mate = (DecimalProp)materialqty.getProperty();
			mate.setMustInput(true);
			
			FieldEdit materialprice = (FieldEdit) this.getView().getControl("jrx_materialprice");
			materialprice.setMustInput(true);
			DecimalProp matepr = (DecimalProp)materialprice.getProperty();
			matepr.setMustInput(true);
			
			FieldEdit materialamount = (FieldEdit) this.getView().getControl("jrx_materialamount");
			materialamount.setMustInput(true);
			DecimalProp matemo = (DecimalProp)materialamount.getProperty();
			matemo.setMustInput(true);
			
			// Only asset-type bills (C) require the three asset-specific fields. Type A clears
			// them, so switching from C to A drops these requirements.
			if("C".equals(type)) {
				FieldEdit assetclass = (FieldEdit) this.getView().getControl("jrx_assetclass");
				assetclass.setMustInput(true);
				BasedataProp ass = (BasedataProp)assetclass.getProperty();
				ass.setMustInput(true);
				
				
				ComboEdit investment = (ComboEdit) this.getView().getControl("jrx_investment");
				investment.setMustInput(true);
				ComboProp inv = (ComboProp)investment.getProperty();
				inv.setMustInput(true);
				
				
				FieldEdit purchaseyy = (FieldEdit) this.getView().getControl("jrx_purchaseyy");
				purchaseyy.setMustInput(true);
				TextProp purc = (TextProp)purchaseyy.getProperty();
				purc.setMustInput(true);
			}else {
				FieldEdit assetclass = (FieldEdit) this.getView().getControl("jrx_assetclass");
				assetclass.setMustInput(false);
				BasedataProp ass = (BasedataProp)assetclass.getProperty();
				ass.setMustInput(false);
				
				
				ComboEdit investment = (ComboEdit) this.getView().getControl("jrx_investment");
				investment.setMustInput(false);
				ComboProp inv = (ComboProp)investment.getProperty();
				inv.setMustInput(false);
				
				
				FieldEdit purchaseyy = (FieldEdit) this.getView().getControl("jrx_purchaseyy");
				purchaseyy.setMustInput(false);
				TextProp purc = (TextProp)purchaseyy.getProperty();
				purc.setMustInput(false);
			}
			
			
		}else {
			// Every flag is cleared here, so a B or empty type leaves no material field required.
			FieldEdit purreq = (FieldEdit) this.getView().getControl("jrx_purreq");
			purreq.setMustInput(false);
			TextProp pur = (TextProp)purreq.getProperty();
			pur.setMustInput(false);
			
			
			
			FieldEdit materialnametext = (FieldEdit) this.getView().getControl("jrx_materialnametext");
			materialnametext.setMustInput(false);
			TextProp mattext = (TextProp)materialnametext.getProperty();
			mattext.setMustInput(false);
			
			FieldEdit serial = (FieldEdit) this.getView().getControl("jrx_serial");
			serial.setMustInput(false);
			TextProp ser = (TextProp)serial.getProperty();
			ser.setMustInput(false);
			
			FieldEdit model = (FieldEdit) this.getView().getControl("jrx_model");
			model.setMustInput(false);
			TextProp mod = (TextProp)model.getProperty();
			mod.setMustInput(false);
			
			FieldEdit unit = (FieldEdit) this.getView().getControl("jrx_unit");
			unit.setMustInput(false);
			TextProp uni = (TextProp)unit.getProperty();
			uni.setMustInput(false);
			
			FieldEdit materialqty = (FieldEdit) this.getView().getControl("jrx_materialqty");
			materialqty.setMustInput(false);
			DecimalProp mate = (DecimalProp)materialqty.getProperty();
			mate.setMustInput(false);
			
			FieldEdit materialprice = (FieldEdit) this.getView().getControl("jrx_materialprice");
			materialprice.setMustInput(false);
			DecimalProp matepr = (DecimalProp)materialprice.getProperty();
			matepr.setMustInput(false);
			
			FieldEdit materialamount = (FieldEdit) this.getView().getControl("jrx_materialamount");
			materialamount.setMustInput(false);
			DecimalProp matemo = (DecimalProp)materialamount.getProperty();
			matemo.setMustInput(false);
			
			FieldEdit assetclass = (FieldEdit) this.getView().getControl("jrx_assetclass");
			assetclass.setMustInput(false);
			BasedataProp ass = (BasedataProp)assetclass.getProperty();
			ass.setMustInput(false);
			
			
			ComboEdit investment = (ComboEdit) this.getView().getControl("jrx_investment");
			investment.setMustInput(false);
			ComboProp inv = (ComboProp)investment.getProperty();
			inv.setMustInput(false);
			
			
			FieldEdit purchaseyy = (FieldEdit) this.getView().getControl("jrx_purchaseyy");
			purchaseyy.setMustInput(false);
			TextProp purc = (TextProp)purchaseyy.getProperty();
			purc.setMustInput(false);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		
	}
			 
	/**
	 * Dispatches on the changed property's name through independent if blocks. Only the first
	 * entry of the change set is read. Several branches write other fields with setValue, which
	 * feeds their own branches below, such as quantity to amount to total.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 修改属性的名称
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		
		if (propertyName.equals("jrx_issoft")){
			String obj = changeSet[0].getNewValue().toString();
			if (obj.equals("true")) {
				
			}
		}
		if ("jrx_findsourcebill".equals(propertyName)) {

			// A typed find-source number is trimmed and looked up by number. On a match the full
			// record goes to giveFindsource; otherwise an error notification is shown. An empty
			// value does nothing.
			String findsourcebill = (String) this.getModel().getValue("jrx_findsourcebill");
			if (!StringUtils.isEmpty(findsourcebill)) {
				QFilter filter = new QFilter("number", "=", findsourcebill.trim());
				// The query fetches only the id, and loadSingle then loads the complete record by
				// that id for giveFindsource.
				DynamicObject findsourcef7 = QueryServiceHelper.queryOne("jrx_findsourcef7", "id",filter.toArray());
				if (findsourcef7 != null) {

				DynamicObject obj = BusinessDataServiceHelper.loadSingle(findsourcef7.get("id"),"jrx_findsourcef7");
				this.giveFindsource(obj);

				} else {
					getView().showErrorNotification("\u7035\u7ed8\u7c2e\u9357\u66de\u5f7f\u6d93\u5d85\u74e8\u9366\ufffd!");
				}
			}
		}
		if ("jrx_purtype".equals(propertyName)) {
			// A type change empties both grids and the requisition number, so lines copied under
			// one type never remain under another. Writing null to jrx_purreqbill matches neither
			// creator-lookup condition, so nothing else is reloaded.
			this.getModel().deleteEntryData("jrx_serverentity");
			this.getModel().deleteEntryData("jrx_materialentity");
			this.getModel().setValue("jrx_purreqbill",null);
			this.materialentity();
			
		}
		if (propertyName.equals("jrx_materialqty")||propertyName.equals("jrx_materialprice")) {
			// Line amount is price times quantity, and an empty cell counts as 0. For example, qty
			// 2 and price 15.5 give 31.0. The product is computed in BigDecimal, then written back to
			// the same row. That write triggers the jrx_materialamount branch, which refreshes the
			// header total.
			int rowIndex = changeSet[0].getRowIndex();
			BigDecimal qty = BigDecimal.ZERO;
			Object qtyobj = this.getModel().getValue("jrx_materialqty", rowIndex);
			if (qtyobj !=null) {
				// Values are parsed from their string form, so any numeric type the model holds
				// works as long as its text is a plain decimal.
				qty = new BigDecimal(qtyobj.toString());
			}
			BigDecimal price = BigDecimal.ZERO;
			Object priceobj = this.getModel().getValue("jrx_materialprice", rowIndex);
			if (priceobj !=null) {
				price = new BigDecimal(priceobj.toString());
			}
			this.getModel().setValue("jrx_materialamount",price.multiply(qty),rowIndex);
		}
		if (propertyName.equals("jrx_contractinfo")){
			// A chosen contract is matched by number to jrx_capproval records through jrx_cno. The
			// first approval with a jrx_bano reference supplies the requisition. Its org goes to
			// jrx_purreqorg, and a find-source bill whose jrx_purreq equals that requisition's
			// bill number, if one exists, is written into jrx_findsourcebill.
			Object obj = changeSet[0].getNewValue();
			if (obj != null) {
				DynamicObject ctinfo = (DynamicObject)obj;
				String number = ctinfo.get("number").toString();
				QFilter spFilter = new QFilter("jrx_cno","=",number);
				DynamicObject[] capcol = BusinessDataServiceHelper.load("jrx_capproval", "id,jrx_bano", new QFilter[] {spFilter});
				for (int i = 0; i < capcol.length; i++) {
					DynamicObject capinfo  = capcol[i];
					Object purobj = capinfo.get("jrx_bano");
					if (purobj == null) {
						continue;
					}
					DynamicObject purinfo = (DynamicObject)purobj;
					QFilter pFilter = new QFilter("id","=",purinfo.get("id"));
					DynamicObject[] pcol = BusinessDataServiceHelper.load("jrx_purreqbill", "id,billno,org,creator", new QFilter[] {pFilter});
					
					this.getModel().setValue("jrx_purreqorg",pcol[0].get("org"));
					
					Object purbillno = pcol[0].get("billno");
					QFilter fqfilter = new QFilter("jrx_purreq", "=", purbillno);
					DynamicObject[] fcol = BusinessDataServiceHelper.load("jrx_purfindsourcebill", "id,billno", new QFilter[] {fqfilter});
					if (fcol.length > 0) {
						this.getModel().setValue("jrx_findsourcebill",fcol[0].get("billno"));
					}
					// Stops after the first approval that has a requisition, so later approvals
					// for the same contract are ignored.
					break;
				}
				// Written after the loop, so the contract's jrx_purchasenum replaces any
				// requisition number set while the find-source bill was being applied.
				this.getModel().setValue("jrx_purreqbill", ctinfo.get("jrx_purchasenum"));
			}else {
				// Clearing the contract clears the three fields the branch fills: the find-source
				// number, the requisition org and the requisition creator.
				this.getModel().setValue("jrx_findsourcebill",null);
				this.getModel().setValue("jrx_purreqorg",null);
				this.getModel().setValue("jrx_purcreator",null);
			}
		}
		if("jrx_purreqbill".equals(propertyName)) {
			
			// jrx_purreqbill may hold several comma-joined bill numbers. Only the first is used to
			// find the creator. For example, "PR1,PR2" looks up PR1. Types A and B search
			// jrx_purreqbill, and type C searches jrx_assetpurreqbill.
			Object purreqbill = this.getModel().getValue(("jrx_purreqbill"));
			Object purtype = this.getModel().getValue("jrx_purtype");
			if(("A".equals(purtype)||"B".equals(purtype))&& purreqbill != null){
				
				if (!StringUtils.isEmpty(purreqbill.toString())) {
					String[] split = purreqbill.toString().split(",");
					QFilter qFilter2 = new QFilter("billno","=",split[0]);
					DynamicObject purreqbillarray=BusinessDataServiceHelper.loadSingle("jrx_purreqbill", "id,org,creator", qFilter2.toArray());
					if (purreqbillarray != null) {
						this.getModel().setValue("jrx_purcreator",purreqbillarray.get("creator"));
					}
				}
			}else if ("C".equals(purtype) && purreqbill != null) {
				if (!StringUtils.isEmpty(purreqbill.toString())) {
					String[] split = purreqbill.toString().split(",");
					QFilter qFilter2 = new QFilter("billno","=",split[0]);
					DynamicObject assetpurreqbill=BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill", "id,creator", qFilter2.toArray());
					if (assetpurreqbill != null) {
						this.getModel().setValue("jrx_purcreator",assetpurreqbill.get("creator"));
					}
				}
			}
			
		}
		// Any change to a material line amount or a service line amount recomputes the header
		// total from all rows.
		if("jrx_materialamount".equals(propertyName)||"jrx_amount".equals(propertyName)) {
			this.purchaseamount();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// Opens selection lists for two fields. The find-source list is single-select, and both
		// requisition lists are multi-select. Each CloseCallBack uses the entity id as its action
		// id, and closedCallBack passes that id straight to loadSingle as the entity name.
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		ListShowParameter showParameter = null;
		IDataModel model = this.getModel();
		
		if("jrx_findsourcebill".equals(key)) {

			showParameter = ShowFormHelper.createShowListForm("jrx_findsourcef7", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_findsourcef7"));
			
			this.getView().showForm(showParameter);
		
		}
		if ("jrx_purreqbill".equals(key)) {
			Object value = model.getValue("jrx_purtype");
			// Without a purchase type the list cannot be chosen, so a tip is shown and no form
			// opens.
			if (value == null || value.equals("")) {
				this.getView().showTipNotification("\u7487\u5cf0\u539b\u95ab\u590b\u5ae8\u95b2\u56ea\u5598\u7eeb\u8bf2\u7037\u951b\u5c7d\u5540\u95ab\u5910\u5670\u7490\ue160\u6575\u7487\u5cf0\u5d1f\u9359\u67ab\ufffd\ufffd");
				return;
			}	
			if (value.equals("C")) {
				showParameter = ShowFormHelper.createShowListForm("jrx_assetpurreqbill", true);
				showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqbill"));
				this.getView().showForm(showParameter);
			}else {
				showParameter = ShowFormHelper.createShowListForm("jrx_purreqbill", true);
				if (value.equals("A")) {				
					showParameter.getListFilterParameter().setFilter(new QFilter("jrx_purtype", "=", "A"));
				}
				if (value.equals("B")) {				
					showParameter.getListFilterParameter().setFilter(new QFilter("jrx_purtype", "=", "B"));
				}
				showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbill"));
				this.getView().showForm(showParameter);
			}
		}
		
		
		
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent c) {
		super.closedCallBack(c);
		String actionId = c.getActionId();
		// The return data is null when the list closes without a selection, and every branch below
		// then does nothing. The first selected key is loaded under the entity named by the action
		// id.
		ListSelectedRowCollection li = (ListSelectedRowCollection) c.getReturnData();
		DynamicObject obj = null;
		if (li!=null) {
			// Only the first key is loaded here. The multi-select requisition paths ignore obj and
			// reload each selected row themselves.
			Object id = li.getPrimaryKeyValues()[0];
			obj = BusinessDataServiceHelper.loadSingle(id,actionId);
		}
		if("jrx_findsourcef7".equals(actionId) && obj !=null) {
			this.giveFindsource(obj);
		}else if("jrx_purreqbill".equals(actionId) && li!=null) {
			this.purreqbill(li);
		}else if("jrx_assetpurreqbill".equals(actionId) && li!=null) {
			this.assetpurreqbill(li);
		}
	}
	
	/**
	 * Rebuilds the material grid from the selected asset requisitions. Each jrx_assetpurreqentry
	 * row becomes one material row carrying its bill number in jrx_purreq. At the end
	 * jrx_purreqbill receives the bill numbers joined in selection order, e.g. AR1 then AR2 gives
	 * "AR1,AR2", which also triggers the type C creator lookup.
	 */
	private void assetpurreqbill(ListSelectedRowCollection li) {
		this.getModel().deleteEntryData("jrx_serverentity");
		this.getModel().deleteEntryData("jrx_materialentity");
		String purreq = null ;
		for (ListSelectedRow listSelectedRow : li) {
			
			DynamicObject assetpurreqbill = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "jrx_assetpurreqbill");
			if (purreq == null) {
				purreq = assetpurreqbill.getString("billno");
			}else {
				purreq +=","+assetpurreqbill.getString("billno");
			}
			DynamicObjectCollection assetpurreqentry = assetpurreqbill.getDynamicObjectCollection("jrx_assetpurreqentry");
			for (DynamicObject ass : assetpurreqentry) {
				int row = this.getModel().createNewEntryRow("jrx_materialentity");
				
				this.getModel().setValue("jrx_purreq",assetpurreqbill.get("billno"),row);
				
				// Base-data material is matched by exact name. When nothing matches,
				// jrx_materialname stays empty but the name text is still copied.
				QFilter materialfil = new QFilter("name","=",ass.get("jrx_assetname"));
				DynamicObject materialname = QueryServiceHelper.queryOne("bd_material", "id,number,name",materialfil.toArray());
				if (materialname !=null) {
					this.getModel().setValue("jrx_materialname", materialname.get("id"),row);
				}
				
				this.getModel().setValue("jrx_materialnametext",ass.get("jrx_assetname"), row);
				this.getModel().setValue("jrx_model",ass.get("jrx_model"), row);
				this.getModel().setValue("jrx_unit",ass.get("jrx_unit"), row);
				// Writing the quantity triggers the amount branch. With no price on the new row,
				// price counts as 0, so qty 3 gives amount 0, and the total is recomputed.
				this.getModel().setValue("jrx_materialqty",ass.get("jrx_qty"), row);
				
				this.getModel().setValue("jrx_assetclass",ass.get("jrx_assetclass"), row);
				this.getModel().setValue("jrx_investment",ass.get("jrx_investment"), row);
				this.getModel().setValue("jrx_purchaseyy",ass.get("jrx_purchaseyy"), row);
				this.getModel().setValue("jrx_purusetype",assetpurreqbill.get("jrx_purusetype"),row);
				
			}
		}
		this.getModel().setValue("jrx_purreqbill", purreq);
	}

	/**
	 * Rebuilds the grids from selected requisitions that must all share the first bill's
	 * jrx_purtype. Type A bills add material rows and type B bills add service rows. A bill with a
	 * different type stops the run: both grids and jrx_purreqbill are cleared. For example,
	 * selecting A, A, B copies the first two and then clears everything.
	 */
	private void purreqbill(ListSelectedRowCollection li) {
		List<String> list = new ArrayList<String>();
		this.getModel().deleteEntryData("jrx_serverentity");
		this.getModel().deleteEntryData("jrx_materialentity");
		String purreq = null ;
		for (ListSelectedRow listSelectedRow : li) {
			
			DynamicObject purreqbill = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "jrx_purreqbill");
			if (purreq == null) {
				purreq = purreqbill.getString("billno");
			}else {
				purreq +=","+purreqbill.getString("billno");
			}
			// The list only ever holds the first bill's type, so contains() compares each later
			// bill against it.
			if (list.size() == 0) {
				list.add(purreqbill.getString("jrx_purtype"));
			}
			if (list.contains(purreqbill.getString("jrx_purtype"))) {
				String purtype = purreqbill.getString("jrx_purtype");
				if ("A".equals(purtype)) {
					DynamicObjectCollection materialentity = purreqbill.getDynamicObjectCollection("jrx_materialentity");
					for (DynamicObject mate : materialentity) {
						int row = this.getModel().createNewEntryRow("jrx_materialentity");
						
						this.getModel().setValue("jrx_purreq",purreqbill.get("billno"),row);
						
						QFilter materialfil = new QFilter("name","=",mate.get("jrx_materialname"));
						DynamicObject materialname = QueryServiceHelper.queryOne("bd_material", "id,number,name",materialfil.toArray());
						if (materialname !=null) {
							this.getModel().setValue("jrx_materialname", materialname.get("id"),row);
						}
						
						this.getModel().setValue("jrx_materialnametext",mate.get("jrx_materialname"), row);
						this.getModel().setValue("jrx_model",mate.get("jrx_model"), row);
						this.getModel().setValue("jrx_unit",mate.get("jrx_unit"), row);
						this.getModel().setValue("jrx_materialqty",mate.get("jrx_qty"), row);
						
					}
				}else if ("B".equals(purtype)) {
					DynamicObjectCollection serverentity = purreqbill.getDynamicObjectCollection("jrx_serverentity");
					for (DynamicObject serv : serverentity) {
						int row = this.getModel().createNewEntryRow("jrx_serverentity");
						// Service business types are shifted when copied: C becomes D, D becomes
						// E, E becomes F, and any other value is copied unchanged.
						if ("C".equals(serv.get("jrx_busitype"))) {
							this.getModel().setValue("jrx_busitype","D",row);
						}else if ("D".equals(serv.get("jrx_busitype"))) {
							this.getModel().setValue("jrx_busitype","E",row);
						}else if ("E".equals(serv.get("jrx_busitype"))) {
							this.getModel().setValue("jrx_busitype","F",row);
						}else {
							this.getModel().setValue("jrx_busitype",serv.get("jrx_busitype"),row);
						}
					
						this.getModel().setValue("jrx_reqservertxt",serv.get("jrx_reqservertxt"),row);
						this.getModel().setValue("jrx_budgetamount",serv.get("jrx_budgetseramount"),row);
					}
				}
				// Written inside the loop, so after each accepted bill the field shows the numbers
				// accepted so far. Each write reruns the creator lookup for the first number.
				this.getModel().setValue("jrx_purreqbill", purreq);
			}else {
				this.getView().showErrorNotification("\u7487\u70fd\ufffd\u590b\u5ae8\u935a\u5c7c\u7af4\u95b2\u56ea\u5598\u7eeb\u8bf2\u7037\u9428\u52ec\u669f\u93b9\ue1c6\u7d12");
				this.getModel().deleteEntryData("jrx_serverentity");
				this.getModel().deleteEntryData("jrx_materialentity");
				this.getModel().setValue("jrx_purreqbill", null);
				return;
			}
			
		}
		
	}

	private void giveFindsource(DynamicObject obj) {
		// Only the id of the incoming record is used. The record is reloaded as a
		// jrx_purfindsourcebill, so a jrx_findsourcef7 row from the list works the same as a
		// find-source bill.
		obj = BusinessDataServiceHelper.loadSingle(obj.get("id"),"jrx_purfindsourcebill");
		this.getModel().setValue("jrx_findsourcebill",obj.get("billno"));
		// The type is written before the requisition number because a type change clears
		// jrx_purreqbill and both grids. In the reverse order the number would be lost, and the
		// creator lookup would read the old type.
		this.getModel().setValue("jrx_purtype",obj.get("jrx_purtype"));
		this.getModel().setValue("jrx_purreqbill",obj.get("jrx_purreq"));
		this.getModel().setValue("jrx_purreqorg",obj.get("org"));
		
		Object jrx_purreq = obj.get("jrx_purreq");
		
		String purreq = jrx_purreq.toString();
		QFilter qFilter = new QFilter("billno","=",purreq);
		DynamicObject[] jrx_purreqbillarray=BusinessDataServiceHelper.load("jrx_purreqbill", "id,org,creator", qFilter.toArray());
		if(jrx_purreqbillarray.length > 0) {
			DynamicObject object = jrx_purreqbillarray[0];
		}
		Object purtype = obj.get("jrx_purtype");
		this.getModel().deleteEntryData("jrx_serverentity");
		this.getModel().deleteEntryData("jrx_materialentity");
		// Type D fills both grids: this block copies its material rows and the next copies its
		// service rows. Types A and B fill one grid each.
		if ("A".equals(purtype) || "D".equals(purtype)) {
			DynamicObjectCollection materialentity = obj.getDynamicObjectCollection("jrx_materialentity");
			for (DynamicObject ma : materialentity) {
				int row = this.getModel().createNewEntryRow("jrx_materialentity");
				// Each material row finds its requisition number by the stored id jrx_mpurreqid.
				// When no requisition has that id, jrx_purreq is left empty.
				QFilter filters = new QFilter("id","=",ma.getLong("jrx_mpurreqid"));
				DynamicObject purreqbill = QueryServiceHelper.queryOne("jrx_purreqbill", "billno",filters.toArray());
				if (purreqbill!= null) {
					this.getModel().setValue("jrx_purreq",purreqbill.get("billno"),row);
				}
				
				QFilter materialfil = new QFilter("name","=",ma.get("jrx_materialname"));
				DynamicObject materialname = QueryServiceHelper.queryOne("bd_material", "id,number,name",materialfil.toArray());
				if (materialname !=null) {
					this.getModel().setValue("jrx_materialname", materialname.get("id"),row);
				}
				
				this.getModel().setValue("jrx_materialnametext",ma.get("jrx_materialname"), row);
				this.getModel().setValue("jrx_model",ma.get("jrx_model"), row);
				this.getModel().setValue("jrx_unit",ma.get("jrx_unit"), row);
				this.getModel().setValue("jrx_materialqty",ma.get("jrx_qty"), row);
				
			}
			
		}
		if ("B".equals(purtype) || "D".equals(purtype)) {
			Object entryobj = obj.get("jrx_serverentity");
			DynamicObjectCollection entrycol = (DynamicObjectCollection)entryobj;
			// Service rows keep their business type as stored. Only the requisition path remaps
			// types.
			for(int i = 0;i < entrycol.size();i++) {
				int row = this.getModel().createNewEntryRow("jrx_serverentity");
				DynamicObject entry = entrycol.get(i);
				this.getModel().setValue("jrx_busitype",entry.get("jrx_busitype"),row);
				this.getModel().setValue("jrx_reqservertxt",entry.get("jrx_reqservertxt"),row);
				this.getModel().setValue("jrx_budgetamount",entry.get("jrx_budgetseramount"),row);
			}
		}
		// Asset bills are rebuilt from the comma-separated numbers in jrx_purreq. Querying entry
		// fields returns one flattened row per asset entry, read under dotted keys, so each result
		// becomes one material row.
		if ("C".equals(purtype)) {
			String purreq1  = obj.getString("jrx_purreq");
			this.getModel().deleteEntryData("jrx_serverentity");
			this.getModel().deleteEntryData("jrx_materialentity");
			if(!StringUtils.isEmpty(purreq1)) {
				String[] split = purreq1.split(",");
				for(String sp : split) {
					QFilter filter = new QFilter("billno", "=" , sp);
					String field ="billno,jrx_purusetype,jrx_assetpurreqentry.jrx_assetname,jrx_assetpurreqentry.jrx_qty,jrx_assetpurreqentry.jrx_assetclass,jrx_assetpurreqentry.jrx_investment,jrx_assetpurreqentry.jrx_purchaseyy";
					DynamicObjectCollection assetpurreqbill = QueryServiceHelper.query("jrx_assetpurreqbill", field, filter.toArray());
					for (DynamicObject ass : assetpurreqbill) {
						int row = this.getModel().createNewEntryRow("jrx_materialentity");
						this.getModel().setValue("jrx_purreq", ass.get("billno"),row);
						QFilter materialfil = new QFilter("name","=",ass.get("jrx_assetpurreqentry.jrx_assetname"));
						DynamicObject materialname = QueryServiceHelper.queryOne("bd_material", "id,number,name",materialfil.toArray());
						if (materialname !=null) {
							this.getModel().setValue("jrx_materialname", materialname.get("id"),row);
						}
						this.getModel().setValue("jrx_materialnametext", ass.get("jrx_assetpurreqentry.jrx_assetname"), row);
						this.getModel().setValue("jrx_materialqty", ass.get("jrx_assetpurreqentry.jrx_qty"), row);
						this.getModel().setValue("jrx_assetclass", ass.get("jrx_assetpurreqentry.jrx_assetclass"), row);
						this.getModel().setValue("jrx_investment", ass.get("jrx_assetpurreqentry.jrx_investment"), row);
						this.getModel().setValue("jrx_purchaseyy", ass.get("jrx_assetpurreqentry.jrx_purchaseyy"), row);
						this.getModel().setValue("jrx_purusetype", ass.get("jrx_purusetype"), row);
						
					}
				}
			}
			
		}
			
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both fields open list forms from click instead of a plain F7.
		this.addClickListeners("jrx_findsourcebill");
		this.addClickListeners("jrx_purreqbill");
		BasedataEdit createorg = (BasedataEdit) this.getControl("jrx_contractinfo");
		// After a contract is picked from F7, builds the supplier-name text from its counterpart
		// rows. Only rows whose jrx_jczltype is bd_supplier and that have a jrx_itemclassfield
		// count. Their names are joined with "; ", so two suppliers X and Y give "X; Y". With
		// none, or no contract, the field is set to null.
		createorg.addAfterF7SelectListener(event ->{
		
			Object contractinfo = this.getModel().getValue("jrx_contractinfo");
			if (contractinfo != null) {
				DynamicObject contract = (DynamicObject)contractinfo;
				DynamicObject jrx_contractinfo = BusinessDataServiceHelper.loadSingle(contract.get("id"), "jrx_contractinfo");
				DynamicObjectCollection oppositentry = jrx_contractinfo.getDynamicObjectCollection("jrx_oppositentry");
				String suppliername = null;
				for (DynamicObject opp : oppositentry) {
					// The first qualifying row starts the string and every later one is appended,
					// which keeps the result free of a leading separator.
					if (suppliername == null && "bd_supplier".equals(opp.get("jrx_jczltype")) && opp.getDynamicObject("jrx_itemclassfield") !=null) {
						suppliername = opp.getString("jrx_itemclassfield.name");
						
					}else if("bd_supplier".equals(opp.get("jrx_jczltype")) && opp.getDynamicObject("jrx_itemclassfield") !=null) {
						suppliername += "; "+opp.getString("jrx_itemclassfield.name"); 
					}
				}
				this.getModel().setValue("jrx_suppliername", suppliername);
			}else {
				this.getModel().setValue("jrx_suppliername", null);
			}

		});
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		String operateKey = e.getOperateKey();
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String name = e.getEntryProp().getName();
		// Removing a row from either grid recomputes the header total. Deletions in other entries
		// are ignored.
		if("jrx_materialentity".equals(name) || "jrx_serverentity".equals(name)) {
			this.purchaseamount();
		}
		
	}
	
	/**
	 * Sums jrx_materialamount over material rows and jrx_amount over service rows, skipping nulls,
	 * and writes the result to jrx_purchaseamount. For example, material amounts 31.0 and 10 plus
	 * service 5 give 46.0, and empty grids give 0.
	 */
	private void purchaseamount() {
		
		BigDecimal money = new BigDecimal(BigInteger.ZERO);
		DynamicObjectCollection jrx_materialentity = this.getModel().getEntryEntity("jrx_materialentity");
		for(DynamicObject materialentity :jrx_materialentity) {
		
				if (materialentity.getBigDecimal("jrx_materialamount") != null) {
					money = money.add(materialentity.getBigDecimal("jrx_materialamount"));
					
				}
				
			
		}
		DynamicObjectCollection jrx_serverentity = this.getModel().getEntryEntity("jrx_serverentity");
		for(DynamicObject serverentity  : jrx_serverentity) {
		
				if (serverentity.getBigDecimal("jrx_amount") != null) {
					money = money.add(serverentity.getBigDecimal("jrx_amount"));
					
				}
				
			
		}
		this.getModel().setValue("jrx_purchaseamount", money);
		
	}
			
	
	
}
