/*
 * Runs a raw SQL report query over the contract approval tables and returns its rows as a DataSet.
 * query reads the bill-number and date-range filter items and turns each non-empty one into an
 * extra WHERE condition. It runs the SQL through DB.queryDataSet. The database route comes from
 * the jrx_capproval entity metadata and is rebuilt on each call.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.Iterator;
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

public class SpecialealSQLFormPlugin extends AbstractReportListDataPlugin {
    /**
     * 声明 DBRoute 对象
     */
    private static DBRoute dbRoute = null;

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // The route is resolved from the jrx_capproval metadata so the SQL runs on the database
        // that holds these tables. Each call overwrites the static dbRoute.
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_capproval");
        dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
        //过滤条件
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        String jrx_capprovalbillno = null;
        String jrx_begintime = null;
        String jrx_endtime = null;
        // Only the three prop names below are read, and other filter items fall through the
        // switch. A null value leaves its variable null, so that condition is left out of the SQL.
        for (FilterItemInfo filterItemInfo : filterItems) {
            switch (filterItemInfo.getPropName()) {
                //签章日期
                case "jrx_begintime":
                    jrx_begintime = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                    break;
                //合同编号
                case "jrx_capprovalbillno":
                    jrx_capprovalbillno = filterItemInfo.getValue() == null ? null : String.valueOf(filterItemInfo.getValue());
                    break;
                //签章日期
                case "jrx_endtime":
                    jrx_endtime = filterItemInfo.getValue() == null ? null : CBDUtils.sdfDate.format(filterItemInfo.getDate());
                    break;
            }
        }
        //参数
        List<String> params = new ArrayList<>();
        // Starts from tk_jrx_oppositaudit (b) and left-joins the approval header (a) and the
        // distinct fid/name pairs from tk_jrx_capproval_l (c). A header with two names therefore
        // gives two rows. The aliases are the report field keys, e.g. fk_jrx_sealers comes out as
        // jrx_responsible. The fixed WHERE keeps only rows whose fk_jrx_usechapter contains A, so
        // every later condition starts with "and".
        StringBuilder sql = new StringBuilder("Select ");
        sql.append("a.fk_jrx_stampdate AS jrx_stampdate,").append("a.fk_jrx_usechapter AS jrx_usechapter,").append("a.fk_jrx_cssnum AS jrx_cssnum,")
            .append("a.fk_jrx_sealers AS jrx_responsible,").
                append("a.fk_jrx_cno AS jrx_cno,")
            .append("c.fk_jrx_cname AS jrx_cname,")
            .append("a.fk_jrx_cstax AS jrx_cstax,")
            .append("a.fk_jrx_scnum AS jrx_scnum,")
            .append("b.fk_jrx_jczltype AS jrx_jczltype,")
            .append("b.fk_jrx_itemclassfield AS jrx_itemclassfield ")
            .append("FROM ").append("tk_jrx_oppositaudit AS b ")
            .append("LEFT JOIN ")
            .append("tk_jrx_capproval AS a ")
            .append("ON a.fid = b.fid ")
            .append("LEFT JOIN ")
            .append("( SELECT fk_jrx_cname,fid FROM tk_jrx_capproval_l GROUP BY fid,  fk_jrx_cname) AS c ")
            .append("ON a.fid = c.fid ").append("WHERE ")
            .append("fk_jrx_usechapter LIKE '%A%'  ");
        // The bill number is bound through the single ? placeholder, and params must list values
        // in placeholder order.
        if (!StringUtils.isEmpty(jrx_capprovalbillno)){
            sql.append(" and a.fbillno = ? ");
            params.add(jrx_capprovalbillno);
        }
        // Both date bounds are inclusive and are written into the SQL text as quoted strings.
        if (!StringUtils.isEmpty(jrx_begintime)){
            sql.append(" and a.fk_jrx_stampdate >= '" + jrx_begintime + "' ");
        }
        if (!StringUtils.isEmpty(jrx_endtime)){
            sql.append(" and a.fk_jrx_stampdate <= '" + jrx_endtime + "'");
        }
        // Without a bill-number filter, params is empty and no values are bound.
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
    }
}
