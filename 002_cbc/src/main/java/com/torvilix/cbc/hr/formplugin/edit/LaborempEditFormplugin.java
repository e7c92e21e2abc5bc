/*
 * Checks the date range on each row of the labor employment form and sets a default org from the
 * creator. When jrx_startdate or jrx_enddate changes, propertyChanged compares both dates in the
 * changed row. If the start falls after the end, it clears the date just edited.
 * afterCreateNewData sets org from the creator's job rows that are not part-time.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LaborempEditFormplugin extends AbstractFormPlugin {


	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e); //属性值发生改变这个事件
		
	    String name = e.getProperty().getName();

	    this.getView();
	    this.getPageCache();

	    ChangeData[] valueSet =  e.getChangeSet(); //这个是得到值改变的集合
	    for (int i = 0; i < valueSet.length; i++) {
	    	// The row of this change, so both dates are read from the same row.
	    	int  rowIndex = valueSet[i].getRowIndex();
	    	if("jrx_startdate".equals(name) || "jrx_enddate".equals(name)) {// 在这判断改变的是哪个字段
				Date planstartdate = (Date) this.getModel().getValue("jrx_startdate",rowIndex);
				Date plancompletedate = (Date) this.getModel().getValue("jrx_enddate",rowIndex);
				// A row is not checked until both of its dates are set.
				if (planstartdate == null || plancompletedate == null) {
					continue;
				}
				
				long diff = plancompletedate.getTime() - planstartdate.getTime();// 两个日期相差毫秒数
				long hours = diff / (1000 * 60 * 60); //换算成 相差小时
				
				// 判断用工开始日期是否晚于用工完成日期
				if(planstartdate.compareTo(plancompletedate) > 0){
					// Only the field just edited is cleared: for example, with a start on the
					// 10th, changing the end to the 5th clears the end date and keeps the start.
					this.getView().showTipNotification("用工完成日期不允许早于用工开始日期");
					this.getModel().setValue(name, null, rowIndex);
				}
	    	}
	   }
	}


	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject user = (DynamicObject) getModel().getValue("creator");
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		
		for (DynamicObject items : entryentity) {
			boolean ispartjob = items.getBoolean("ispartjob");
			// Takes dpt from rows that are not part-time. With several such rows the last wins,
			// and with none, org keeps its value.
			if (!ispartjob) {
				this.getModel().setValue("org", items.get("dpt"));
			}
		}
	}


}
