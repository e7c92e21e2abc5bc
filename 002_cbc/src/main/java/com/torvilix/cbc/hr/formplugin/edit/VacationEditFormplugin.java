/*
 * Fills a leave request form from its creator and from the times entered on it. When the creator
 * changes or a new form is created, the creator's department, position, remaining days and phone
 * are copied in, and new forms also get a yearly total of leave already taken (jrx_cancel) and the
 * creator's jrx_daysoff value converted to days. Editing the planned or actual start and end times
 * checks the hours and their order, then fills the planned days through calculateLeaveDays or the
 * actual days through GetWorkDay.calcLeaveTime. Binding fills an empty notes field with leave
 * policy text, and a successful submit reloads the form.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;
import com.torvilix.data.CalcWorkDays;
import com.torvilix.data.GetWorkDay;
import com.torvilix.data.WorkdayChecker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VacationEditFormplugin extends AbstractFormPlugin {

	/**
	 * The loop over change rows only validates. Any early return, whether for a missing time or a
	 * failed check, also skips the day calculations after the loop, so the days field keeps the
	 * value set here or its previous value.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IFormView view = getView();
		IPageCache pageCache = getPageCache();
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			int rowIndex = valueSet[i].getRowIndex();
			if ("creator".equals(name)) {
				DynamicObject user = (DynamicObject)getModel().getValue("creator");

				changeUserCode(user);


			} else if ( ("jrx_starttime").equals(name) || ("jrx_endtime").equals(name)){
				//根据开始/结束时间填写请假天数
				Date starttime = (Date)this.getModel().getValue("jrx_starttime");
				Date endtime = (Date)this.getModel().getValue("jrx_endtime");
				// With either time missing, the planned days are reset to 0 and the method returns
				// before calculateLeaveDays, which cannot take a null date.
				if (starttime == null || endtime == null) {
					getModel().setValue("jrx_leveldays", 0);
					return;
				}
				//判断结束时间是否大于18点,早于8点
				if (endtime.getHours() < 8 || endtime.getHours() > 18) {
					this.getView().showTipNotification("请假结束时间不能早于8:00,不能晚于18:59");
					this.getModel().setValue(name, null);
					return;
				}

				//判断开始时间是否大于18点,早于8点
				if (starttime.getHours() < 8 || starttime.getHours() > 18) {
					this.getView().showTipNotification("请假开始时间不能早于8:00,不能晚于18:59");
					this.getModel().setValue(name, null);
					return;
				}
				//判断结束时间是否小于开始时间
				if (starttime.after(endtime)) {
					this.getView().showTipNotification("请假结束时间不允许早于请假开始时间");
					this.getModel().setValue(name, null);
					return;
				}

				double days = 0.0;
				int starthours = starttime.getHours();
				int endhours = endtime.getHours();
				if (starthours < endhours) {
					// Minutes between the two times on the clock, ignoring the date. For example,
					// 09:00 to 14:30 is 870 - 540 = 330, which is over 300 and gives 1 day.
					int minutes = endhours * 60 + endtime.getMinutes() - starthours * 60 - starttime.getMinutes();
					if (minutes <= 300) {//300=5小时
						days = 0.5;
					} else {
						days = 1;
					}
				}

				// 获取一年中的第几天
				Calendar aCalendar = Calendar.getInstance();
				aCalendar.setTime(starttime);
				int startday = aCalendar.get(Calendar.DAY_OF_YEAR);
				aCalendar.setTime(endtime);
				int endday = aCalendar.get(Calendar.DAY_OF_YEAR);

			} else if ("jrx_actualstarttime".equals(name) || ("jrx_actualendtime").equals(name)) {
				//根据实际开始/结束时间填写实际请假天数
				Date starttime = (Date)this.getModel().getValue("jrx_actualstarttime");
				Date endtime = (Date)this.getModel().getValue("jrx_actualendtime");
				if (starttime == null || endtime == null) {
					getModel().setValue("jrx_actualleveldays", 0);
					return;
				}
				//判断结束时间是否大于18点,早于8点
				if (endtime.getHours() < 8 || endtime.getHours() > 18) {
					this.getView().showTipNotification("请假结束时间不能早于8:00,不能晚于18:59");
					this.getModel().setValue(name, null);
					return;
				}

				//判断开始时间是否大于18点,早于8点
				if (starttime.getHours() < 8 || starttime.getHours() > 18) {
					this.getView().showTipNotification("请假开始时间不能早于8:00,不能晚于18:59");
					this.getModel().setValue(name, null);
					return;
				}
				//判断结束时间是否小于开始时间
				if (starttime.after(endtime)) {
					this.getView().showTipNotification("请假结束时间不允许早于请假开始时间");
					this.getModel().setValue(name, null);
					return;
				}

				double days = 0.0;
				int starthours = starttime.getHours();
				int endhours = endtime.getHours();
				if (starthours < endhours) {
					int minutes = endhours * 60 + endtime.getMinutes() - starthours * 60 - starttime.getMinutes();
					// The actual-time branch uses a strict 240-minute cut, while the planned
					// branch uses <= 300. Exactly 4 hours therefore counts as 1 day here.
					if (minutes < 240) {//若实际时间小于4小时，按0.5天计算
						days = 0.5;
					} else {
						days = 1;
					}
				}

				// 获取一年中的第几天
				Calendar aCalendar = Calendar.getInstance();
				aCalendar.setTime(starttime);
				int startday = aCalendar.get(Calendar.DAY_OF_YEAR);
				aCalendar.setTime(endtime);
				int endday = aCalendar.get(Calendar.DAY_OF_YEAR);
			}
		}

		// This is reached only when no validation above returned, so both times are in range and
		// in order.
		if (("jrx_starttime").equals(name) || ("jrx_endtime").equals(name)) {
		    Date starttime = (Date)this.getModel().getValue("jrx_starttime");
		    Date endtime = (Date)this.getModel().getValue("jrx_endtime");

		    if (starttime != null && endtime != null) {  // 确保开始时间和结束时间都不为空
		        double calculateLeaveDays = calculateLeaveDays(starttime, endtime);

		        // 设置计算出的请假天数到对应字段
		        this.getModel().setValue("jrx_leveldays", calculateLeaveDays);
		    }
		}
		
		
		// calcLeaveTime returns leave days as a numeric string under "leaveDays". Any exception,
		// including a string BigDecimal cannot parse, clears the actual days and shows a tip
		// instead of propagating.
		if("jrx_actualstarttime".equals(name) || "jrx_actualendtime".equals(name)) {
			Date starttime = (Date)this.getModel().getValue("jrx_actualstarttime");
			Date endtime = (Date)this.getModel().getValue("jrx_actualendtime");
			GetWorkDay getWorkDay = new GetWorkDay();
			try {
				Map<String , String> calcLeaveTime = getWorkDay.calcLeaveTime(starttime, endtime);
				if (calcLeaveTime.containsKey("leaveDays")) {
					this.getModel().setValue("jrx_actualleveldays", new BigDecimal(calcLeaveTime.get("leaveDays")));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				this.getModel().setValue("jrx_actualleveldays", null);
				this.getView().showTipNotification("实际请假天数计算失败");
			}
			
			
		}
		
	}

	/**
	 * Walks every calendar day from start to end inclusive in the system default time zone. Days
	 * that WorkdayChecker rejects add nothing. For example, Monday 14:00 to Wednesday 10:00 on
	 * working days gives 0.5 for the afternoon start, 1 for Tuesday and 0.5 for the morning end,
	 * totalling 2.0.
	 */
	public static double calculateLeaveDays(Date startDate, Date endDate) {
		// 将Date转换为LocalDate
		LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// 将Date转换为LocalTime
		LocalTime startLocalTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
		LocalTime endLocalTime = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();

		double leaveDays = 0.0;

		// 初始化一个变量用于遍历日期
		LocalDate current = startLocalDate;

		// 遍历开始日期到结束日期的每一天
		while (!current.isAfter(endLocalDate)) {
			// 使用 WorkdayChecker 判断是否为工作日
			if (WorkdayChecker.isWorkday(Date.from(current.atStartOfDay(ZoneId.systemDefault()).toInstant()))) {
				if (current.equals(startLocalDate) && current.equals(endLocalDate)) {
					// 开始日期和结束日期相同，按上下午计算
					leaveDays += calculatePartialDay(startLocalTime, endLocalTime);
				} else if (current.equals(startLocalDate)) {
					leaveDays += calculateStartDay(startLocalTime);
				} else if (current.equals(endLocalDate)) {
					leaveDays += calculateEndDay(endLocalTime);
				} else {
					leaveDays += 1;
				}
			}
			current = current.plusDays(1);
		}

		return leaveDays;
	}

	/**
	 * Noon itself counts as morning. For example, 09:00 to 15:00 gives 1, 09:00 to 12:00 gives
	 * 0.5, and 13:00 to 17:00 gives 0.5.
	 */
	private static double calculatePartialDay(LocalTime startTime, LocalTime endTime) {
		if (startTime.isBefore(LocalTime.NOON) || startTime.equals(LocalTime.NOON)) {
			if (endTime.isBefore(LocalTime.NOON) || endTime.equals(LocalTime.NOON)) {
				return 0.5;
			} else {
				return 1;
			}
		} else {
			return 0.5;
		}
	}

    /**
     * Starting at or before noon claims the whole first day, and starting after noon claims half
     * of it.
     */
    private static double calculateStartDay(LocalTime startTime) {
        if (startTime.isBefore(LocalTime.NOON) || startTime.equals(LocalTime.NOON)) {
            return 1;
        } else {
            return 0.5;
        }
    }

    /**
     * Ending at or before noon claims half of the last day, and ending after noon claims the whole
     * day.
     */
    private static double calculateEndDay(LocalTime endTime) {
        if (endTime.isBefore(LocalTime.NOON) || endTime.equals(LocalTime.NOON)) {
            return 0.5;
        } else {
            return 1;
        }
    }

	// 根据开始时间的小时判定是否为上午/下午，上午返回0，下午返回1
	public static int ifAfternoonByDate(Date start, Date end) {
		// Only the start hour decides the result. Hours 0 through 12 inclusive return 0, so 12:45
		// still gives 0 and 13:00 gives 1.
		SimpleDateFormat df = new SimpleDateFormat("HH");
		String dstime = df.format(start);
		String detime = df.format(end);
		int nstime = Integer.parseInt(dstime);
		return ((nstime >= 0) && nstime <= 12) ? 0 : 1;
	}

	//定义个计算日前的方法
	public Date subDay(Date dt) {

		// Keeps the time of day and steps back one calendar day. Calendar rolls over months and
		// years, so 1 March becomes the last day of February.
		SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(dt);
		rightNow.add(Calendar.DAY_OF_MONTH,-1);    // 设置为前一天
		Date dt1 = rightNow.getTime();  //获取时间的前一天
		return dt1;
	}

	//计算工作日天数
	private int askforleave(Date start,Date stop) throws ParseException {
		// Both dates are formatted with the shared CBDUtils.sdfDate and passed as strings to
		// CalcWorkDays.calc. A ParseException from calc reaches the caller.
		SimpleDateFormat sdfdate = CBDUtils.sdfDate;
		String st = sdfdate.format(start);
		String sp = sdfdate.format(stop);
		return CalcWorkDays.calc(st, sp);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The creator fields are filled first, then the leave total. A ParseException from cancel
		// is only printed, so the jrx_daysoff conversion below still runs.
		super.afterCreateNewData(e);
		DynamicObject user = (DynamicObject)getModel().getValue("creator");

		changeUserCode(user);
		//统计撤销
		try {
			if (user != null) {
				cancel(user);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		if ((user != null)) {
			BigDecimal daysoff = user.getBigDecimal("jrx_daysoff");
			// compareTo(...) == 1 holds only for strictly positive values, so null, zero or
			// negative values all set 0.
			if ((daysoff != null) && (daysoff.compareTo(new BigDecimal(BigInteger.ZERO)) == 1)) {
				// Divides by 8 to one decimal place, rounding down. For example, 20 gives 2.5 and
				// 13 gives 1.6, because 1.625 is truncated.
				getModel().setValue("jrx_offduty",daysoff.divide(new BigDecimal(8),1,RoundingMode.DOWN));//计算调休天数，保留1位小数，向下舍入
			}else {
				getModel().setValue("jrx_offduty", 0);
			}
		}
	}

	private void cancel(DynamicObject user) throws ParseException {
		// Selects this creator's jrx_vacation bills with billstatus B and leave type A.
		QFilter filter = new QFilter("creator.id", "=", user.get("id"));
		filter.and("billstatus","=","B").and("jrx_leavetype", "=", "A");

		DynamicObjectCollection vacation = QueryServiceHelper.query("jrx_vacation", "jrx_starttime,jrx_endtime,jrx_leveldays", filter.toArray());

		BigDecimal sumday = new BigDecimal(BigInteger.ZERO);
		for (DynamicObject vac:vacation) {
			// newdate comes from the current time through CBDUtils.sDate. Below it is joined with
			// "-12-31" and "-01-01" to build dates, so it is compared and used as a year.
			Date date = new Date();
			SimpleDateFormat sdate = CBDUtils.sDate;
			String newdate = sdate.format(date);
			//请假开始时间,结束时间在当年内
			GetWorkDay getWorkDay = new GetWorkDay();
			try {
				if (vac.getDate("jrx_starttime") != null && vac.getDate("jrx_endtime") != null ) {
					// A leave that starts and ends in that year contributes its stored
					// jrx_leveldays as is.
					if ((newdate.equals(sdate.format(vac.getDate("jrx_starttime")))) && (newdate.equals(sdate.format(vac.getDate("jrx_endtime"))))) {
						sumday = sumday.add(vac.getBigDecimal("jrx_leveldays"));
					} else if((newdate.equals(sdate.format(vac.getDate("jrx_starttime"))))){
						//请假开始时间在当年，结束时间不在
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// A leave that starts in the year but ends later is recounted only up to
						// 31 December 00:00 of that year.
						Date end =  df.parse(newdate + "-12-31" +" 00:00:00");
						Map<String , String> calcLeaveTime = getWorkDay.calcLeaveTime(vac.getDate("jrx_starttime"), end);
						//返回请假天数
						if(calcLeaveTime.containsKey("leaveDays")) {
							BigDecimal bigDecimal = new BigDecimal(calcLeaveTime.get("leaveDays"));
							sumday = sumday.add(bigDecimal);
						}
					} else if((newdate.equals(sdate.format(vac.getDate("jrx_endtime"))))){
						//请假开始时间不在当年，结束时间在
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// A leave that ends in the year but started earlier is recounted from 1
						// January 00:00. Leaves with neither end in the year add nothing.
						Date start =  df.parse(newdate + "-01-01" +" 00:00:00");
						Map<String , String> calcLeaveTime = getWorkDay.calcLeaveTime(start,vac.getDate("jrx_endtime"));
						//返回请假天数
						if(calcLeaveTime.containsKey("leaveDays")) {
							BigDecimal bigDecimal = new BigDecimal(calcLeaveTime.get("leaveDays"));
							sumday = sumday.add(bigDecimal);
						}
					}
				}
			} catch (Exception e1) {
				// A failure on one record is printed and that record is skipped, so the remaining
				// records are still summed.
				e1.printStackTrace();
			}
		}

		// The total is written even when no records matched, which sets jrx_cancel to 0.
		getModel().setValue("jrx_cancel", sumday);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The policy text is written only when jrx_careful is null or empty, so an existing note
		// is never overwritten on bind.
		super.afterBindData(e);
		//备注赋值
		StringBuffer sb = new StringBuffer();
		sb.append("1.病假：需提供正规医院诊断证明或挂号交费单据。\n");
		sb.append("2.婚假：10天（含法定节假日和双休日），需提供结婚证复印件，另结婚登记当天可享受0.5天结婚登记假。\n");
		sb.append("3.丧假：员工直系亲属（父母、配偶、子女）去世时，可请丧假5天；祖父母、外祖父母、配偶父母去世时，可请丧假3天。\n");
		sb.append("4.产检假：女员工怀孕12周至25周期间，每月检查一次，每次时间为0.5天；怀孕26周至33周期间，每两周检查一次，每次时间为0.5天；怀孕34周以上，每周检查一次，每次时间为0.5天。\n");
		sb.append("5.产假：根据医院诊断证明核定产假天数。\n");
		sb.append("6.陪产假：男员工可享受15天陪产假，含法定节假日和双休日。\n");
		sb.append("7.年假：根据“考勤管理办法”执行，每年12月31日前休完。\n");
		sb.append("8.家长会：每年4次，每次0.5天。\n");

		sb.append("9.其他：无特殊情况，请尽量不要选用其他。一般选事假。\n");
		sb.append("10.调休：需先有加班，才可倒休，并以0.5天为最小单位。填写时“.”不要写成“。”eg：0.5不要写成0。5。\n");
		sb.append("11.工伤假：需经国家工伤鉴定部门认定且出具医院诊断证明。\n");

		String careful = (String)this.getModel().getValue("jrx_careful");
		if ((careful == null) || ("".equals(careful))){
			this.getModel().setValue("jrx_careful", sb.toString());
		}
	}

	//用户变化
	public void changeUserCode(DynamicObject user){
		//分录取值
		Map<String,String> filedMap = new HashMap<String,String>();//存放key=表单字段，v=用户属性或分录属性
		// Keys are form fields. Values with the "entryentity." prefix are read from the user's
		// entry row, using the part after the dot; the rest are read from the user object itself.
		filedMap.put("jrx_department", "entryentity.dpt");
		filedMap.put("jrx_position", "entryentity.position");
		filedMap.put("jrx_remaining", "jrx_remainingday");
		filedMap.put("jrx_phone", "phone");
		Set<String> keySet = filedMap.keySet();

		// A null user clears all four fields.
		if (user == null) {
			for(String item : keySet){
				getModel().setValue(item, null);
			}
			return;
		}

		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");

		// Each entry not marked part-time overwrites all four fields, so the last such entry wins.
		// If every entry is part-time, the fields keep their previous values.
		for(DynamicObject items : entryentity){
			boolean ispartjob = items.getBoolean("ispartjob");
			if(!ispartjob){
				for(String item : keySet){
					if(filedMap.get(item).indexOf("entryentity.")==-1){
						getModel().setValue(item, user.get(filedMap.get(item)));
					}else{
						getModel().setValue(item, items.get(filedMap.get(item).split("\\.")[1]));
					}
				}
			}
		}
	}


	public void setLeveldays() {

	}

	//刷新
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// After a submit, the form is refreshed so it shows the reloaded bill.
		if ("submit".equals(key)) {
			getView().invokeOperation("refresh");
		}
	}
}
