/*
 * Builds a per-org completion report for projects whose combo field is A. query reads optional
 * start and end dates from the filter and builds one native SQL statement. That statement counts
 * planned projects per creating org and, through a left join, counts those that reached a checked
 * income item. It then computes the percentage as text. The DB route is taken from the
 * jrx_projectinfo entity's metadata before the statement runs.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description 项目完成率查询
 */
public class ProjectCompletionRateQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * 动态路由键
     */
    private static DBRoute dbRoute =null;

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_projectinfo");
        // The route is recomputed on every query but kept in a static field, so all instances
        // share the last value written.
        dbRoute =  new DBRoute(targetEntityType.getDBRouteKey());

        String jrx_start = null;
        String jrx_end = null;
        // Only jrx_start and jrx_end are read. A null filter value leaves that bound unset, and
        // the matching date condition is then left out of the SQL.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItems){
            String propName = filterItemInfo.getPropName();
                    switch (propName){
                        case "jrx_start":
                            jrx_start = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                            break;
                        case "jrx_end":
                            jrx_end = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                            break;
                    }
        }

        // The finish rate is actual divided by plan, times 100, rounded to two decimals and
        // followed by %; for example, 3 of 8 gives 37.5 followed by %. An org with no completed
        // project has no resultB row, so its jrx_actual and jrx_finishrate come back null.
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select resultA.fcreateorgid as jrx_org ," +
                "resultA.count as jrx_plan ," +
                "resultB.secend as jrx_actual," +
                "CAST (\r\n" +
                "\t\tround(\r\n" +
                "\t\t\t( CAST ( resultB.secend AS DECIMAL ) / CAST ( resultA.COUNT AS DECIMAL ) ) * 100,2 ) AS VARCHAR \r\n" +
                "\t\t\t) || '%' AS jrx_finishrate " +
                " from (");


        //计划部分
        sql.append("select f.fcreateorgid ,count(f.fcreateorgid) from tk_jrx_projectinfo as f where f.fk_jrx_combofield = 'A' ");
        //增加时间条件
        if(!StringUtils.isEmpty(jrx_start)){
            // The same optional bounds on fk_jrx_finaldate are applied to the planned count here
            // and again to the completed count below, so both sides cover the same date range.
            sql.append("and fk_jrx_finaldate >= '"+jrx_start+"' ");}
        if(!StringUtils.isEmpty(jrx_end)){
            sql.append("and fk_jrx_finaldate <= '"+jrx_end+"' ");}
        sql.append("GROUP BY f.fcreateorgid ) as resultA ");

        //实际完成部分
        sql.append("left join (");
        // A project counts as completed when one of its contracts has an income item, that
        // contract belongs to a type A project in the date range, and fk_jrx_checkdate is set.
        sql.append("select e.fcreateorgid ,count(e.fcreateorgid) as secend from tk_jrx_projectinfo as e where e.fid in (select d.fk_jrx_projectno from tk_jrx_contractinfo as d where d.fid in  " +
                "(select c.fk_jrx_contractnoid from tk_jrx_incomeitem as c where  c.fk_jrx_contractnoid  in ");
        sql.append("(SELECT  b.fid FROM tk_jrx_projectinfo AS a  JOIN  tk_jrx_contractinfo AS b ON a.fid = b.fk_jrx_projectno WHERE a.fk_jrx_combofield = 'A' ");
        if(!StringUtils.isEmpty(jrx_start)){
            sql.append("and fk_jrx_finaldate >= '"+jrx_start+"' ");}
        if(!StringUtils.isEmpty(jrx_end)){
            sql.append("and fk_jrx_finaldate <= '"+jrx_end+"' ");}
        sql.append(") and fk_jrx_checkdate is not null ) ) ");
        sql.append("GROUP BY e.fcreateorgid) as resultB on resultA.fcreateorgid = resultB.fcreateorgid");

        // The result columns are jrx_org, jrx_plan, jrx_actual and jrx_finishrate, named by the
        // aliases in the outer select.
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());

    }
}
