/*
 * Fills an employee induction form from a selected user record. When jrx_usercode changes,
 * propertyChanged hands the user to changeUserCode. changeUserCode copies the name, number,
 * department, position and account fields onto the form, then calls setDataDefaultVal to fill any
 * account fields still empty with values built from jrx_crrcnumber. afterBindData writes the
 * jrx_careful notice text when that field is blank. The other overrides only pass the event to the
 * base class.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EmpInductionEditFormplugin extends AbstractFormPlugin {


	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e); //属性值发生改变这个事件
		
	    String name = e.getProperty().getName();

	    this.getView();
	    this.getPageCache();

	    ChangeData[] valueSet =  e.getChangeSet(); //这个是得到值改变的集合
	    for (int i = 0; i < valueSet.length; i++) {
	    	valueSet[i].getRowIndex();
	    	
	    	// The check sits inside the loop, so changeUserCode runs once for each entry in the
	    	// change set, not once for each event.
	    	if ("jrx_usercode".equals(name)) {
	    		DynamicObject user = (DynamicObject) getModel().getValue("jrx_usercode");
	    		changeUserCode(user);
	    	}
	    }
	}
	
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		StringBuffer sb = new StringBuffer();
		
		sb.append("1.考勤：每天上午上班时间9:00前和下午17:30后进行指纹刷卡（8:30前-17:30 8:30后-18:00）；具体情况详见公司考勤管理制度;\r\n");
		sb.append("2.出勤餐补：公司提供早餐及午餐，餐费由公司直接与餐厅结算;\r\n");
		sb.append("3.每月工资考勤期：自然月为考勤期；月工资于每月10日打入员工工资卡;\r\n");
		sb.append("4.劳动合同下发：员工交齐所有入职资料后，人力资源部于入职当月月底或次月初下发员工;\r\n");
		sb.append("5.门禁卡:请到1508-综合管理部-陈立新书记处领取;\n");
		sb.append("6.如对公司各项管理制度有疑义，请于两周内向人力资源部咨询，否则视同理解并认可;\n");
		
		// The notice is written only when jrx_careful is null or empty, so saved or edited text is
		// kept each time the data is bound again.
		String careful = (String)getModel().getValue("jrx_careful");
		if (careful==null || "".equals(careful)) {
			getModel().setValue("jrx_careful", sb.toString());
		}
	}
	
	
	public void registerListener(EventObject e) { 
		super.registerListener(e);
	}
	
	public void click(EventObject evt) { 
		super.click(evt);
	}
	
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}
	
	public void beforeItemClick(BeforeItemClickEvent evt) { 
		super.beforeItemClick(evt);
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) { 
		super.beforeDoOperation(args);
	}
	
	public void setDataDefaultVal() {
		Map<String, String> filedMap = new HashMap<String, String>();
		String crrcnumber = (String)this.getModel().getValue("jrx_crrcnumber");
		// Only null stops here. An empty string goes on and gives values such as "crrcgc".
		if (crrcnumber == null) {
			return;
		}
		filedMap.put("jrx_crrcgcaccount", "crrcgc"+crrcnumber);
		filedMap.put("jrx_crrcgcpassword", "<DEFAULT_PASSWORD>");
		filedMap.put("jrx_crrcgcliable", "李文博");
		filedMap.put("jrx_crrcemailaccount", crrcnumber+"@company.example");
		filedMap.put("jrx_crrcemailpassword", "<DEFAULT_PASSWORD>");
		filedMap.put("jrx_crrcemailliable", "李文博");
		filedMap.put("jrx_crrcaccount", crrcnumber);
		filedMap.put("jrx_crrcpassword", "<DEFAULT_PASSWORD>");
		filedMap.put("jrx_crrcliable", "赵启明");
		filedMap.put("jrx_crrccooraccount", crrcnumber);
		filedMap.put("jrx_crrccoorpassword","<DEFAULT_COOP_PASSWORD>");
		filedMap.put("jrx_crrccoorliable", "赵启明");
		filedMap.put("jrx_email", crrcnumber + "@company.example");
		
		filedMap.put("jrx_crrcaccount1", crrcnumber);
		filedMap.put("jrx_crrccooraccount1", crrcnumber);
		
		// A field is set only when it is null or empty, so values already copied from the user or
		// typed in win over these defaults. HashMap gives no fixed order for these setValue calls.
		Set<String> keySet = filedMap.keySet();
		for (String item : keySet) {
			String filedVal = (String)this.getModel().getValue(item);
			if (filedVal==null || "".equals(filedVal)) {
				this.getModel().setValue(item, filedMap.get(item));
			}
		}
	}
	
	/**
	 * Maps each form field to a property path on the user. A path starting with "entryentity." is
	 * read from the user's job entry rows instead of from the user itself.
	 */
	public void changeUserCode(DynamicObject user) {
		Map<String, String> filedMap = new HashMap<String, String>();
		filedMap.put("jrx_crrcnumber", "number");
		filedMap.put("jrx_username", "name");
		filedMap.put("org", "entryentity.dpt");
		filedMap.put("jrx_position", "entryentity.position");
		filedMap.put("jrx_inductiondate", "jrx_inductiondate");

		// 入职信息
		filedMap.put("jrx_crrcnumber1", "jrx_crrcnumber");
		filedMap.put("jrx_username1", "name");
		filedMap.put("jrx_crrcgcaccount", "jrx_crrcgcaccount");
		filedMap.put("jrx_crrcgcpassword", "jrx_crrcgcpassword");
		filedMap.put("jrx_crrcgcliable", "jrx_crrcgcliable");
		filedMap.put("jrx_crrcemailaccount", "jrx_crrcemailaccount");
		filedMap.put("jrx_crrcemailpassword", "jrx_crrcemailpassword");
		filedMap.put("jrx_crrcemailliable", "jrx_crrcemailliable");
		filedMap.put("jrx_crrcaccount", "jrx_crrcaccount");
		filedMap.put("jrx_crrcpassword", "jrx_crrcpassword");
		filedMap.put("jrx_crrcliable", "jrx_crrcliable");
		filedMap.put("jrx_crrccooraccount", "jrx_crrccooraccount");
		filedMap.put("jrx_crrccoorpassword", "jrx_crrccoorpassword");
		filedMap.put("jrx_crrccoorliable", "jrx_crrccoorliable");
		filedMap.put("jrx_crrcaccount1", "jrx_crrcaccount");
		filedMap.put("jrx_crrccooraccount1", "jrx_crrccooraccount");
		
		Set<String> keySet = filedMap.keySet();
		// When no user is given, every mapped field is cleared.
		if (user==null) {
			for (String item : keySet) {
				this.getModel().setValue(item, null);
			}
		} else {
			DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
			for (DynamicObject items : entryentity) {
				boolean ispartjob = items.getBoolean("ispartjob");
				// Part-time rows are skipped. If several rows are not part-time, each one rewrites
				// the same fields, so the last such row wins.
				if (!ispartjob) {
					for (String item : keySet) {
						if (filedMap.get(item).indexOf("entryentity.") == -1) {
							// These two fields take the user's number, not the user property of
							// the same name given in the map.
							if (item.equals("jrx_crrcgcaccount") || item.equals("jrx_crrccooraccount")) {
								this.getModel().setValue(item, user.get("number"));
							} else {
								this.getModel().setValue(item, user.get(filedMap.get(item)));
							}
						} else {
							// For example, "entryentity.dpt" splits to "dpt", which is read from
							// the current row.
							this.getModel().setValue(item, items.get(filedMap.get(item).split("\\.")[1]));
						}
					}
				}
			}
		}
		
		// This is stored even when user is null, so clearing the user also clears jrx_usercode1.
		this.getModel().setValue("jrx_usercode1", user);
		// Must run after the copy, since it reads jrx_crrcnumber, which was just taken from the
		// user's number.
		setDataDefaultVal();
	}
}
