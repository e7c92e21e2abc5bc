/*
 * Builds the "orders in hand" report. It reads the unit and signing-date filters and builds one
 * SQL statement over contracts, their counterparty entry, approved invoice applications and
 * contract categories. Only contracts of category 01 are included. The query groups by contract
 * and counterparty and works out the amount not yet invoiced. An outer query keeps only rows where
 * that amount is still positive, and the result goes back to the report as a DataSet.
 */
package com.torvilix.cbc.businessplan.opplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 
 * 类名 : 在手订单(SQL)
 */
public class OrderinhandSQLListPlugin extends AbstractReportListDataPlugin {
	/**
	 * Shared static route, reassigned on each query from the contract entity's route key before it
	 * is used.
	 */
	private static DBRoute dbRoute = null;
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());

		// 获取条件载对象
		List<FilterItemInfo> filterItemInfos = param.getFilter().getFilterItems();
		// 主承接科研单位
		Long jrx_undertake = 0L;
		// 开始日期
		String jrx_begin = null;
		// 结束日期
		String jrx_end = null;
		// 遍历条件
		for (FilterItemInfo filterItemInfo : filterItemInfos) {
			// Filter items with any other property name are ignored.
			switch (filterItemInfo.getPropName()) {
			// 主承接科研单位
			case "jrx_undertake":
				DynamicObject org = (DynamicObject) filterItemInfo.getValue();
				if (org != null) {
					// 0 means no unit was chosen, and the unit condition below is then left out.
					jrx_undertake = org.getLong("id");
				}
				break;
			// 开始日期
			case "jrx_begin":
				// A null value leaves the date unset, so no lower bound on signing date is added.
				jrx_begin = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
				break;
			// 结束日期
			case "jrx_end":
				jrx_end = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
				break;
			}
		}		
		// 原始SQL。
		StringBuilder sql = new StringBuilder(" /*dialect*/ ");
		// 要查询的字段。
		sql.append("Select ");
		sql.append("* ");
		// 数据来源子句
		sql.append("FROM ");
		sql.append("( ");
		sql.append("SELECT ");
		sql.append("a1.fid as jrx_contractinfo,");
		// 合同对方分录
		sql.append("a2.fk_jrx_jczltype AS jrx_jczltype,");
		sql.append("a2.fk_jrx_itemclassfield AS jrx_counterpartyname,");
		// 已开票金额
		sql.append("SUM( b1.fk_jrx_taxmoney ) AS jrx_invoiced ,");
		sql.append("a2.fk_jrx_dffenlei,");
		// 【如果开票金额合计为空，就是0】
		sql.append("(CASE WHEN SUM( b1.fk_jrx_taxmoney ) IS NULL THEN a1.fk_jrx_cstax -0 ELSE a1.fk_jrx_cstax -SUM( b1.fk_jrx_taxmoney ) END) as jrx_residue ");
		sql.append("FROM ");
		sql.append("tk_jrx_contractinfo AS a1 ");

		sql.append("LEFT JOIN tk_jrx_oppositentry AS a2 ON a1.fid = a2.fid ");
		// Invoices are matched by contract number rather than id, and only rows with status C are
		// counted.
		sql.append("LEFT JOIN tk_jrx_invoiceapplys AS b1 ON a1.fnumber = b1.fk_jrx_contractnubers and b1.fk_jrx_fbillstatus = 'C' ");
		sql.append("LEFT JOIN tk_jrx_contractsort AS c1 ON a1.fk_jrx_csort = c1.fid ");

		sql.append("WHERE ");
		// 合同类别编码为01
		sql.append("c1.fnumber = '01' ");
		// 主承接科研单位
		if (jrx_undertake != 0) {
			sql.append("and a1.fcreateorgid = '" + jrx_undertake + "' ");
		}
		// 开始日期
		if (!StringUtils.isEmpty(jrx_begin)) {
			sql.append("and a1.fk_jrx_signdate >= '" + jrx_begin + "' ");
		}
		// 结束日期
		if (!StringUtils.isEmpty(jrx_end)) {
			sql.append("and a1.fk_jrx_signdate <= '" + jrx_end + "' ");
		}
		// Every non-aggregated column in the inner SELECT is listed here, giving one row per
		// contract and counterparty combination.
		sql.append("GROUP BY ");
		sql.append("a1.fid, ");
		sql.append("a2.fk_jrx_jczltype, ");
		sql.append("a2.fk_jrx_itemclassfield, ");
		sql.append("a2.fk_jrx_dffenlei ");
		sql.append(") AS jrx_orderinhand ");
		// 只显示金额大于0的。显示在手订单。
		sql.append("WHERE ");
		// Removes fully invoiced contracts (residue 0) and those invoiced above the contract
		// amount.
		sql.append("jrx_residue > 0 ");

		// The class name is passed as the algorithm key for the query.
		DataSet result = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
		// 返回查询结果。
		return result;
	}
}
