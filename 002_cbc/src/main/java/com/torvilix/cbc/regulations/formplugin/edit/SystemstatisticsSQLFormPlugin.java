/*
 * Builds a yearly per-organization report from one native SQL query. It reads the year from the
 * report filter and collects every organization that is either a duty org on a firm regulatory
 * entry completed that year or a drafter on a message released that year. For each organization it
 * left-joins counts by category from the entry table and counts by bill status from the message
 * table. It then adds subtotals and a completion rate.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SystemstatisticsSQLFormPlugin extends AbstractReportListDataPlugin {
	
	/**
	 * Static, so every instance shares it; each query call reassigns it before use.
	 */
	private static DBRoute dbRoute = null;
	
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
		
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType( "jrx_firmregulatory");
		// The SQL runs on the database that the jrx_firmregulatory entity is routed to, so the
		// tables it names must live there.
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		// Only the jrx_year filter item is read; any other filter item is ignored. If jrx_year is
		// absent or has no value, year stays null.
		List<FilterItemInfo> filterItemInfos = reportQueryParam.getFilter().getFilterItems();
		String year = null;
		for (FilterItemInfo filterItemInfo : filterItemInfos) {
			switch (filterItemInfo.getPropName()) {
			case "jrx_year":
				year = filterItemInfo.getValue()==null?null:CBDUtils.sDate.format(filterItemInfo.getDate());
				break;
			default:
				break;
			}
		}
		
		
		// The year is pasted into four WHERE clauses, so all subqueries cover the same year. In
		// the rate, NULLIF turns a zero denominator into NULL, so the rate is NULL instead of a
		// division error. For example, counts 3+1+0 over 4+2+2 give 4/8*100, rounded to 50.00,
		// then shown as '50.00%'. An org with no rows in a2 or a3 gets NULL counts, and so NULL
		// subtotals.
		StringBuilder sql = new StringBuilder(" /*dialect*/SELECT"
				+ "	org AS jrx_org,"
				+ "	* ,"
				+ " ( jrx_setup + jrx_change + jrx_abolish ) AS jrx_subtotal,"
				+ " ( jrx_setup1 + jrx_change1 + jrx_abolish1 ) AS jrx_subtotal1,"
				// 完成率
				+ " CAST ( "
				+ "   round("
				+ "     ( CAST ( jrx_setup + jrx_change + jrx_abolish AS DECIMAL ) / NULLIF ( CAST ( jrx_setup1 + jrx_change1 + jrx_abolish1 AS DECIMAL ), 0 ) ) * 100,"
				+ "     2 "
				+ "   ) AS VARCHAR "
				+ " ) || '%' AS jrx_finishingrate "
				+ "FROM"
				+ "	("
				+ "	SELECT"
				+ "		* "
				+ "	FROM"
				+ "		("
				+ "		SELECT"
				+ "			fk_jrx_dutyorg AS org "
				+ "		FROM"
				+ "			tk_jrx_firmregulatoryent "
				+ "		WHERE"
				// 完成时间入参时间
				+ "			EXTRACT ( YEAR FROM fk_jrx_completiontime ) = "+year+" "
				+ "		GROUP BY"
				+ "			fk_jrx_dutyorg UNION ALL"
				+ "		SELECT"
				+ "			fk_jrx_draft AS org "
				+ "		FROM"
				+ "			tk_jrx_message "
				+ "		WHERE"
				+ "			EXTRACT ( YEAR FROM fk_jrx_releasedate ) = "+year+" "
				+ "		GROUP BY"
				// 起草部门
				+ "			fk_jrx_draft "
				+ "		) b1 "
				+ "	GROUP BY"
				+ "		org "
				+ "	) a1"
				+ "	LEFT JOIN ("
				+ "	SELECT"
				// 责任部门
				+ "		fk_jrx_dutyorg,"
				// 订/改/废数量
				+ "		SUM ( CASE WHEN fk_jrx_category = 'A' THEN 1 ELSE 0 END ) AS jrx_setup,"
				+ "		SUM ( CASE WHEN fk_jrx_category = 'B' THEN 1 ELSE 0 END ) AS jrx_change,"
				+ "		SUM ( CASE WHEN fk_jrx_category = 'C' THEN 1 ELSE 0 END ) AS jrx_abolish "
				+ "	FROM"
				+ "		tk_jrx_firmregulatoryent "
				+ "	WHERE"
				// 完成时间入参时间
				+ "		EXTRACT ( YEAR FROM fk_jrx_completiontime ) = "+year+" "
				+ "	GROUP BY"
				+ "		fk_jrx_dutyorg "
				+ "	) a2 ON a1.org = a2.fk_jrx_dutyorg"
				+ "	LEFT JOIN ("
				+ "	SELECT"
				+ "		fk_jrx_draft,"
				+ "		SUM ( CASE WHEN fbillstatus = 'D' THEN 1 ELSE 0 END ) AS jrx_setup1,"
				+ "		SUM ( CASE WHEN fbillstatus = 'D' THEN 1 ELSE 0 END ) AS jrx_change1,"
				+ "		SUM ( CASE WHEN fbillstatus = 'C' THEN 1 ELSE 0 END ) AS jrx_abolish1 "
				+ "	FROM"
				+ "		tk_jrx_message "
				+ "	WHERE"
				+ "		EXTRACT ( YEAR FROM fk_jrx_releasedate ) = "+year+" "
				+ "	GROUP BY"
				+ "	fk_jrx_draft "
				+ "	) AS a3 ON a1.org = a3.fk_jrx_draft");
		// The class name is passed as the query's algo key, and the raw SQL string is run over the
		// route chosen above.
		return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
	}

}
