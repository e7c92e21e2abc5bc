/*
 * Builds the data set behind a project income report. It reads the report's filter items into
 * local strings, then builds one dialect SQL statement. The statement starts from
 * tk_jrx_projectinfo and left-joins three derived tables. Two of them hold contract rows (sort
 * '01' for income, '02' for cost), and the third holds invoice applications in status 'C'. The
 * statement then groups the rows so that each project yields one row of concatenated numbers and
 * summed amounts. The statement runs through DB.queryDataSet on the database route of the
 * jrx_projectinfo entity.
 */
package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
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

public class IncomeStatementSQLFormPlugin extends AbstractReportListDataPlugin {
	
	/**
	 * Shared by all instances and overwritten at the start of every query call, so its value only
	 * matters for the query that just set it.
	 */
	private static DBRoute dbRoute = null;

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		
		// The route comes from the jrx_projectinfo entity's metadata, so the SQL runs against the
		// database that holds the tk_jrx_projectinfo table.
		MainEntityType  targetEntityType= MetadataServiceHelper.getDataEntityType("jrx_projectinfo");
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		
		// Filter values left at null here add no condition to the WHERE clause further down.
		List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
		String jrx_number = null;
		String jrx_org = null;
		String jrx_begin = null;
		String jrx_end = null;
		
		Iterator iterator = filterItems.iterator();
		while (iterator.hasNext()) {
			FilterItemInfo filterItemInfo = (FilterItemInfo) iterator.next();
			String propName;
            // The switch picks a branch by the hash of the property name, and each branch checks
            // the name again with equals, so a different name with the same hash changes nothing.
            switch ((propName = filterItemInfo.getPropName()).hashCode()) {
            case -1331381172:
                if (propName.equals("")) {
                    jrx_end = (filterItemInfo.getValue() == null) ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                 }
                 break;
            // A reference filter: the selected object is read for its value, and an empty
            // selection leaves jrx_number null, so no number condition is added.
            case 1110976056:
            	if (propName.equals("jrx_number")) {
                    DynamicObject number = (DynamicObject) filterItemInfo.getValue();
                    if (number != null) {
                    	jrx_number = number.getString("");
                    }
                 }
                 break;
            case -1331371435:
            	if (propName.equals("")) {
                    DynamicObject org = (DynamicObject) filterItemInfo.getValue();
                    if (org != null) {
                    	jrx_org = org.getString("");
                    }
                 }
                 break;
            // Date filters are formatted to text with CBDUtils.sdfDate, because they are later
            // written straight into the SQL rather than bound as parameters.
            case 439915482:
            	if (propName.equals("jrx_begin")) {
            		jrx_begin = (filterItemInfo.getValue() == null) ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                }
                 break;
            }
		}
		
		StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
		// jrx_noinvoice counts only positive totals on each side, so negative or missing sums
		// count as 0. For example, income 1000 and invoiced 300 give 700, and income -50 with
		// invoiced 200 gives 0 - 200 = -200.
		sql.append("a.fid AS jrx_projectnumber,")
		.append("group_concat( DISTINCT b.fnumber SEPARATOR ';' ) AS jrx_contractnumber,")
		.append("sum( b.fk_jrx_cstax ) AS jrx_incometax,")
		.append("sum( b.fk_jrx_csnotax ) AS jrx_income,")
		.append("SUM( c.fk_jrx_taxmoney ) AS jrx_invoice,")
		.append("a.fcreatetime AS jrx_project,")
		.append("((CASE ")
		.append("WHEN sum( b.fk_jrx_cstax )> 0 THEN ")
		.append("sum( b.fk_jrx_cstax ) ELSE 0  ")
		.append("END )")
		.append(" - ")
		.append("( CASE WHEN SUM( c.fk_jrx_taxmoney )> 0 THEN ")
		.append("SUM( c.fk_jrx_taxmoney ) ELSE 0 END )) AS jrx_noinvoice ,")
		.append("group_concat( DISTINCT d.fnumber SEPARATOR ';' ) AS jrx_expenditurenumber,")
		.append("SUM(d.fk_jrx_cstax) as jrx_expenditure ")
		.append("FROM ")
		.append("tk_jrx_projectinfo AS a ")
		
		// 副营收收入金额(回款金额)
		.append("LEFT JOIN ( ")
		.append("SELECT ")
		.append("")
		.append("FROM ")
		.append("tk_jrx_contractinfo AS a1 ")
		.append("LEFT JOIN tk_jrx_contractsort AS b1 ON b1.fid = a1.fk_jrx_csort ")
		.append("WHERE ")
		.append("b1.fnumber = '01' ")

		.append("")
		
		// 副营收收入金额(开票金额)
		.append("LEFT JOIN ( ")
		.append("SELECT * FROM tk_jrx_invoiceapplys WHERE fk_jrx_fbillstatus = 'C' ")
		.append(") AS c ON a.fnumber = c.fk_jrx_projectnumbers ")
		
		
		// 副营收成本
		.append("LEFT JOIN ( ")
		.append("SELECT ")
		.append("")
		.append("FROM ")
		.append("tk_jrx_contractinfo AS a1 ")
		.append("LEFT JOIN tk_jrx_contractsort AS b1 ON b1.fid = a1.fk_jrx_csort ")
		.append("WHERE ")
		.append("b1.fnumber = '02'  ")

		.append("")
		.append("WHERE ")
		.append("a.fk_jrx_combofield = 'A' ");
		
		// Only the number and org conditions use ? placeholders, so params must gain values in the
		// same order those placeholders are appended. The date conditions add text and no
		// parameters.
		List<Object> params = new ArrayList<>();
		if (!StringUtils.isEmpty(jrx_number)) {
			sql.append("");
            sql.append("? ");
            params.add(jrx_number);
        }
		 if (!StringUtils.isEmpty(jrx_org)) {
	         sql.append("");
	         sql.append("? ");
	         params.add(jrx_org);
	     }
		 // The begin and end bounds are inclusive on a.fcreatetime, and either can be given alone.
		 if (!StringUtils.isEmpty(jrx_begin)) {
	         sql.append("");
	         sql.append("and a.fcreatetime >= '" + jrx_begin + "' ");
	     }
		 if (!StringUtils.isEmpty(jrx_end)) {
	         sql.append("");
	         sql.append("and a.fcreatetime <= '" + jrx_end + "' ");
	     }
		sql.append("GROUP BY ")
		.append("");
		// The class name serves as the query's algorithm key, and the params array binds to the ?
		// placeholders in order.
		return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
	}

}
