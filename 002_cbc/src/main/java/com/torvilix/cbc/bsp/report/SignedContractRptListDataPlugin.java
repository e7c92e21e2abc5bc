/*
 * Summarizes key work plan entries per organization, report year, report month and work type.
 * Filter panel values become QFilter conditions on the entity query, which returns entry rows in
 * every finish state. An SQL pass over that DataSet counts totals, state "B" rows, state "A" rows,
 * and state "A" rows whose end date is before now. A final select then derives the completion
 * percentage from those counts.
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
 * 重点任务合同签署完成滞后报表
 */
public class SignedContractRptListDataPlugin extends AbstractReportListDataPlugin{
	
	@Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        //过滤宝对象列表
    	List<FilterItemInfo> filters = param.getFilter().getFilterItems();
    	//当前模型编码
    	final String billDeviceScrap = "jrx_keyworkplan";
    	// These arrays must stay equal in length and aligned, because query column i is FIELDS[i]
    	// renamed to pagefileds[i]. The aggregation SQL below uses only the renamed names.
    	final String[] FIELDS = {"jrx_entryentity.jrx_worktypef7", "jrx_reportyear_l","jrx_reportmonth_l","org","jrx_entryentity.jrx_finishstate","jrx_entryentity.jrx_enddate"};
    	final String[] pagefileds = {"jrx_worktypef7", "jrx_reportyear","jrx_reportmonth","jrx_org","jrx_finishstate","jrx_enddate"};
        StringBuilder sql = new StringBuilder();
        
    	//查询条件
		List<QFilter> searchFilterList = new ArrayList<>();
		//过滤参数
    	for(int i=0 ; i<filters.size() ; i++) {
    		FilterItemInfo filterItemInfo = filters.get(i);
    		String propName = filterItemInfo.getPropName();
    		// No default state condition is added, so rows in every finish state reach the counts.
    		// Empty filter values add nothing.
    		if("jrx_begindate".equals(propName) && filterItemInfo.getValue() != null) {
    			searchFilterList.add(new QFilter("jrx_reportyear", ">=", filterItemInfo.getValue()));
    		}
    		if("jrx_overdate".equals(propName) && filterItemInfo.getValue() != null) {
    			searchFilterList.add(new QFilter("jrx_reportyear", "<=", filterItemInfo.getValue()));
    		}
    		if("jrx_orgfiter".equals(propName) && filterItemInfo.getValue() != null) {
    			DynamicObject value = (DynamicObject)filterItemInfo.getValue();
    			searchFilterList.add(new QFilter("org", "=", value.get("id")));
    		}
    		if("jrx_worktypefiter".equals(propName) && filterItemInfo.getValue() != null) {
    			DynamicObject value = (DynamicObject)filterItemInfo.getValue();
    			searchFilterList.add(new QFilter("jrx_entryentity.jrx_worktypef7", "=", value.get("id")));
    		}
    	}	
    	
    	for(int i = 0; i < FIELDS.length; i++) {
    		sql.append( FIELDS[i] + " as " + pagefileds[i] +(i == FIELDS.length - 1 ? "" : ","));
    	}
    	
    	DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), billDeviceScrap, sql.toString(), searchFilterList.toArray(new QFilter[]{}), "billno desc");
    	
    	sql = new StringBuilder();
    	
    	sql.append(" select ");
    	// The four dimension columns selected here must match the group by list below.
    	sql.append("jrx_org,");
    	//年份
    	sql.append(" jrx_reportyear ,");
    	//月份
    	sql.append(" jrx_reportmonth ,");
    	//系列
    	sql.append("jrx_worktypef7,");
    	//重点任务合计
    	sql.append(" count(*) as  jrx_totalcount ,");
    	//重点任务累计完成
    	sql.append(" sum(case when jrx_finishstate = 'B' then 1 else 0 end ) as jrx_completedcount , ");
    	//重点任务累计在办
    	sql.append(" sum(case when jrx_finishstate = 'A' then 1 else 0 end ) as jrx_ongoing , ");
    	//重点任务累计未完成滞后
    	sql.append(" sum(case when jrx_finishstate = 'A' and DATEDIF(now() , jrx_enddate,D) < 0 then 1 else 0 end ) as jrx_delaynotcompleted  ");
    	// The always-true 1=1 leaves the rows unfiltered. Grouping by the four dimension columns
    	// gives one row per organization, year, month and work type. Each conditional sum counts
    	// only the rows whose finish state, and for the delay column also the end date, matches.
    	sql.append(" where  1=1 group by jrx_org,jrx_reportyear,jrx_reportmonth,jrx_worktypef7 ");
    	// A group's count(*) is at least 1, so the rate never divides by zero. The decimal casts
    	// keep the fraction: for example, 3 completed of 4 total gives 0.75 × 100 = 75 in
    	// jrx_completedrate.
    	DataSet result = resultDataSet.executeSql(sql.toString());
    	// 完成率由汇总结果计算
    	return result.select("jrx_org,jrx_reportyear,jrx_reportmonth,jrx_worktypef7,jrx_totalcount,jrx_completedcount,(decimal(jrx_completedcount)/decimal(jrx_totalcount)*100)  jrx_completedrate ,jrx_ongoing,jrx_delaynotcompleted");
    }

}
