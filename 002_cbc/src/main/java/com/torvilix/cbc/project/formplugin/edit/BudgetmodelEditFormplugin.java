/*
 * Maintains the jrx_budgetdetail entry of expense items. Picking an item opens a multi-select list
 * of leaf jrx_fundaccounts in place of the normal F7; when that list closes, the entry is rebuilt
 * from the kept rows plus each chosen item and the items above it. The refreshbud operation sorts
 * the rows by item number, and save or submit first invokes refreshbud and then cancels when one
 * item appears on two rows.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BudgetmodelEditFormplugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin as the listener routes every F7 on the item field to
		// beforeF7Select.
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("jrx_expenseitemedit");
		basedataEdit.addBeforeF7SelectListener(this);
	}
	
	Boolean fa=false;
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();	
		ListSelectedRowCollection data = (ListSelectedRowCollection)e.getReturnData(); 
		// The action id matches the CloseCallBack set in beforeF7Select; a null return leaves the
		// entry as it was.
		if (id.equals("list") && data != null) {
			//用来存放之前费用明细表中已有的行
			List<DynamicObject> lists = new ArrayList<DynamicObject>();
			DynamicObjectCollection entity = this.getModel().getEntryEntity("jrx_budgetdetail");
			for (DynamicObject bud : entity) {
				if(bud.getDynamicObject("jrx_expenseitemedit")!=null) {
					lists.add(bud);
				}
			}
			// The entry is emptied so each chosen item sits alone in row 0, which the inner loop
			// reads through ent.get(0).
			this.getModel().deleteEntryData("jrx_budgetdetail");
			for(int i=0;i<data.size();i++) {
				int row=this.getModel().createNewEntryRow("jrx_budgetdetail");
				this.getModel().setValue("jrx_expenseitemedit", data.get(i).toString(), row);
				DynamicObjectCollection ent = this.getModel().getEntryEntity("jrx_budgetdetail");
				// The item's level sets how many times the loop climbs to a parent.
				int k = ent.get(0).getDynamicObject("jrx_expenseitemedit").getInt("level");
				//逐级向上收集父级款项，已存在的不重复添加
				for(int j=0;j<k;j++) {
					ent = this.getModel().getEntryEntity("jrx_budgetdetail");
					// A row is collected only when no collected row already has the same item
					// primary key, so shared parents appear once.
					Boolean is = true;
					for (DynamicObject list : lists) {
						if(list.getDynamicObject("jrx_expenseitemedit").getPkValue().
								equals(ent.get(0).getDynamicObject("jrx_expenseitemedit").getPkValue())) {
							is = false;
						}	
					}
					if(is) {
						lists.add(ent.get(0));
					}				
					// Row 0 is replaced by the parent, looked up by masterid, so the next pass
					// handles it. For a level-3 item C under B under a parentless A, the passes
					// collect C, then B, then A, and the entry ends empty.
					this.getModel().deleteEntryData("jrx_budgetdetail");
					if(ent.get(0).
							getDynamicObject("jrx_expenseitemedit").getDynamicObject("parent")!=null) {
						Object pkValue = ent.get(0).
								getDynamicObject("jrx_expenseitemedit").getDynamicObject("parent").get("masterid");
						int r=this.getModel().createNewEntryRow("jrx_budgetdetail");
						this.getModel().setValue("jrx_expenseitemedit", pkValue, r);
					}
				}
				
			}
			// Rows are rebuilt in collection order: earlier rows first, then each chosen item
			// followed by its ancestors, with jrx_level copied from the collected row.
			this.getModel().deleteEntryData("jrx_budgetdetail");
			for (DynamicObject list : lists) {	
				int row=this.getModel().createNewEntryRow("jrx_budgetdetail");
				this.getModel().setValue("jrx_expenseitemedit", list.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);
				this.getModel().setValue("jrx_level", list.get("jrx_level"),row);	
			}
		}
		
	}
	
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (key.equals("refreshbud")) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_budgetdetail");
			List<DynamicObject>lists=new ArrayList<DynamicObject>();
			for (final DynamicObject dynamicObject : entryEntity) {
				if(dynamicObject.getDynamicObject("jrx_expenseitemedit")!=null) {
					lists.add(dynamicObject);
				}
			}
			// Rows with no item are dropped when the entry is rebuilt.
			this.getModel().deleteEntryData("jrx_budgetdetail");
			//按款项编码排序
			for(int i=0;i<lists.size()-1;i++) {
				// Bubble sort ascending by the item's number, read as BigDecimal, where equal
				// numbers keep their order. With numbers 3, 1, 2, the first pass swaps twice and
				// gives 1, 2, 3.
				for(int j=0;j<lists.size()-1;j++) {
					if(lists.get(j).getDynamicObject("jrx_expenseitemedit").getBigDecimal("number").
							compareTo(lists.get(j+1).getDynamicObject("jrx_expenseitemedit").getBigDecimal("number"))==1){
						DynamicObject list = null;
						 // The remove and add steps swap the entries at j and j+1.
						 list=lists.get(j+1);
						 lists.remove(j+1);
						 lists.add(j+1,lists.get(j));
						 lists.remove(j);
						 lists.add(j, list);	 
					}
				}
			}
			fa=true;
			for (final DynamicObject list : lists) {	
				int row=this.getModel().createNewEntryRow("jrx_budgetdetail");
				this.getModel().setValue("jrx_expenseitemedit", list.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);
				this.getModel().setValue("jrx_level", list.get("jrx_level"),row);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate source = (FormOperate)args.getSource();
		final String key = source.getOperateKey();
		if ("save".equals(key) || "submit".equals(key)) {
			// The rows go through refreshbud before the duplicate check reads them.
			this.getView().invokeOperation("refreshbud");
			
			IDataModel model=this.getModel();
			int rowCount=model.getEntryRowCount("jrx_budgetdetail");
			List<String> unionKeys=new ArrayList<>();
			// Only the later copy of an item is reported, with its row counted from 1, and any
			// repeat cancels the operation.
			for(int i=0;i<rowCount;i++) {
				List<String> curRowKVs= getFieldRowStr(i);
				final Boolean repeatFlag=curRowKVs.stream().anyMatch(kvStr->unionKeys.contains(kvStr));
				unionKeys.addAll(curRowKVs);
				if(repeatFlag) {
					this.getView().showErrorNotification(
							String.format(ResManager.loadKDString("\u7ed7\ufffd%s\u741b\u5c8b\u7d1d\u68f0\u52ed\u757b\u7ec9\u6220\u6d30\u95b2\u5d85\ue632", "FinancialExpressFormplugin_0", "", new Object[0]), i+1));
					args.setCancel(true);
				}
				
			}
		}
	}
	/**
	 * The key is the item's id, and a row with no item gives none, so blank rows are never
	 * duplicates.
	 */
	private List<String> getFieldRowStr(int index){
		List<String> result=new ArrayList<>();
		DynamicObject value=(DynamicObject)this.getModel().getValue("jrx_expenseitemedit",index);
		if(value!=null) {
			result.add(value.getString("id"));
		}
		return result;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		
		// The default selector is cancelled, and the list opens in multi-select mode, limited to
		// leaf items. It returns to closedCallBack under the action id list.
		event.setCancel(true);
		ListShowParameter showparameter = ShowFormHelper.createShowListForm("jrx_fundaccounts", true);
		showparameter.setCaption("\u68f0\u52ed\u757b\u7ec9\u6220\u6d30\u9352\u6944\u3003");
		showparameter.setCloseCallBack(new CloseCallBack(this, "list"));
		showparameter.getListFilterParameter().setFilter(new QFilter("isleaf", "=", true));
		getView().showForm(showparameter);
		
	}

}
