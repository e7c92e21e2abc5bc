/*
 * Scheduled task that runs over every bos_user record and recomputes the annual-leave fields
 * jrx_should and jrx_remainingday, saving each user on its own. It first refreshes
 * jrx_servicemonth from jrx_workingtime with calculateWorkMonths, then branches on the current
 * calendar month. In January every user gets a fresh entitlement by service band and jrx_already
 * is zeroed. In the other months it acts only on users whose service months equal exactly 12, 120
 * or 240. For those users it grants a share of the year that remains, computed by getAnnualLeave
 * on top of outDay.
 */
package com.torvilix.cbc.hr.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 类描述： 更新休假 休假天数
 *
 */
public class AnnualLeave extends AbstractTask {
	private static final Log logger = LogFactory.getLog(AnnualLeave.class);

	/**
	 * Scheduler entry point; context and params are not read, and all the work happens in
	 * upAnnualLeave.
	 */
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		upAnnualLeave();
	}

	/**
	 * 更新员工年休假
	 */
	private void upAnnualLeave() {
		logger.info("1:开始执行com.jrx.cbc.hr.oppplugin.AnnualLeave:---");
		// Only ids are queried here; each user is then loaded in full so fields can be set and
		// saved, which means one load and one save per user.
		DynamicObjectCollection allid = QueryServiceHelper.query("bos_user", "id", null);
		for (DynamicObject id : allid) {
			DynamicObject user = BusinessDataServiceHelper.loadSingle(id.get("id"), "bos_user");

			// 算工作制月份
			Date workingtime = user.getDate("jrx_workingtime");
			// Date.getMonth is zero-based, so adding 1 gives 1 to 12; this value selects the
			// branch below.
			int month = new Date().getMonth() + 1;
			// Without a working time the stored jrx_servicemonth is left as it is and read below.
			if (workingtime != null) {
				BigDecimal calculateWorkMonths = calculateWorkMonths(workingtime, new Date());
				user.set("jrx_servicemonth", calculateWorkMonths);
				logger.info("2:开始执行com.jrx.cbc.hr.oppplugin.AnnualLeave:---" + calculateWorkMonths.toString());
			}

			BigDecimal servicemonth = user.getBigDecimal("jrx_servicemonth");
			BigDecimal already = user.getBigDecimal("jrx_already");
			// January bands: under 120 months gives 0, 120 to 239 gives 5, and 240 or more gives
			// 10.
			if (month == 1) {
				if (servicemonth.compareTo(new BigDecimal(12)) == -1) {
					user.set("jrx_remainingday", 0);
					user.set("jrx_should", 0);
				} else if (servicemonth.compareTo(new BigDecimal(120)) == -1
						&& servicemonth.compareTo(new BigDecimal(12)) != -1) {
					user.set("jrx_remainingday", 0);
					user.set("jrx_should", 0);
				} else if (servicemonth.compareTo(new BigDecimal(240)) == -1
						&& servicemonth.compareTo(new BigDecimal(120)) != -1) {
					user.set("jrx_remainingday", 5);
					user.set("jrx_should", 5);
				} else if (servicemonth.compareTo(new BigDecimal(240)) != -1) {
					user.set("jrx_remainingday", 10);
					user.set("jrx_should", 10);
				}
				user.set("jrx_already", 0);
			} else if (month == 2) {// 2月份
				if (servicemonth.compareTo(new BigDecimal(120)) == 0) {
					double day = getAnnualLeave(10) - 5;
					if (day > 0) {
						user.set("jrx_remainingday",
								new BigDecimal(day).subtract(already).setScale(0, BigDecimal.ROUND_DOWN).longValue());
						user.set("jrx_should", (int) day);
					} else {
						user.set("jrx_remainingday", 0);
						user.set("jrx_should", 0);
					}
				} else if (servicemonth.compareTo(new BigDecimal(240)) == 0) {
					double day = getAnnualLeave(15) - 5;
					if (day > 0) {
						user.set("jrx_remainingday",
								new BigDecimal(day).subtract(already).setScale(0, BigDecimal.ROUND_DOWN).longValue());
						user.set("jrx_should", (int) day);
					} else {
						user.set("jrx_remainingday", 0);
						user.set("jrx_should", 0);
					}
				}
			} else if (servicemonth.compareTo(new BigDecimal(12)) == 0) {
				double day = getAnnualLeave(5);
				int subtractAndCheck = subtractAndCheck((int) day, 5);
				user.set("jrx_remainingday", new BigDecimal(subtractAndCheck).subtract(already)
						.setScale(0, BigDecimal.ROUND_DOWN).longValue());
				user.set("jrx_should", subtractAndCheck);
			} else if (servicemonth.compareTo(new BigDecimal(120)) == 0) {
				double day = getAnnualLeave(10);
				// On 1 March at 120 months: (365-60)/365*10 ≈ 8.36, which truncates to 8, and 8-5
				// gives 3.
				int subtractAndCheck = subtractAndCheck((int) day, 5);
				user.set("jrx_remainingday", new BigDecimal(subtractAndCheck).subtract(already)
						.setScale(0, BigDecimal.ROUND_DOWN).longValue());
				user.set("jrx_should", subtractAndCheck);
			} else if (servicemonth.compareTo(new BigDecimal(240)) == 0) {
				double day = getAnnualLeave(15);
				// Math.max keeps the 240-month grant at 5 or more, however late in the year the
				// mark falls.
				int subtractAndCheck = Math.max(subtractAndCheck((int) day, 5), 5);
				user.set("jrx_remainingday", new BigDecimal(subtractAndCheck).subtract(already)
						.setScale(0, BigDecimal.ROUND_DOWN).longValue());
				user.set("jrx_should", subtractAndCheck);
			}
			// Users that no branch touched are saved as well, which persists the refreshed service
			// months.
			SaveServiceHelper.save(new DynamicObject[] { user });
		}
	}

	/**
	 * int int 减法（不小于0）
	 */
	public static int subtractAndCheck(int value1, int value2) {
		int result = value1 - value2;
		if (result < 0) {
			return 0;
		}
		return result;
	}

	// 向下取到整数或.5
	public static double processDay(double day) {
		int wholeDays = (int) day;
		double fraction = day - wholeDays;
		if (fraction < 0.5) {
			return wholeDays;
		} else {
			return wholeDays + 0.5;
		}
	}

	/**
	 * 算年休（截止12月31日） （距离年底）/365.0*数值
	 * 
	 * @param multiple
	 * @return 返回天数
	 */
	private double getAnnualLeave(int multiple) {
		Date newdate = new Date();
		int newyear = newdate.getYear() + 1900;
		SimpleDateFormat sdfdate = CBDUtils.sdfDate;
		double decday = 0;
		double newday = 0;
		try {
			// If the parse fails, both day counts stay 0 and the result is 0.
			Date december = sdfdate.parse(newyear + "-12-31");
			decday = outDay(december);
			newday = outDay(newdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (decday - newday) / 365.0 * multiple;
	}

	/**
	 * 计算日期是当年的第几天（日期不合法返回-1）
	 * 
	 * @param date
	 * @return
	 */
	private static int outDay(Date date) {
		if (date == null) {
			return 0;
		}
		int y = date.getYear() + 1900;
		int m = date.getMonth() + 1;
		int d = date.getDate();
		int[] day = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// 判断某年某月某日是否合法
		if ((y % 4 == 0 && y % 100 != 0) || (y % 400 == 0))
			day[1] = 29;
		if (y > 0 && m > 0 && m <= 12 && d > 0 && d <= day[m - 1]) {
			int sum = 0;
			for (int i = 0; i < m - 1; i++)
				sum += day[i];
			return sum + d;
		} else
			return -1;
	}

	/**
	 * 算工作制月份
	 * 
	 * @param workingTime
	 * @param currentTime
	 * @return
	 */
	public static BigDecimal calculateWorkMonths(Date workingTime, Date currentTime) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(workingTime);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(currentTime);

		int startYear = startCal.get(Calendar.YEAR);
		int startMonth = startCal.get(Calendar.MONTH);
		int endYear = endCal.get(Calendar.YEAR);
		int endMonth = endCal.get(Calendar.MONTH);

		int monthsBetween = (endYear - startYear) * 12 + (endMonth - startMonth);
		return new BigDecimal(monthsBetween);
	}

}
