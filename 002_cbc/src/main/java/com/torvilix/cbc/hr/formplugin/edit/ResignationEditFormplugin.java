/*
 * Fills the resignation form from the chosen employee. When jrx_userinfo changes, changeUserCode
 * copies the department, position, code, post, job status and name. The full user record is then
 * loaded, and jrx_major is set from the education entry with the latest end date. Clearing the
 * user clears these fields.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ResignationEditFormplugin extends AbstractFormPlugin {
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
			if ("jrx_userinfo".equals(name)){
				DynamicObject user = (DynamicObject) getModel().getValue("jrx_userinfo");
				changeUserCode(user);
			}
		}
		//获取专业信息
		if("jrx_userinfo".equals(name)){
			DynamicObject userinfo = (DynamicObject) getModel().getValue("jrx_userinfo");
			int row = 0;
			if(userinfo != null) {
				// The education entries are read from the user record loaded here by primary key.
				DynamicObject user = BusinessDataServiceHelper.loadSingle(userinfo.getPkValue(),"bos_user");
				DynamicObjectCollection entrybyeducation = user.getDynamicObjectCollection("jrx_entrybyeducation");
				if(entrybyeducation.size() > 1) {
					// Each entry is compared with the latest one found so far, and entries
					// with a null end date are skipped. row ends as the index of the latest
					// end date, or 0 if there is none. For example, end years
					// 2010, 2014, 2012 give row 1, which is 2014.
					for (int i = 0; i < entrybyeducation.size() - 1; i++) {
						for (int j = 0; j < entrybyeducation.size() - 1 - i; j++) {
							Date date = entrybyeducation.get(row).getDate("jrx_eduenddate");
							Date date1 = entrybyeducation.get(j + 1).getDate("jrx_eduenddate");
							if(date1 != null) {
								if (date == null || date.before(date1)) {
									row = j + 1;
								}
							}
						}
					}
					getModel().setValue("jrx_major", entrybyeducation.get(row).get("jrx_major"));
				}else if(entrybyeducation.size() > 0){
					getModel().setValue("jrx_major", entrybyeducation.get(row).get("jrx_major"));
				}
			}else{
				getModel().setValue("jrx_major",null);
			}
		}
	}

	/**
	 * Four paths are read from the user itself (number, jrx_post, jrx_jobstatus and name) and two
	 * from the non-part-time entry row, split at the dot. A null user clears all six fields. If
	 * there are several non-part-time entries the last one wins, and if there are none nothing is
	 * set.
	 */
	public void changeUserCode(DynamicObject user) {
		//用来保存要要赋值的字段
		Map<String, String> filedMap = new HashMap<String, String>();
		filedMap.put("jrx_department", "entryentity.dpt"); //字段和用户属性的映射
		filedMap.put("jrx_position", "entryentity.position");
		filedMap.put("jrx_usercode", "number");
		filedMap.put("jrx_post", "jrx_post");
		filedMap.put("jrx_jobstatus", "jrx_jobstatus");
		filedMap.put("jrx_username", "name");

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
				}
			}
		}
	}
}
