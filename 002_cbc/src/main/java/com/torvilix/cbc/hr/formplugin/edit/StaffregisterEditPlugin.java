/*
 * Keeps an employee registration form consistent as its fields change. propertyChanged dispatches
 * on the changed field name. It keeps the two social insurance checkboxes opposite and fills a row
 * from the chosen user through changeUserCode. It also copies the user name into jrx_signname and
 * turns the date in jrx_datefield into a month count with monthsBetween. changeIsrelationship sets
 * the visibility of the kinship panel and of jrx_health_self from the current values, and clears
 * the kinship entry rows when no relationship is ticked. It runs after data binding and whenever
 * jrx_isrelationship or jrx_health changes.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StaffregisterEditPlugin  extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {		
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		ChangeData[] valueSet = e.getChangeSet();
		// Each change entry is handled. The dispatch on name is the same for every entry, so only
		// the row index differs between iterations, and that index matters only in the
		// jrx_usercode branch.
		for(int i=0;i<valueSet.length;i++) {
			int rowIndex = valueSet[i].getRowIndex();
			if ("jrx_isnosocialinsurance".equals(name)) {
				// The cast unboxes the field value, so the field must hold a non-null Boolean.
				// Ticking this box unticks jrx_issocialinsurance and unticking it ticks that box,
				// so exactly one of the pair ends up set.
				boolean isnosocialinsurance = (boolean) getModel().getValue("jrx_isnosocialinsurance");
				if(isnosocialinsurance) {
					getModel().setValue("jrx_issocialinsurance", false);
				}else {
					getModel().setValue("jrx_issocialinsurance", true);
				}				
			}else if("jrx_issocialinsurance".equals(name)) {
				// Mirror of the branch above, so the pair stays opposite whichever box is changed.
				boolean issocialinsurance = (boolean) getModel().getValue("jrx_issocialinsurance");
				if(issocialinsurance) {
					getModel().setValue("jrx_isnosocialinsurance", false);
				}else {
					getModel().setValue("jrx_isnosocialinsurance", true);
				}			
			}else if("jrx_isrelationship".equals(name)) {//是否有亲属关系在我司
				// Unticking the relationship box also deletes every row of the kinship entry, not
				// just hides the panel.
				changeIsrelationship();			
			}else if("jrx_usercode".equals(name)) {//申请人	
				// The user is read at the changed row, so on an entry grid each row is filled from
				// its own user.
				DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_usercode", rowIndex);
				changeUserCode(user, rowIndex);	
			}else if("jrx_health".equals(name)) {//健康状况
				// A health change reruns the whole routine, so the relationship check runs again
				// too, and the kinship rows are cleared if the box is unticked.
				changeIsrelationship();			
			}
		}
		// Handled once after the loop and read without a row index. A cleared user leaves the
		// previous signature name in place.
		if("jrx_usercode".equals(name)) {//申请人需要显示在签名位置
			DynamicObject signname=(DynamicObject)this.getModel().getValue("jrx_usercode");
			if(signname!=null) {
				this.getModel().setValue("jrx_signname", signname.get("name"));
			}
			
		}
		if("jrx_datefield".equals(name)) {//预计离职日
			Date datefield = (Date) getModel().getValue("jrx_datefield");
			// A null date leaves jrx_textfield1 unchanged.
			if(datefield!=null) {
				// CBDUtils.dateCompareTo picks the branch. When it returns true, the whole-month
				// gap between the date and now is stored; otherwise 0 is stored.
				boolean compareTo = CBDUtils.dateCompareTo(datefield, new Date());
				if(compareTo) {
					int between = monthsBetween(datefield, new Date());
					this.getModel().setValue("jrx_textfield1", between);
				}else {
					this.getModel().setValue("jrx_textfield1", 0);
				}
				
			}		
			
			
		}
		
	}
	/**
	 * 判断两个日期相差月份
	 */
	public static int monthsBetween(Date d1, Date d2) {
		// Returns -1 when either date is missing. Every other result is an absolute value, so -1
		// never arises from real dates.
		if (d2 == null || d1 == null) {
			return -1;
		}
		Calendar m_calendar = Calendar.getInstance();
		m_calendar.setTime(d1);
		// Months are counted on one absolute scale, 12 × year + zero-based month, so March of year
		// Y is 12Y + 2. The difference of two such values is the raw calendar-month gap.
		int nMonth1 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);

		m_calendar.setTime(d2);
		int nMonth2 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
		
		// Day of month as 1 to 31, in the default time zone like the Calendar above.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
		int d1day = Integer.parseInt(simpleDateFormat.format(d1));
		int d2day = Integer.parseInt(simpleDateFormat.format(d2));
		// A month counts only once the later date's day of month reaches the earlier date's. Example: d1 Jan 31 and d2 Mar
		// 15 give 2 months before this step; since 15 < 31 the result is 1.
		if (d1.after(d2)) {
			// When d1 is the later date, its count is reduced instead, so the order of the
			// arguments does not change the result.
			if (d1day < d2day) {
				nMonth1 = nMonth1 - 1;
			}
		} else if (d2day < d1day) {
			nMonth2 = nMonth2 - 1;
		}
		// Example: d1 on May 10 and d2 on February 20 of the same year give 12Y+4 and 12Y+1. d1 is
		// later and 10 < 20, so nMonth1 becomes 12Y+3 and the result is |1 − 3| = 2.
		return Math.abs(nMonth2 - nMonth1);
	}
	
	
	/**
	 * Fills or clears the fields of the row given by rowindex, depending on whether a user is
	 * passed.
	 */
	public void changeUserCode(DynamicObject user, int rowindex) {	
		if(user!=null) {
			// toString needs the user's number to be present. The other values are copied as they
			// are, nulls included.
			this.getModel().setValue("jrx_employeecode", user.get("number").toString(),rowindex);
			this.getModel().setValue("jrx_inductiondate", user.get("jrx_inductiondate"),rowindex);
			this.getModel().setValue("jrx_sex", user.get("gender"),rowindex);
			this.getModel().setValue("jrx_nation", user.get("jrx_nation"),rowindex);
			this.getModel().setValue("jrx_native", user.get("jrx_native"),rowindex);
			this.getModel().setValue("jrx_ismarry", user.get("jrx_ismarry"),rowindex);
			this.getModel().setValue("jrx_birthplace", user.get("jrx_birthplace"),rowindex);
			this.getModel().setValue("jrx_regcategory", user.get("jrx_regcategory"),rowindex);//户口性质
			this.getModel().setValue("jrx_politicaloutlook", user.get("jrx_politicaloutlook"),rowindex);//政治面貌
			this.getModel().setValue("jrx_joinpartydate", user.get("jrx_joinpartydate"),rowindex);//入党时间
			this.getModel().setValue("jrx_partylocation", user.get("jrx_partylocation"),rowindex);//所在党支部
			this.getModel().setValue("jrx_idnumber", user.get("idcard"),rowindex);//身份证号码
			this.getModel().setValue("jrx_regresidence", user.get("jrx_regresidence"),rowindex);//户口所在地
			this.getModel().setValue("jrx_archiveslocation", user.get("jrx_archiveslocation"),rowindex);//档案所在地
			this.getModel().setValue("jrx_isworkcard", user.get("jrx_isworkcard"),rowindex);//工作卡
			this.getModel().setValue("jrx_isnosocialinsurance", user.get("jrx_isnosocialinsurance"),rowindex);//无社保
			this.getModel().setValue("jrx_issocialinsurance", user.get("jrx_issocialinsurance"),rowindex);//有社保
			this.getModel().setValue("jrx_socialinsurance", user.get("jrx_socialinsurance"),rowindex);//所属公司
			this.getModel().setValue("jrx_isstopaccumulation", user.get("jrx_isstopaccumulation"),rowindex);//公积金
			this.getModel().setValue("jrx_stopdate", user.get("jrx_stopdate"),rowindex);//停发日期
			
			// The user is reloaded in full from bos_user by id. Birthday and the job entries are
			// read from that loaded record, not from the passed object.
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
			this.getModel().setValue("jrx_birthdate", loadSingle.get("birthday"),rowindex);//出生日期	
			
			DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
			// Every job entry writes org and position to the same row, so when the user has
			// several entries the last one in the collection wins. With no entries, both fields
			// keep their earlier values.
			for(DynamicObject dynamicObject:obj_dept) {
				DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
				this.getModel().setValue("org", Obj_dept,rowindex);
				this.getModel().setValue("jrx_position", dynamicObject.get("position"),rowindex);
			}
			
			
		}else {
			// Clears every field the other branch fills. It also clears jrx_textfield1, which the
			// other branch never sets.
			this.getModel().setValue("jrx_employeecode", null,rowindex);//工号
			this.getModel().setValue("org", null,rowindex);//部门
			this.getModel().setValue("jrx_position", null,rowindex);//职位
			this.getModel().setValue("jrx_inductiondate", null,rowindex);//入职日期
			this.getModel().setValue("jrx_textfield1", null,rowindex);//司龄
			this.getModel().setValue("jrx_sex", null,rowindex);//性别
			this.getModel().setValue("jrx_nation", null,rowindex);//民族
			this.getModel().setValue("jrx_birthdate", null,rowindex);//出生日期
			this.getModel().setValue("jrx_native", null,rowindex);//籍贯
			this.getModel().setValue("jrx_ismarry", null,rowindex);//婚否
			this.getModel().setValue("jrx_birthplace", null,rowindex);//出生地
			this.getModel().setValue("jrx_regcategory", null,rowindex);//户口性质
			this.getModel().setValue("jrx_politicaloutlook", null,rowindex);//政治面貌
			this.getModel().setValue("jrx_joinpartydate", null,rowindex);//入党时间
			this.getModel().setValue("jrx_partylocation", null,rowindex);//所在党支部
			this.getModel().setValue("jrx_idnumber", null,rowindex);//身份证号码
			this.getModel().setValue("jrx_regresidence", null,rowindex);//户口所在地
			this.getModel().setValue("jrx_archiveslocation", null,rowindex);//档案所在地
			this.getModel().setValue("jrx_isworkcard", null,rowindex);//工作卡
			this.getModel().setValue("jrx_isnosocialinsurance", null,rowindex);//无社保
			this.getModel().setValue("jrx_issocialinsurance", null,rowindex);//有社保
			this.getModel().setValue("jrx_socialinsurance", null,rowindex);//所属公司
			this.getModel().setValue("jrx_isstopaccumulation", null,rowindex);//公积金
			this.getModel().setValue("jrx_stopdate", null,rowindex);//停发日期
			
			
		}		
		
		
	}
	
	
	
	@Override
	public void afterCreateNewData(EventObject e) {		
		// A new form starts with jrx_health_self hidden.
		this.getView().setVisible(false, new String[] {"jrx_health_self"});
		super.afterCreateNewData(e);
	}
	@Override
	public void afterBindData(EventObject e) {
		
		// Sets panel and field visibility from the values just bound. When jrx_isrelationship is
		// not ticked, this also deletes the kinship entry rows.
		changeIsrelationship();		
		super.afterBindData(e);
	}
	/**
	 * This override and the ones below only delegate to the base class and add no behaviour.
	 */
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
	 * 是否有亲属关系的相关方法
	 */
	private void changeIsrelationship() {
		// The cast unboxes the value, so jrx_isrelationship must hold a non-null Boolean.
		boolean isrelationship = (boolean) getModel().getValue("jrx_isrelationship");
		if(isrelationship) {		
			this.getView().setVisible(true, new String[] {"jrx_advconap8"});
		}else {	
			// Rows are deleted before the panel is hidden, so no kinship rows stay in the model
			// while the box is unticked.
			this.getModel().deleteEntryData("jrx_entrybykinship");
			this.getView().setVisible(false, new String[] {"jrx_advconap8"});
		}
		
		Object health = this.getModel().getValue("jrx_health");
		if(health!=null) {
			// Only the health value D shows jrx_health_self. Any other value, or an empty field,
			// hides it.
			if("D".equals(health.toString())) {
				this.getView().setVisible(true, new String[] {"jrx_health_self"});
			}else {
				this.getView().setVisible(false, new String[] {"jrx_health_self"});
			}
		}else {
			this.getView().setVisible(false, new String[] {"jrx_health_self"});
		}		
	}
}
