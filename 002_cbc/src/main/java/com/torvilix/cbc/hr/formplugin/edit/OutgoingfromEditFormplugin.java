/*
 * Validates the outing times on this form and works out each outing's length in days. When the
 * estimated start or end time changes, the code checks that start is not after end, writes the day
 * count to jrx_estouttime, and copies both times and the day count into the actual fields. When
 * the actual times change, it runs the same check and writes the day count to jrx_outtime only.
 * The two checkboxes jrx_checkboxfield and jrx_isusecar are kept mutually exclusive, and a new
 * form takes its org from the creator's non-part-time entry.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OutgoingfromEditFormplugin extends AbstractFormPlugin {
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
			// name is the same for the whole event, so every changed row takes the same branch.
			if("jrx_estoutstarttime".equals(name) || "jrx_estoutendtime".equals(name)){
				Date planstartdate = (Date) getModel().getValue("jrx_estoutstarttime", rowIndex);  //预计外出开始时间
				Date plancompletedate = (Date) getModel().getValue("jrx_estoutendtime", rowIndex);  //预计外出结束时间
				if (planstartdate != null && plancompletedate != null) {
					if (planstartdate.compareTo(plancompletedate) > 0) {
						getView().showTipNotification("计划结束日期不允许早于计划开始日期");
						// Clears the time that was just edited along with the day count, and the
						// return skips any remaining changed rows.
						getModel().setValue(name, null, rowIndex);
						getModel().setValue("jrx_estouttime", null, rowIndex);  //预计外出时间
						return;
					}
					if(planstartdate == null || plancompletedate == null){
						getModel().setValue("jrx_leveldays", null);
						return;
					}
					// 外出结束时间不允许早于外出开始时间
					if(planstartdate.after(plancompletedate)) {
						getView().showTipNotification("外出结束时间不允许早于外出开始时间");
						getModel().setValue(name, null);
						return;
					}
					// days is the part-day share and stays 0 unless the end hour is later than the
					// start hour, so 14:00 to 10:00 the next day counts 1 + 0 = 1.0. Spans of up
					// to 300 minutes count 0.5: 09:00 to 14:00 is exactly 300 minutes and gives
					// 0.5, while 09:00 to 14:01 gives 1.0.
					double days = 0;
					int starthours = planstartdate.getHours(),    
						endhours = plancompletedate.getHours(); 
					//大于300分钟算一天
					if(starthours < endhours){
						int minutes = endhours * 60 + plancompletedate.getMinutes()-((starthours * 60 + planstartdate.getMinutes()));
						if(minutes <= 300){
							days = 0.5;
						}else{
							days = 1.0;
						}
					}
					
					// Whole days are the number of calendar days between the dates. For example, 3 March 09:00 to
					// 4 March 15:00 gives 1 + 1.0 = 2.0.
					Calendar aCalendar = Calendar.getInstance();  
					aCalendar.setTime(planstartdate);  
					int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);  
					aCalendar.setTime(plancompletedate);  
					int day2 = aCalendar.get(Calendar.DAY_OF_YEAR);  
					int year2 = aCalendar.get(Calendar.YEAR);
					aCalendar.setTime(planstartdate);
					// Adds the length of each year from the start year up to the end year, so the
					// day-of-year difference also works across a year boundary. Start day 364 of a
					// 365-day year and end day 2 of the next year give 2 + 365 - 364 = 3.
					for (; aCalendar.get(Calendar.YEAR) < year2; aCalendar.add(Calendar.YEAR, 1)) {
						day2 += aCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					}
					getModel().setValue("jrx_estouttime", day2 - day1+days);
					// 预计时间同步到实际外出时间
					getModel().setValue("jrx_outstarttime", planstartdate);
					getModel().setValue("jrx_outendtime", plancompletedate);
					getModel().setValue("jrx_outtime", day2 - day1+days);
				}
			} else if("jrx_outstarttime".equals(name) || "jrx_outendtime".equals(name)){
				
				Date planstartdate = (Date) getModel().getValue("jrx_outstarttime", rowIndex);  //实际外出开始时间
				Date plancompletedate = (Date) getModel().getValue("jrx_outendtime", rowIndex);  //实际外出结束时间
				
				if (planstartdate != null && plancompletedate != null) {
					
					// Unlike the estimated branch, there is no return here. Execution goes on to
					// the after() check below, which shows a second tip, clears the edited field
					// without a row index and then returns.
					if (planstartdate.compareTo(plancompletedate) > 0) {
						getView().showTipNotification("计划结束日期不允许早于计划开始日期");
						getModel().setValue(name, null, rowIndex);
						getModel().setValue("jrx_outtime", null, rowIndex);  //外出时间
					}
					if(planstartdate == null || plancompletedate == null){
						getModel().setValue("jrx_leveldays", null);
						return;
					}
					// 实际外出结束时间不允许早于实际外出开始时间
					if(planstartdate.after(plancompletedate)) {
						getView().showTipNotification("实际外出结束时间不允许早于实际外出开始时间");
						getModel().setValue(name, null);
						return;
					}
					// Same calculation as the estimated branch but with a 240-minute threshold:
					// anything under 240 minutes counts 0.5, so 09:00 to 12:59 gives 0.5 and 09:00
					// to 13:00 gives 1.0.
					double days = 0;
					int starthours = planstartdate.getHours(),    
						endhours = plancompletedate.getHours(); 
					//不少于240分钟算一天
					if(starthours < endhours){
						int minutes = endhours * 60 + plancompletedate.getMinutes()-((starthours * 60 + planstartdate.getMinutes()));
						if(minutes < 240){
							days = 0.5;
						}else{
							days = 1.0;
						}
					}
					
					Calendar aCalendar = Calendar.getInstance();  
					aCalendar.setTime(planstartdate);  
					int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);  
					aCalendar.setTime(plancompletedate);  
					int day2 = aCalendar.get(Calendar.DAY_OF_YEAR);  
					int year2 = aCalendar.get(Calendar.YEAR);
					aCalendar.setTime(planstartdate);
					for (; aCalendar.get(Calendar.YEAR) < year2; aCalendar.add(Calendar.YEAR, 1)) {
						day2 += aCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					}
					getModel().setValue("jrx_outtime", day2 - day1+days);
				}
			} else if("jrx_checkboxfield".equals(name)){
				boolean checkboxfield = (boolean) getModel().getValue("jrx_checkboxfield", rowIndex);
				// Ticking one checkbox unticks the other in the same row; unticking leaves the
				// other one as it is.
				if(checkboxfield){
					getModel().setValue("jrx_isusecar", false, rowIndex);
				}
			} else if("jrx_isusecar".equals(name)){
				boolean checkboxfield = (boolean) getModel().getValue("jrx_isusecar", rowIndex);
				if(checkboxfield){
					getModel().setValue("jrx_checkboxfield", false, rowIndex);
				}
			}
			
			
		}
	}
	public void changeUserCode(DynamicObject user, int rowindex) {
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
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}
	
	
}
