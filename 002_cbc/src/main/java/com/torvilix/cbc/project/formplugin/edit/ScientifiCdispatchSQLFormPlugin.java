/*
 * Supplies a report list with one row per task progress record, built by one native SQL query. The
 * query takes each record's project, period, participation and user fields and left-joins a
 * per-record pivot of the monthly plan entries. The month columns come out as text, and records
 * without monthly entries still appear with null month values.
 */
package com.torvilix.cbc.project.formplugin.edit;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Report data plugin that the report framework calls through query to fetch its rows.
 */
public class ScientifiCdispatchSQLFormPlugin extends AbstractReportListDataPlugin {

    /**
     * Static, so all instances share it, and every query call overwrites it before use.
     */
    private static DBRoute dbRoute = null;


    /**
     * Column aliases such as jrx_projectname and jrx_1month give the field names the report sees.
     * In the pivot, January and February take fk_jrx_practical while March to December take
     * fk_jrx_plan. GROUP_CONCAT joins values with commas: a record with two January rows of 5 and
     * 7 gets jrx_1month "5,7", and jrx_2month stays null if it has no February row.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {
        // Reads the entity's metadata only to learn which database route holds its tables.
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_taskprogress");
        dbRoute = new DBRoute(targetEntityType.getDBRouteKey());

        // The dialect marker must stay at the very start of the statement text, ahead of SELECT.
        StringBuilder sql = new StringBuilder(" /*dialect*/ SELECT ");

        // build select sql
        sql.append("a3.fk_jrx_projectinfo AS jrx_projectname,")
                .append("a3.fk_jrx_periodbegin AS jrx_periodbegin,")
                .append("a3.fk_jrx_periodben AS jrx_periodben,")
                .append("a3.fk_jrx_participation AS jrx_takethelead,")
                .append("a3.fk_jrx_userfield AS jrx_user,")
                .append("b1.* ")
                .append("FROM ")
                .append("(SELECT ")
                .append("a1.fid, ")
                .append("a1.fk_jrx_projectinfo, ")
                .append("a1.fk_jrx_periodbegin, ")
                .append("a1.fk_jrx_periodben, ")
                .append("a1.fk_jrx_userfield, ")
                .append("a1.fk_jrx_participation  ")
                .append("FROM ")
                .append("tk_jrx_taskprogress AS a1, ")
                .append("( SELECT fid, MAX(fk_jrx_reqdate) FROM tk_jrx_taskprogress GROUP BY fk_jrx_projectinfo, fid ) AS b1 ")
                .append("WHERE ")
                .append("a1.fid = b1.fid) as a3 ")
                .append("LEFT JOIN ")
                .append("(SELECT ")
                .append("fid, ")
                .append("GROUP_CONCAT(  case when fk_jrx_month='一月' then fk_jrx_practical end ) as jrx_1month, ")
                .append("GROUP_CONCAT(  case when fk_jrx_month='二月' then fk_jrx_practical end ) as jrx_2month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='三月' then fk_jrx_plan end ) as jrx_3month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='四月' then fk_jrx_plan end ) as jrx_4month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='五月' then fk_jrx_plan end ) as jrx_5month, ")
                .append("GROUP_CONCAT(  case when fk_jrx_month='六月' then fk_jrx_plan end ) as jrx_6month, ")
                .append("GROUP_CONCAT(  case when fk_jrx_month='七月' then fk_jrx_plan end ) as jrx_7month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='八月' then fk_jrx_plan end ) as jrx_8month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='九月' then fk_jrx_plan end ) as jrx_9month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='十月' then fk_jrx_plan end ) as jrx_10month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='十一月' then fk_jrx_plan end ) as jrx_11month, ")
                .append("GROUP_CONCAT(\tcase when fk_jrx_month='十二月' then fk_jrx_plan end ) as jrx_12month ")
                .append("FROM ")
                .append("tk_jrx_monthlyplanent ")
                .append("GROUP BY ")
                .append("fid) as b1 ")
                .append("on ")
                .append("a3.fid = b1.fid ");

        // The class name serves as the query's name, and the resulting DataSet goes straight back
        // to the report framework.
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
    }
}
