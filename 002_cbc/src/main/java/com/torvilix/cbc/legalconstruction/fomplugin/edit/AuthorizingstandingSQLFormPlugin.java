/*
 * Supplies the authorization ledger report's data set by running one native SQL query in the
 * database route of the jrx_projectinfo entity. The query stacks two sources with UNION ALL under
 * the same column aliases. The first is authorization commission bills flagged 'A' in
 * fk_jrx_president. The second is bidding bills with status 'C' whose warrant category, warrant
 * area and accredit start and end are all filled. Authorized persons leave here as user ids and
 * jrx_userf as 0, so the row processing step can replace them with names.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 授权台账SQL动态报表
 */
public class AuthorizingstandingSQLFormPlugin extends AbstractReportListDataPlugin {

    /**
     * The route is held in a static field shared by all instances, and each query call overwrites
     * it just before use.
     */
    private static DBRoute dbRoute = null;


    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable {
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_projectinfo");
        // The route key is read from the jrx_projectinfo metadata, so both tables are queried in
        // the database that entity is routed to.
        dbRoute = new DBRoute(targetEntityType.getDBRouteKey());

        // For category 'A', the authorized persons come from the derived table T2, which joins
        // each bill's rows in tk_jrx_authorizedpersons with GROUP_CONCAT (comma-separated by
        // default). Category 'B' takes the single fk_jrx_authorizedperson, and any other category
        // yields an empty string. The LEFT JOIN keeps bills that have no person rows, which gives
        // NULL for category 'A'. Both SELECT lists must keep the same column count and order for
        // UNION ALL. The bidding branch maps its project name, create time, org, manager and
        // creator onto the ledger columns, and takes the year from the create time instead of the
        // warrant start.
        StringBuilder sql = new StringBuilder(
                " /*dialect*/ \r\n" +
                        "SELECT YEAR\r\n" +
                        "\t( fk_jrx_warrantstart ) AS jrx_year,\r\n" +
                        "\tfbillno AS jrx_number,\r\n" +
                        "\tfk_jrx_warrant AS jrx_warrant,\r\n" +//授权事项
                        "\tfk_jrx_applytime AS jrx_applytime,\r\n" +//申请日期
                        "\tfk_jrx_applydeptid AS jrx_applydept,\r\n" + //申请部门
                        "CASE\r\n" +
                        "\t\tfk_jrx_warrantsort \r\n" +
                        "\t\tWHEN 'A' THEN\r\n" +
                        "\t\tT2.jrx_authorizedpersons \r\n" +
                        "\t\tWHEN 'B' THEN\r\n" +
                        "\t\tfk_jrx_authorizedperson ELSE '' \r\n" +
                        "\tEND AS jrx_authorizedpersons,\r\n" +
                        "\tfk_jrx_warrantsort AS jrx_warrantsort,\r\n" + //授权类别
                        "\tfk_jrx_warrantarea AS jrx_warrantarea,\r\n" + //授权范围
                        "\tfk_jrx_warrantstart AS jrx_warrantstart,\r\n" + //授权开始
                        "\tfk_jrx_warrantend AS jrx_warrantend,\r\n" + //授权结束
                        "\tfk_jrx_filedate AS jrx_filedate,\r\n" + //归档日期
                        "\tfk_jrx_applyuserid AS jrx_applyuser,\r\n" +
                        "\tfk_jrx_remark AS jrx_remark,\r\n" +
                        "\t0 AS jrx_userf,\r\n" +
                        "\tNOW( ) AS jrx_date \r\n" +
                        "FROM\r\n" +
                        "\ttk_jrx_authorizecommissio AS T1\r\n" +
                        "\tLEFT JOIN ( SELECT fid, GROUP_CONCAT( fbasedataid ) AS jrx_authorizedpersons FROM tk_jrx_authorizedpersons GROUP BY fid ) AS T2 ON T1.fid = T2.fid \r\n" +
                        "WHERE\r\n" +
                        "\tT1.fk_jrx_president = 'A' UNION ALL\r\n" +
                        "SELECT YEAR\r\n" +
                        "\t( fcreatetime ) AS jrx_year,\r\n" +
                        "\tfbillno AS jrx_number,\r\n" +
                        "\tfk_jrx_projectname AS jrx_warrant,\r\n" +
                        "\tfcreatetime AS jrx_applytime,\r\n" +
                        "\tforgid AS jrx_applydept,\r\n" +
                        "\tfk_jrx_manager AS jrx_authorizedpersons,\r\n" +
                        "\tfk_jrx_warrantsort AS jrx_warrantsort,\r\n" +
                        "\tfk_jrx_warrantarea AS jrx_warrantarea,\r\n" +
                        "\tfk_jrx_accreditbegin AS jrx_warrantstart,\r\n" +
                        "\tfk_jrx_accreditend AS jrx_warrantend,\r\n" +
                        "\tfk_jrx_ddateoffiling AS jrx_filedate,\r\n" +
                        "\tfcreatorid AS jrx_applyuser,\r\n" +
                        "\tfk_jrx_comment AS jrx_remark,\r\n" +
                        "\t0 AS jrx_userf,\r\n" +
                        "\tNOW( ) AS jrx_date \r\n" +
                        "FROM\r\n" +
                        "\ttk_jrx_biddin \r\n" +
                        "WHERE\r\n" +
                        "\tfbillstatus = 'C' and \t" +
                        "fk_jrx_warrantsort is not null and\t" +
                        "fk_jrx_warrantarea is not null and\t" +
                        "fk_jrx_accreditbegin is not null and\t" +
                        "fk_jrx_accreditend is not null");

        //相当于执行SQL语句，获得结果集
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
    }
}
