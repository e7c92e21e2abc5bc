/*
 * Builds an overdue-work report from key work plan entry rows whose finish state is "A". Filter
 * panel values become QFilter conditions on report year, organization and work type. The entity
 * query returns entry fields renamed by index through two parallel arrays. A second SQL pass over
 * that DataSet adds a day count and keeps only rows whose end date lies before now.
 */
package com.torvilix.cbc.bsp.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 进度超期统计报表
 */
public class ExtensionscheduleRptListDataPlugin extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		// 过滤宝对象列表
		List<FilterItemInfo> filters = param.getFilter().getFilterItems();
		// 当前模型编码
		final String billDeviceScrap = "jrx_keyworkplan";
		// FIELDS and pagefileds must stay the same length and aligned by index, because the select
		// loop pairs FIELDS[i] with pagefileds[i]; for example, index 5 yields
		// "jrx_entryentity.jrx_begindate as jrx_begindates".
		final String[] FIELDS = { "jrx_entryentity.jrx_worktypef7", "jrx_reportyear_l", "jrx_reportmonth_l", "org","jrx_entryentity.jrx_workcontent","jrx_entryentity.jrx_begindate","jrx_entryentity.jrx_enddate","jrx_entryentity.jrx_workevolve","jrx_entryentity.jrx_nextwork" };
		final String[] pagefileds = { "jrx_worktypef7", "jrx_reportyear", "jrx_reportmonth", "jrx_org","jrx_workcontent","jrx_begindates","jrx_enddates","jrx_workevolve","jrx_nextwork"};
		StringBuilder sql = new StringBuilder();

		// 查询条件
		List<QFilter> searchFilterList = new ArrayList<>();
		// 添加默认查询条件
		// 未完成状态
		searchFilterList.add(new QFilter("jrx_entryentity.jrx_finishstate", "=", "A"));
		// 过滤参数
		for (int i = 0; i < filters.size(); i++) {
			FilterItemInfo filterItemInfo = filters.get(i);
			String propName = filterItemInfo.getPropName();
			// Start and end filter values bound the report year from below and above. An empty
			// value adds no condition, so a blank panel leaves only the unfinished-state
			// condition.
			if ("jrx_begindate".equals(propName) && filterItemInfo.getValue() != null) {
				searchFilterList.add(new QFilter("jrx_reportyear", ">=", filterItemInfo.getValue()));
			}
			if ("jrx_overdate".equals(propName) && filterItemInfo.getValue() != null) {
				searchFilterList.add(new QFilter("jrx_reportyear", "<=", filterItemInfo.getValue()));
			}
			// The organization and work type filters hold a base data object, so its id is
			// compared with org or with the entry's work type.
			if ("jrx_orgfiter".equals(propName) && filterItemInfo.getValue() != null) {
				DynamicObject value = (DynamicObject) filterItemInfo.getValue();
				searchFilterList.add(new QFilter("org", "=", value.get("id")));
			}
			if ("jrx_worktypefiter".equals(propName) && filterItemInfo.getValue() != null) {
				DynamicObject value = (DynamicObject) filterItemInfo.getValue();
				searchFilterList.add(new QFilter("jrx_entryentity.jrx_worktypef7", "=", value.get("id")));
			}
		}

		for (int i = 0; i < FIELDS.length; i++) {
			// Only the last column goes without a trailing comma, which gives a plain
			// comma-separated select list.
			sql.append(FIELDS[i] + " as " + pagefileds[i] + (i == FIELDS.length - 1 ? "" : ","));
		}

		DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), billDeviceScrap,
				sql.toString(), searchFilterList.toArray(new QFilter[] {}), "billno desc");

		// 清空sql
		sql = new StringBuilder();

		sql.append(" select ");
		for (int i = 0; i < FIELDS.length; i++) {
			// Every renamed column is followed by a comma here, and the computed jrx_days column
			// then ends the list.
			sql.append(pagefileds[i] + ",");
		}
		sql.append(" DATEDIF( jrx_enddates,now() ,D) as jrx_days ");
		// Keeps rows where the day difference from now to jrx_enddates is negative, that is, rows
		// whose end date is earlier than now.
		sql.append(" where   DATEDIF(now() , jrx_enddates,D) < 0 ");
		// The SQL runs against resultDataSet itself. It has no from clause and refers only to the
		// renamed column names.
		return resultDataSet.executeSql(sql.toString());
	}


}
