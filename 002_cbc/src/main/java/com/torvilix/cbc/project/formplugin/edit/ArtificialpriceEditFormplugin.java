/*
 * Edits a bill whose jrx_persondetail entry lists users. The date in jrx_statisticalyearl is kept
 * formatted into jrx_statisticalyear, save and submit are cancelled when one user appears on two
 * rows, and picking a user through F7 fills the department beside it.
 */
package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;

public class ArtificialpriceEditFormplugin extends AbstractBillPlugIn{
	
	@Override
	public void afterCreateNewData(EventObject e) { 
		setYear();
		super.afterCreateNewData(e);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate source = (FormOperate)args.getSource();
		final String key = source.getOperateKey();
		// Other operation keys skip the duplicate check.
		if ("save".equals(key) || "submit".equals(key)) {
			IDataModel model=this.getModel();
			int rowCount=model.getEntryRowCount("jrx_persondetail");
			List<String> unionKeys=new ArrayList<>();
			// Each row's keys are tested against those of earlier rows and then added, so only the
			// later copy is reported: with users A, B, A, the third row fails and the message
			// names row 3. Every repeated row shows its own notification and cancels the
			// operation.
			for(int i=0;i<rowCount;i++) {
				List<String> curRowKVs= getFieldRowStr(i);
				final Boolean repeatFlag=curRowKVs.stream().anyMatch(kvStr->unionKeys.contains(kvStr));
				unionKeys.addAll(curRowKVs);
				if(repeatFlag) {
					this.getView().showErrorNotification(
							String.format(ResManager.loadKDString("第%s行，人员工号重复", "FinancialExpressFormplugin_0", "", new Object[0]), i+1));
					args.setCancel(true);
				}
				
			}
		}
	}
	/**
	 * Returns the user's id as the only key, or nothing for a row with no user, so blank rows
	 * never count as duplicates.
	 */
	private List<String> getFieldRowStr(int index){
		List<String> result=new ArrayList<>();
		DynamicObject value=(DynamicObject)this.getModel().getValue("jrx_userno",index);
		if(value!=null) {
			result.add(value.getString("id"));
		}
		return result;
	}
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name=e.getProperty().getName();
		// Only a change of the date field reformats the year text.
		if("jrx_statisticalyearl".equals(name)) {
			setYear();
		}
		super.propertyChanged(e);
	}
	public void  setYear() {
		// The formatter is the shared CBDUtils.sDate, so its pattern decides the text stored.
		SimpleDateFormat sdate = CBDUtils.sDate;
		Date value = (Date)this.getModel().getValue("jrx_statisticalyearl");
		// A cleared date also clears the year text.
		if(value != null) {
			this.getModel().setValue("jrx_statisticalyear", sdate.format(value));
		}else {
			this.getModel().setValue("jrx_statisticalyear", null);
		}
	}
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> datas = e.getSourceDataList();
		for(Map<String, Object> data : datas) {
			if(!data.containsKey("jrx_statisticalyearl")) {
				Date date = (Date) data.get("jrx_statisticalyearl");
				data.put("jrx_statisticalyearl", date);
			}
			
		}
		super.initImportData(e);
	}
	
	public void registerListener(EventObject e) {
		// The cast assumes jrx_userno is a base data field on this form, since the F7 listener is
		// attached to it.
		BasedataEdit userno = (BasedataEdit)getControl("jrx_userno");
		// After an F7 pick, jrx_pddepartment takes the department on the chosen user's first entry
		// row. It is cleared when no user is chosen or the user has no such row.
		userno.addAfterF7SelectListener(event ->{
			DynamicObject value = (DynamicObject)this.getModel().getValue("jrx_userno");
			if(value != null) {
				DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
				this.getModel().setValue("jrx_pddepartment", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
			}else {
				this.getModel().setValue("jrx_pddepartment", null);
			}
		});
		super.registerListener(e);
	}
}
