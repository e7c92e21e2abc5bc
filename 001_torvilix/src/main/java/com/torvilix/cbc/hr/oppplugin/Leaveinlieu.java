/*
 * Scheduled task that, for each jrx_leaveinlieu record with a user, totals the unused leave days
 * (jrx_vacation minus jrx_alreadyvacation) of the six calendar months before the current one, and
 * writes that total times eight, as hours, to the user's jrx_daysoff.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Leaveinlieu extends AbstractTask {
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params)
			throws KDException {
		getVacation();
	}

	// 汇总六个月内剩余调休天数，按小时写入用户
	private void getVacation() {
		QFilter filter = new QFilter("jrx_user", "!=", null);
		DynamicObjectCollection leaveinlieu = QueryServiceHelper.query(
				"jrx_leaveinlieu", "id", filter.toArray());

		Date starttime = new Date();
		// getYear counts from 1900 and getMonth from 0, so getMonth() - 5 gives the 1-based month
		// six months back. For example, in March (getMonth 2) m is -3, which is normalized below
		// to September of the previous year, and the loop ends at February.
		int y = starttime.getYear() + 1900;
		int m = starttime.getMonth() - 5;
		for (DynamicObject le : leaveinlieu) {
			DynamicObject all = BusinessDataServiceHelper.loadSingle(le.get("id"),
					"jrx_leaveinlieu");
			DynamicObjectCollection uservacation = all
					.getDynamicObjectCollection("jrx_uservacation");
			BigDecimal day = new BigDecimal(BigInteger.ZERO);
			for (int i = 0; i < 6; i++) {
				// m is zero or negative only at the start and exceeds 12 only after stepping past
				// December. Each case adjusts the year so the "yyyy-MM" text matches jrx_datetime.
				if(m == 0){
					m = 12;
					y -= 1;
				}else if(m<0){
					m += 12;
					y -= 1;
				}else if(m>12){
					m -= 12;
					y += 1;
				}
				for (DynamicObject vacation : uservacation) {
					String time = null;
					if (m < 10) {
						time = y + "-0" + m;
					} else {
						time = y + "-" + m;
					}
					if (time.equals(vacation.getString("jrx_datetime"))) {

						day = day.add(vacation.getBigDecimal("jrx_vacation")
								.subtract(
										vacation.getBigDecimal("jrx_alreadyvacation")));
					}

				}
				m++;
			}
			//获取人员信息并赋值调休小时数（天数 × 8）
			DynamicObject user = BusinessDataServiceHelper.loadSingle(all
					.getDynamicObject("jrx_user").get("id"), "bos_user");
			user.set("jrx_daysoff",day.multiply(new BigDecimal(8)));
			SaveServiceHelper.save(new DynamicObject[]{user});
			
			// The loop advanced y and m, so they are reset to the starting month before the next
			// record.
			y = starttime.getYear() + 1900;
			m = starttime.getMonth() - 5;
		}
	}

}
