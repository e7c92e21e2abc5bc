/*
 * Builds and runs the report's data query. It reads the filter panel values and turns each one
 * that is set into a parameterized condition on tk_jrx_contractinfo, joined with
 * tk_jrx_contractinfo_l, then returns the resulting DataSet. Text filters are kept as strings,
 * date filters are formatted with CBDUtils.sdfDate, and base-data filters contribute the selected
 * object's id. The column aliases come from FIELDS, the same keys TransactionButtonPlugin reads
 * from each row when saving.
 */
package com.torvilix.cbc.trans.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

public class TransactionListFormplugin extends AbstractReportListDataPlugin {
	/**
	 * The order matters: indexes 0 to 7 line up with the select list built below.
	 */
	private static String[] FIELDS={"jrx_opname","jrx_contractinfo","jrx_signperson","jrx_signdate","jrx_createorg","jrx_csort","jrx_status","jrx_ctrdate"};
	private static DBRoute dbRoute = null;

	

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable{
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
		// The route is read from the jrx_contractinfo entity's metadata on every call, so the
		// query runs against the database that stores that entity.
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		
		
	List<FilterItemInfo> filterItems =	param.getFilter().getFilterItems();
	 String jrx_xopname=null;
	 String jrx_number=null;
	 String jrx_name=null;
	 String jrx_startsigndate=null;
	 String jrx_endsigndate=null;
	 String jrx_org=null;
	 String jrx_contractsort=null;
	 String jrx_contractstatus=null;
	 String jrx_startctrdate=null;
	 String jrx_endctrdate=null;
	 	
		// Items whose property name matches no case are ignored, and a filter left empty keeps its
		// variable null, so its condition is skipped later.
		for(FilterItemInfo filterItemInfo:filterItems) {
			switch(filterItemInfo.getPropName()) {
			case "jrx_xopname":
				jrx_xopname = filterItemInfo.getValue() == null ? null : String.valueOf(filterItemInfo.getValue());
			
				break;
			case "jrx_number":
				jrx_number = filterItemInfo.getValue() == null ? null : String.valueOf(filterItemInfo.getValue());
			
				break;
			case "jrx_name":
				jrx_name = filterItemInfo.getValue() == null ? null : String.valueOf(filterItemInfo.getValue());
	
				break;
			case "jrx_startsigndate":
				// The null check uses getValue, but the date is read with getDate and formatted to
				// text, so the SQL compares against that formatted string.
				jrx_startsigndate = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());

				
				break;
			case "jrx_endsigndate":
				jrx_endsigndate = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
	
				break;
			case "jrx_org":
				// The org and sort filters hold a selected DynamicObject; only its id is used,
				// compared with the stored foreign key column.
				if( filterItemInfo.getValue() != null ) {
					Object value = filterItemInfo.getValue();
					 DynamicObject info =(DynamicObject)value;
					jrx_org= info.get("id").toString();
					}
				break;
			case "jrx_contractsort":
				if( filterItemInfo.getValue() != null ) {
					Object value = filterItemInfo.getValue();
					 DynamicObject info =(DynamicObject)value;
					jrx_contractsort=info.get("id").toString();
					}
				break;
			case "jrx_contractstatus":
				jrx_contractstatus = filterItemInfo.getValue() == null ? null : String.valueOf(filterItemInfo.getValue());
	
				break;
			case "jrx_startctrdate":
				jrx_startctrdate = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
				break;
			case "jrx_endctrdate":
				jrx_endctrdate = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
		
				break;	
			}
		}
		
		// params grows in step with the placeholders, because each branch below appends one "?"
		// and one value together, so their order always matches.
		List<String> params  = new ArrayList<>();
	
		StringBuilder sql = new StringBuilder("Select ");
		// Each alias is a FIELDS entry, for example c.fid becomes jrx_contractinfo, so consumers
		// read columns by those keys.
		sql.append(new StringBuilder("c.fk_jrx_opname as ").append(FIELDS[0]).toString())
		.append(new StringBuilder(",c.fid as ").append(FIELDS[1]).toString())
		.append(new StringBuilder(",c.fk_jrx_signperson as ").append(FIELDS[2]).toString())
		.append(new StringBuilder(",c.fk_jrx_signdate as ").append(FIELDS[3]).toString())
	    .append(new StringBuilder(",c.fcreateorgid as ").append(FIELDS[4]).toString())
		.append(new StringBuilder(",c.fk_jrx_csort as ").append(FIELDS[5]).toString())
		.append(new StringBuilder(",c.fstatus1 as ").append(FIELDS[6]).toString())
		.append(new StringBuilder(",c.fk_jrx_ctrdate as ").append(FIELDS[7]).toString())
		.append(" from tk_jrx_contractinfo c ")
	    .append("inner join tk_jrx_contractinfo_l l on c.fid=l.fid ")
	    .append("where 1=1 and ");
		
		// Every condition ends in " and ", as does the fixed "where 1=1 and " prefix. With no
		// filters the stripped statement ends "where 1=1", and with only jrx_number set it ends
		// "where 1=1 and c.fnumber = ?".
		if (jrx_number != null&&!jrx_number.equals("")) {
			
			sql.append("c.fnumber = ? and ");
			params.add(jrx_number);
		}
		
		if (jrx_name != null&&!jrx_name.equals("")) {
			sql.append("l.fname = ? and ");
			params.add(jrx_name);
		}

		// Both date bounds are inclusive, and setting only one of them gives an open-ended range.
		if (jrx_startsigndate != null) {
			sql.append("c.fk_jrx_signdate >= ? and ");
			params.add(jrx_startsigndate);
		}

		if (jrx_endsigndate != null) {
			sql.append("c.fk_jrx_signdate <= ? and ");
			params.add(jrx_endsigndate);
		}

		if (jrx_org != null) {
			sql.append("c.fcreateorgid = ? and ");
			params.add(jrx_org);
		}
		if (jrx_contractsort != null) {
			sql.append("c.fk_jrx_csort = ? and ");
			params.add(jrx_contractsort);
		}
		
		// The number, name, status and jrx_xopname filters skip empty strings as well as null; the
		// date, org and sort filters are checked only for null.
		if (jrx_contractstatus != null&&!jrx_contractstatus.equals("")) {
			sql.append("c.fstatus1 = ? and ");
			params.add(jrx_contractstatus);
		}
		
		if (jrx_startctrdate != null) {
			sql.append("c.fk_jrx_ctrdate >= ? and ");
			params.add(jrx_startctrdate);
		}
		
		if (jrx_endctrdate != null) {
			sql.append("c.fk_jrx_ctrdate <= ? and ");
			params.add(jrx_endctrdate);
		}
		
		// The jrx_xopname filter is matched against fk_jrx_opname, the column returned under the
		// alias jrx_opname.
		if(jrx_xopname !=null&&!jrx_xopname.equals("")) {
		sql.append("c.fk_jrx_opname = ? and ");
		params.add(jrx_xopname);
		}
		
		// strip the trailing " and "
		sql = new StringBuilder(sql.substring(0, sql.length() - 5));
		
		// The class name is passed as the query's algorithm key, and the params array supplies the
		// placeholder values in the order they were appended.
		return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
	}


}
