/*
 * Supplies report rows by running a grouped MySQL query over contract info joined to its
 * counterparty entries. The only filter it reads from the report parameters is an optional sign-in
 * date. Each returned row is one counterparty name, carrying its distinct creating org ids joined
 * by ';'.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 *
 * @描述：客商清册
 *
 */
public class ClientInventoryListFormPlugin extends AbstractReportListDataPlugin {
	private static DBRoute dbRoute = null;
	@SuppressWarnings("unchecked")
	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
		// The route is rebuilt on every query from jrx_contractinfo's metadata, even though the
		// field holding it is static.
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
		String jrx_signindate = null;
		// Every filter item other than jrx_signindate is ignored.
		for (FilterItemInfo filterItemInfo : filterItems) {
			String propName = filterItemInfo.getPropName();
			switch (propName) {
			case "jrx_signindate":
				// A null filter value leaves the date condition out, so all contracts with status
				// 'A' are counted.
				jrx_signindate = filterItemInfo.getValue() == null ? null
						: CBDUtils.sdfDate.format(filterItemInfo.getDate());
				break;
			}
		}
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
		// jrx_createorg, jrx_createuserd and jrx_code all return b.fk_jrx_tongcode. Only jrx_org
		// aggregates ids.
		sql.append("group_concat( DISTINCT a.fcreateorgid SEPARATOR ';' ) as jrx_org,")
				.append("b.fk_jrx_tongcode as jrx_createorg,")
				.append("b.fk_jrx_tongcode as jrx_createuserd,").append("NOW() as jrx_createdate,")
				.append("b.fk_jrx_tongcode as jrx_code,").append("b.fk_jrx_dfnewname  as jrx_clientname ")
				.append("FROM ").append("tk_jrx_contractinfo AS a ").append("LEFT JOIN ")
				.append("tk_jrx_oppositentry AS b ").append("ON a.FID = b.FID ").append("WHERE ")
				.append("a.fstatus1 = 'A' ");
		//时间
		if (jrx_signindate != null) {
			sql.append("AND a.fk_jrx_signdate <='" + jrx_signindate + "' ");
		}
		// Grouping on fk_jrx_dfnewname produces one row per counterparty name.
		sql.append(" GROUP BY ").append("b.fk_jrx_dfnewname ");
		// params is always empty because the date is written into the SQL text.
		DataSet result = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(),
		params.toArray());
		return result;
	}
}
