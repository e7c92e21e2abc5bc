/*
 * Fills the transfer form from the selected employee. A change to jrx_adjustempinfo passes that
 * user to changeUser, which copies the department and position from the user's non-part-time entry
 * and the code from the user itself. A new form takes its org from the creator's non-part-time
 * entry, and the remaining overrides only delegate to the base class.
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

public class PosttransferEditFormplugin extends AbstractFormPlugin {


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		getView();
		getPageCache();
		// 获取数据包的所有数据行信息
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			// 获取行索引
			int rowIndex = valueSet[i].getRowIndex();
			// The field is read without a row index, so each changed row repeats the same call
			// with the same user.
			if ("jrx_adjustempinfo".equals(name)){
				DynamicObject user = (DynamicObject) getModel().getValue("jrx_adjustempinfo");
				changeUser(user);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//添加单据时让主业岗位赋值到"所属组织"
		DynamicObject user  = (DynamicObject) getModel().getValue("creator");
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject items : entryentity) {
			//判断是否是兼职
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob){
				getModel().setValue("org", items.get("dpt"));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}


	/**
	 * Keys are form fields and values are user paths. A path beginning with entryentity. is read
	 * from the entry row using the part after the dot, so entryentity.position reads position;
	 * other paths are read from the user. A null user clears all three fields. Only non-part-time
	 * entries are applied and the last one wins, so a user with none leaves the fields as they
	 * were.
	 */
	public void changeUser(DynamicObject user) {
		//用来保存要要赋值的字段
		Map<String, String> filedMap = new HashMap<String, String>();
		filedMap.put("jrx_adjustdept", "entryentity.dpt"); //字段和用户属性的映射
		filedMap.put("jrx_adjustposition", "entryentity.position");
		filedMap.put("jrx_adjustempcode", "number");
		Set<String> keySet = filedMap.keySet();  //获取单据字段
		//如果用户为空,all字段都置为空
		if (user == null) {
			for (String item : keySet) {
				getModel().setValue(item, null);
			}
			return;
		}
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		for (DynamicObject items : entryentity) {
			//判断是否是兼职
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob){
				for (String item : keySet) {
					if(filedMap.get(item).indexOf("entryentity.") == -1){
						getModel().setValue(item, user.get(filedMap.get(item)));
					}else{
						getModel().setValue(item, items.get(filedMap.get(item).split("\\.")[1]));
					}
					if("jrx_remaining".equals(item)){
						Object object = user.get(filedMap.get(item));
						if(object == null ){
							getModel().setValue(item , 10 );
						}
					}
				}
			}
		}
	}
}
