/*
 * Builds the rows of a customer credit standbook report. It reads the report's filter items, turns
 * the credit code and customer name filters into bd_customer ids, and assembles one native SQL
 * aggregate query over approved assessment headers joined to their entries. Each filter found in
 * the loop becomes a WHERE clause appended after the fixed SELECT. The grouped result comes
 * straight from the database, on the route of the jrx_customerassess entity.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The platform calls query with the user's filter and shows the returned DataSet as the report
 * rows.
 */
public class StandbookListFormplugin extends AbstractReportListDataPlugin {
	
    private static String[] FIELDS = new String[]{"jrx_assessbillno", "jrx_creditcode", "jrx_customername", "jrx_org", "jrx_score", "jrx_level", "jrx_maxaccount",
    		"jrx_sumtax"};

	/**
	 * Set on each query call from the jrx_customerassess entity's route key before the SQL runs;
	 * being static, it is one value shared by every instance.
	 */
	private static DBRoute dbRoute = null;
	
	@Override
	public DataSet query(ReportQueryParam param, Object obj)throws Throwable {
		
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_customerassess");
		dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
	    
        List<FilterItemInfo>	filterItems = param.getFilter().getFilterItems();
        // Each filter starts unset (null, or 0 for frequency) and stays so when its item is absent
        // or empty, which leaves out its WHERE clause.
        String jrx_assessdate=null,jrx_endassessdate=null,jrx_code=null,jrx_name=null,jrx_creditrating=null;
        Date jrx_year = null;
        int jrx_frequency = 0;
        // Set when a code or name filter was given but no bd_customer matched, so the result is
        // forced empty rather than the filter being dropped.
        boolean jrx_nomatch = false;
        for (FilterItemInfo filterItemInfo : filterItems) {
			switch (filterItemInfo.getPropName()) {
            case "jrx_assessdate":
            	// A missing start or end date leaves that side of the date range open.
            	jrx_assessdate = filterItemInfo.getValue()== null?null:CBDUtils.sdfDate.format(filterItemInfo.getDate());
                break;
            case "jrx_endassessdate":
            	jrx_endassessdate = filterItemInfo.getValue() == null?null:CBDUtils.sdfDate.format(filterItemInfo.getDate());
                break;
            case "jrx_code":
            	// The credit code is swapped for the matching bd_customer id. With no match the
            	// result is empty.
            	jrx_code = filterItemInfo.getValue()== null?null:filterItemInfo.getString();
            	if(!StringUtils.isEmpty(jrx_code)) {
		    		QFilter code=new QFilter("societycreditcode","=",jrx_code);
		    		DynamicObject customercode = QueryServiceHelper.queryOne("bd_customer", "id", code.toArray());
		    		if(customercode!=null)
		    			jrx_code=customercode.getString("id");
		    		else {
		    			jrx_code=null;
		    			jrx_nomatch=true;
		    		}
		    	}else {
		    		jrx_code=null;
		    	}
            	break;
            case "jrx_name":
            	jrx_name = filterItemInfo.getValue()== null?null:filterItemInfo.getString();
            	// Same lookup as for the credit code, but matched on the customer's name.
            	if(!StringUtils.isEmpty(jrx_name)) {
		    		QFilter name=new QFilter("name","=",jrx_name);
		    		DynamicObject customername = QueryServiceHelper.queryOne("bd_customer", "id", name.toArray());
		    		if(customername!=null)
		    			jrx_name=customername.getString("id");
		    		else {
		    			jrx_name=null;
		    			jrx_nomatch=true;
		    		}
	    		}else {
	    			jrx_name=null;
	    		}
            	break;
            case "jrx_creditrating":
            	jrx_creditrating = filterItemInfo.getValue()== null?null:filterItemInfo.getString();
                break;
            case "jrx_year":
            	jrx_year = filterItemInfo.getValue()== null?null:filterItemInfo.getDate();
                break;
            case "jrx_frequency":
            	// Values of zero or less mean no frequency filter, because the clause below is
            	// added only for values above zero.
            	jrx_frequency = filterItemInfo.getInt();
                break;
			}
		}
        // Holds bind values in the order of their ? placeholders; only the credit rating uses one.
        List<String> params= new ArrayList<>();
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        // Rows of the same customer, year and frequency are merged: bill numbers and org ids are
        // joined with ';', the score is the mean of resultscore, and each indicator name gets its
        // own column, averaging getscore over the entries with that name. Level and max-account
        // text follow the mean score; for means of 92, 85 and 70 the CASE gives A, B and C with
        // their matching text. jrx_sumtax is always 0.
        sql.append("group_concat(distinct fbillno separator ';') as jrx_assessbillno,")
        	.append("group_concat(distinct forgid separator ';') as jrx_placeorg,")
        	.append("tk_jrx_assessentry.FID,")
        	.append("fk_jrx_customername as jrx_customer,")
        	.append("fk_jrx_creditcode,")
        	.append("fk_jrx_entryscore,")
        	.append("fk_jrx_cusname,")
        	.append("AVG(tk_jrx_customerassess.fk_jrx_resultscore) as jrx_score,")
        	.append("case ")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore) >= 90 then 'A'")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore)	>=80 then 'B'")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore) <80 then 'C' end as jrx_level,")
        	.append( "case ")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore) >= 90 then '12个月' ")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore)	>=80 then '9个月' ")
        	.append( "when AVG(tk_jrx_customerassess.fk_jrx_resultscore) <80 then '6个月' end as jrx_maxaccounttext,")
        	.append( "AVG(CASE 	fk_jrx_name when '企业性质' then fk_jrx_getscore end) as jrx_enterprise,")
        	.append( "AVG(CASE 	fk_jrx_name when '注册资本' then fk_jrx_getscore end) as jrx_register,")
        	.append( "AVG(CASE 	fk_jrx_name when '税务评级' then fk_jrx_getscore end) as jrx_tax,")
        	.append( "AVG(CASE 	fk_jrx_name when '设备先进水平' then fk_jrx_getscore end) as jrx_facility,")
        	.append( "AVG(CASE 	fk_jrx_name when '管理水平' then fk_jrx_getscore end) as jrx_administration,")
        	.append( "AVG(CASE 	fk_jrx_name when '专利水平' then fk_jrx_getscore end) as jrx_patent,")
        	.append( "AVG(CASE 	fk_jrx_name when '公司治理' then fk_jrx_getscore end) as jrx_gover,")
        	.append( "AVG(CASE 	fk_jrx_name when '履约历史' then fk_jrx_getscore end) as jrx_history,")
        	.append( "AVG(CASE 	fk_jrx_name when '合作历史' then fk_jrx_getscore end) as jrx_cooperation,")
        	.append( "fk_jrx_bgyear as jrx_years,")
        	.append("0 as jrx_sumtax,")
        	.append("fk_jrx_integerfield	as jrx_frequencys ")
        	.append("FROM tk_jrx_customerassess ")
        	.append("left join tk_jrx_assessentry ")
        	.append("on tk_jrx_customerassess.FId=tk_jrx_assessentry.FID ")
        	.append("where tk_jrx_customerassess.fbillstatus='C' ");
        // Dates are compared as strings in the sdfDate format, and both bounds are inclusive.
        if(jrx_assessdate!=null)
        	sql.append("and tk_jrx_customerassess.fk_jrx_assessdate>='" + jrx_assessdate+"' ");
        if(jrx_endassessdate!=null)
        	sql.append("and tk_jrx_customerassess.fk_jrx_assessdate<='" + jrx_endassessdate+"' ");
        // The code and name filters both test the customer column, so if they resolve to different
        // ids no row matches.
        if(!StringUtils.isEmpty(jrx_code))
        	sql.append("and fk_jrx_customername='" + jrx_code+"' ");
        if(!StringUtils.isEmpty(jrx_name))
        	sql.append("and fk_jrx_customername='" + jrx_name+"' ");
        if(jrx_nomatch)
        	sql.append("and 1=0 ");
        if(!StringUtils.isEmpty(jrx_creditrating)) {
        	// user-entered value, bound as a parameter
        	sql.append("and fk_jrx_resultlevel=? ");
        	params.add(jrx_creditrating);
        }
        // The year is formatted with the date-time pattern and must equal fk_jrx_bgyear exactly as
        // text.
        if(jrx_year!=null) {
        	SimpleDateFormat sdfdate = CBDUtils.sdfDateTime;
        	String format = sdfdate.format(jrx_year);
        	sql.append("and fk_jrx_bgyear='" + format+"' ");
        }
        if(jrx_frequency>0)
        	sql.append("and fk_jrx_integerfield='" + jrx_frequency+"' ");
        // Each result row is one customer for one year and frequency.
        sql.append("GROUP BY fk_jrx_customername,jrx_frequencys,jrx_years ");
        // The class name labels the query, and the params array supplies the value for the credit
        // rating placeholder when that clause was added.
        return DB.queryDataSet(getClass().getName(), dbRoute, sql.toString(),params.toArray());
	}
}
