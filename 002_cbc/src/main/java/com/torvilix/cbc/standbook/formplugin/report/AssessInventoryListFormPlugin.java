/*
 * Report data source listing each customer named as a counterpart on contracts of sort '01' with
 * status A. For each customer it gives the distinct zh_CN contract names joined by ';' and the
 * creating organization. The sign-in date and organization filters are read from the report
 * parameters and bound into one SQL statement. The statement runs on the database route of the
 * jrx_contractinfo entity.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * @Description: 客户评估清单报表
 */


public class AssessInventoryListFormPlugin extends AbstractReportListDataPlugin {

    /**
     * Because the field is static, the route is shared by all instances and replaced on each query
     * call.
     */
    private static DBRoute dbRoute = null;

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
        dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        String jrx_signindate = null;
        String jrx_org = null;
        for (FilterItemInfo filterItemInfo : filterItems){

            // Other filter items are ignored, and a null date or organization leaves its condition
            // out of the SQL.
            switch (filterItemInfo.getPropName()){
                case "jrx_signindate":
                    jrx_signindate = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                    break;
                case "jrx_org":
                    DynamicObject org = (DynamicObject) filterItemInfo.getValue();
                    if (org != null){
                        jrx_org = org.getString("id");
                    }
            }
        }

        // The WHERE clause tests columns of b and c, so counterpart rows lacking a sort-'01'
        // contract or a zh_CN name are dropped. The left joins therefore act like inner joins.
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        sql.append("a.fk_jrx_itemclassfield as jrx_clientname, ")
                .append("group_concat( DISTINCT c.fname SEPARATOR ';' ) AS jrx_contractname,")
                .append("b.fcreateorgid as jrx_placeorg ")
                .append("FROM ")
                .append("tk_jrx_oppositentry AS a ")
                .append("LEFT JOIN (select a1.* from tk_jrx_contractinfo as a1 LEFT JOIN tk_jrx_contractsort as b1 on b1.fid = a1.fk_jrx_csort WHERE  b1.fnumber = '01' ) AS b ON a.FID = b.FID ")
                .append("LEFT JOIN tk_jrx_contractinfo_l AS c ON b.FID = c.FID ")
                .append("WHERE  ")
                .append("b.fstatus1 = 'A' ")
                .append("AND a.fk_jrx_itemclassfield is not null ")
                .append("AND a.fk_jrx_jczltype='bd_customer' ")
                .append("AND c.flocaleID='zh_CN' ");

        List<Object> params = new ArrayList<>();
        // Each optional condition appends one ? and adds its value in the same order, so with both
        // filters params holds the date and then the organization id.
        if (jrx_signindate != null){
            sql.append("AND b.fk_jrx_signdate <= ? ");
            params.add(jrx_signindate);
        }

        if (jrx_org != null){
            sql.append("AND b.fcreateorgid = ? ");
            params.add(jrx_org);
        }

        // Grouping by the customer field gives one row per customer, and group_concat with
        // DISTINCT folds its contracts' names into a string such as "X;Y".
        sql.append("GROUP BY ")
                .append("fk_jrx_itemclassfield ");

        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
    }
}
