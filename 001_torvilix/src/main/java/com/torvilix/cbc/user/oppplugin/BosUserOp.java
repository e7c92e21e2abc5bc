/*
 * Operation plugin on the user entity that acts after a save or refreshdate operation commits. It
 * looks up the person-day cost record matching the user's job category, classification and
 * grading, picks that record's entry row whose date year lies closest to the current year, and
 * copies its amount into jrx_amount before saving the user again. onPreparePropertys lists the
 * fields read and written here so the operation loads them into the data entities.
 */
package com.torvilix.cbc.user.oppplugin;

import java.time.Year;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 用户保存/刷新操作插件，按人天成本带出金额
 */
public class BosUserOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_jobcategorys"); // 工种类别
		fieldKeys.add("jrx_jobclassifications"); // 工作分类
		fieldKeys.add("jrx_jobgrading"); // 工作分级
		fieldKeys.add("jrx_amount"); // 金额
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();

		if ("save".equals(key) || "refreshdate".equals(key)) {
			DynamicObject[] objects = e.getDataEntities();

			for (DynamicObject object : objects) {

				String jobcategory = object.getString("jrx_jobcategorys"); // 工种类别
				String jobclassification = object.getString("jrx_jobclassifications"); // 工作分类
				String jobgrading = object.getString("jrx_jobgrading"); // 工作分级

				QFilter f = new QFilter("jrx_jobcategory", "=", jobcategory);
				QFilter f2 = new QFilter("jrx_jobclassification", "=", jobclassification);
				QFilter f3 = new QFilter("jrx_jobgrading", "=", jobgrading);
				QFilter filter = f.and(f2).and(f3);

				// Only one cost record is taken for the three-field match; if none matches, the
				// user is left unchanged and not saved again.
				DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_persondaycost", filter.toArray());
				if (single != null) {

					int closestYear = 0;
					int currentYear = Year.now().getValue();
					// Starting from year zero makes the initial gap equal to the current year, so
					// any dated row beats it and undated rows are skipped.
					int minDifference = Math.abs(currentYear - closestYear);

					//查询最接近当前年份的子单据体行
					DynamicObject yObject = null;
					DynamicObjectCollection collections = single.getDynamicObjectCollection("jrx_entry");
					for (DynamicObject collection : collections) {
						Date date = collection.getDate("jrx_date");
						if (date != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(date);
							int year = calendar.get(Calendar.YEAR);
							int differentYear = Math.abs(currentYear - year);
							// Strict less-than keeps the first row on a tie: with rows one year
							// back and one year ahead, the earlier-listed row wins, and a row two
							// years back loses to either.
							if (differentYear < minDifference) {
								minDifference = differentYear;
								yObject = collection;
							}
						}
					}
					// The previous amount is kept when no dated row exists or the chosen row has
					// no amount.
					if (yObject != null && (yObject.get("jrx_amount")) != null){
						object.set("jrx_amount", yObject.getBigDecimal("jrx_amount"));
					}
					SaveServiceHelper.save(new DynamicObject[]{object});
				}

			}
		}
	}
}
