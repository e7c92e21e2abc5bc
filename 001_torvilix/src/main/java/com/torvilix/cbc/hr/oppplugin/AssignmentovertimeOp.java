/*
 * Operation plugin for the dispatch-order overtime bill. After an audit, each entry row whose
 * processing mode is "倒休" adds its actual duration to the user's jrx_leaveinlieu record. That time
 * is filed under a row keyed by the formatted planned start date. Each such date row keeps the
 * summed hours in jrx_validdate and the days in jrx_vacation. The days are computed as whole
 * multiples of 4 hours at half a day each. The record is created when the user has none.
 */
package com.torvilix.cbc.hr.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 类描述：派工单作业-加班
 *
 */
public class AssignmentovertimeOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These entry fields are requested so that the after-audit handler can read them from the
		// loaded bill.
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_entryentity");
		fieldKeys.add("jrx_userinfo");
		fieldKeys.add("jrx_actualduration");
		fieldKeys.add("jrx_processing");// 处置方式
		fieldKeys.add("jrx_starttime");// 计划开始时间
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		String key = e.getOperationKey();
		// 审核
		if ("audit".equals(key)) {
			for (DynamicObject data : entities) {
				DynamicObjectCollection entrs = data.getDynamicObjectCollection("jrx_entryentity");
				for (DynamicObject ent : entrs) {
					// Trimming lets values with surrounding spaces still match the "倒休" mode.
					String processing = ent.getString("jrx_processing").trim();
					if ("倒休".equals(processing)) {
						updateVacation(ent);
					}
				}
			}
		}
	}

	/**
	 * 生成或更新倒休
	 * 
	 * @param ent
	 */
	private void updateVacation(DynamicObject ent) {
		DynamicObject user = ent.getDynamicObject("jrx_userinfo");
		if (user != null) {
			QFilter filter = new QFilter("jrx_user.id", "=", user.get("id"));
			String field = "jrx_uservacation,jrx_datetime,jrx_validdate,jrx_vacation,jrx_alreadyvacation";
			DynamicObject leaveinlieu = BusinessDataServiceHelper.loadSingle("jrx_leaveinlieu", field,
					filter.toArray());
			// When there is no planned start time, the current time decides which date row is
			// used.
			Date starttime = null;
			if (ent.getDate("jrx_starttime") != null) {
				starttime = ent.getDate("jrx_starttime");// 计划开始时间
			} else {
				starttime = new Date();
			}
			// The shared formatter is cloned because SimpleDateFormat keeps mutable state. Its
			// pattern decides how finely the date rows are grouped.
			SimpleDateFormat sddate = (SimpleDateFormat) CBDUtils.sdDate.clone();
			String format = sddate.format(starttime);
			if (leaveinlieu != null) {
				DynamicObjectCollection uservacation = leaveinlieu.getDynamicObjectCollection("jrx_uservacation");
				// The flag stays true only if no existing row has this date string; every matching
				// row is updated.
				boolean is = true;
				Iterator iterator = uservacation.iterator();
				while (iterator.hasNext()) {
					DynamicObject vacation = (DynamicObject) iterator.next();
					if (format.equals(vacation.getString("jrx_datetime"))) {
						is = false;
						BigDecimal validdate = vacation.getBigDecimal("jrx_validdate");// 有效休假天数
						validdate = validdate.add(ent.getBigDecimal("jrx_actualduration"));
						vacation.set("jrx_validdate", validdate);
						// 有效休假天数÷系数
						BigDecimal divide = validdate.divide(new BigDecimal("4"), 0, BigDecimal.ROUND_DOWN);
						vacation.set("jrx_vacation", divide.multiply(new BigDecimal("0.5")));
					}
				}
				if (is) {
					// Adds a new date row holding this entry's duration alone.
					DynamicObject addNew = uservacation.addNew();
					addNew.set("jrx_datetime", format);
					// 派工单的实际时长
					BigDecimal validdate = ent.getBigDecimal("jrx_actualduration");
					addNew.set("jrx_validdate", validdate);
					// 有效休假天数÷系数
					BigDecimal divide = validdate.divide(new BigDecimal("4"), 0, BigDecimal.ROUND_DOWN);
					addNew.set("jrx_vacation", divide.multiply(new BigDecimal("0.5")));
				}
				SaveServiceHelper.save(new DynamicObject[] { leaveinlieu });
			} else {
				// The new record takes the user's number as its code, status "C" and enable "1",
				// with a single date row.
				DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_leaveinlieu");
				newDynamicObject.set("number", user.get("number"));// 编码
				newDynamicObject.set("jrx_user", user.get("id"));// 用户信息
				newDynamicObject.set("status", "C");// 单据状态
				newDynamicObject.set("enable", "1");// 状态
				DynamicObjectCollection uservacation = newDynamicObject.getDynamicObjectCollection("jrx_uservacation");
				DynamicObject addNew = uservacation.addNew();
				addNew.set("jrx_datetime", format);
				// 派工单的实际时长
				BigDecimal validdate = ent.getBigDecimal("jrx_actualduration");
				addNew.set("jrx_validdate", validdate);
				// 有效休假天数÷系数
				BigDecimal divide = validdate.divide(new BigDecimal("4"), 0, BigDecimal.ROUND_DOWN);
				addNew.set("jrx_vacation", divide.multiply(new BigDecimal("0.5")));
				SaveServiceHelper.save(new DynamicObject[] { newDynamicObject });
			}
		}
	}
}
