/*
 * Builds the data set for a project statistics report using direct SQL. The query method first
 * reads an optional date range from the filter panel. It then turns organisation-name text from
 * the table-head filters into a comma-separated list of organisation ids. Next it assembles one
 * SQL statement that groups contract, plan and income data per project, with extra conditions
 * appended only for the filters that are set. The statement runs on the database route of the
 * project info entity, which is stored in a static field that each call overwrites.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectStatisticsSQLFormPlugin extends AbstractReportListDataPlugin {
    /**
     * Static, so it is shared by every instance of the plugin, and it is reassigned at the start
     * of each query before it is used.
     */
    private static DBRoute dbRoute = null;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // A null or empty bound adds no condition, so a range with only one end filters on that
        // end alone.
        String jrx_start = null;
        String jrx_end = null;

        // 使用项目信息实体的数据库路由
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("jrx_projectinfo");
        dbRoute = new DBRoute(entityType.getDBRouteKey());

        // 过滤面板中的日期范围
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItems) {
            String jrx_endcode = filterItemInfo.getPropName();
            switch (jrx_endcode) {
                case "jrx_start":
                    // When a value is present, its date is formatted through the shared formatter
                    // and later placed between quotes in the SQL.
                    jrx_start = filterItemInfo.getValue()==null?null:CBDUtils.sdfDate.format(filterItemInfo.getDate());
                    break;
                case "jrx_end":
                    jrx_end = filterItemInfo.getValue()==null?null:CBDUtils.sdfDate.format(filterItemInfo.getDate());
                    break;
                default:
                        break;
            }
        }

        // This has three states: null means no organisation filter was entered, "" means a filter
        // was entered but matched nothing, and a list such as "101,102" means the ids that
        // matched.
        String jrx_orgfield = null;
        // 表头过滤：按组织名称模糊匹配出组织ID列表
        reportQueryParam.getFilter().getHeadFilters();
        List<FilterItemInfo> items = reportQueryParam.getFilter().getTableHeadFilterItems();
        for (FilterItemInfo item : items) {
            if (item == null) continue;
            // Organisation names are matched with like '%value%' and every matching id is joined
            // with commas, e.g. "101,102"; when nothing matches, the report returns no rows.
            if (!StringUtils.isBlank(item.getValue()) && "jrx_orgfield".equals(item.getPropName())) {
                QFilter q = new QFilter("name", "like", "%" + item.getValue() + "%");
                DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org", "id", q.toArray());
                // Switching from null to "" before the loop is what marks a filter with zero
                // matches. That empty string later adds "1 = 0" instead of leaving the
                // organisation filter out.
                if (jrx_orgfield == null) jrx_orgfield = "";
                for (DynamicObject org : bos_org) {
                    if (StringUtils.isEmpty(jrx_orgfield)) jrx_orgfield = org.getString("id");
                    else jrx_orgfield += "," + org.getString("id");
                }
            }
        }

        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        // Subquery c keeps only contracts whose sort number is '01', and "c.fid is not null" then
        // drops projects without such a contract. Join e brings in only income items whose stop
        // flag is '1'. Plan stages, contract numbers and amounts (cast to two decimals) are merged
        // into ';'-separated strings per project.
        sql.append("a.fid AS jrx_projrctnumber,")
                .append("group_concat( DISTINCT b.fk_jrx_stagedefinition SEPARATOR ';' ) AS jrx_plan,")
                .append("d.fk_jrx_acceptancephase AS jrx_practical,")
                .append("group_concat( DISTINCT c.fnumber SEPARATOR ';' ) AS jrx_contractnumber,")
                .append("group_concat( DISTINCT CAST(c.fk_jrx_cstax as DECIMAL(26,2)) SEPARATOR ';' ) AS jrx_csnotax," )
                .append("e.fk_jrx_checkdate as jrx_finalinspection , ")
                .append("a.fk_jrx_org as jrx_orgfield ")
                .append("FROM ")
                .append("tk_jrx_projectinfo AS a ")
                .append("LEFT JOIN tk_jrx_infotaskplan AS b ON a.fid = b.fid")
                .append(" LEFT JOIN (select a1.* from tk_jrx_contractinfo as a1 " +
                        "LEFT JOIN tk_jrx_contractsort as b1 on b1.fid = a1.fk_jrx_csort " +
                        "WHERE  b1.fnumber = '01' ) AS c ON a.fid = c.fk_jrx_projectno ")
                .append("LEFT JOIN tk_jrx_incomeitem AS d ON c.fid = d.fk_jrx_contractnoid ")
                .append("LEFT JOIN ( SELECT fk_jrx_contractnoid, fk_jrx_checkdate FROM tk_jrx_incomeitem WHERE fk_jrx_ifstop = '1' ) AS e ON c.fid = e.fk_jrx_contractnoid ")
                .append(" ")
                .append("WHERE ")
                .append("a.fk_jrx_combofield = 'A'  ")
                .append("and c.fid is not null ");

        // Both bounds are inclusive and compare the formatted date strings.
        if (!StringUtils.isEmpty(jrx_start)) sql.append("and fk_jrx_finaldate >= '" + jrx_start + "' ");
        if (!StringUtils.isEmpty(jrx_end)) sql.append("and fk_jrx_finaldate <= '" + jrx_end + "' ");
        if (!StringUtils.isEmpty(jrx_orgfield)) sql.append("and a.fk_jrx_org in (" + jrx_orgfield + ") ");
        else if (jrx_orgfield != null) sql.append("and 1 = 0 ");

        // Grouping by project id yields one row per project. The column aliases above name the
        // report fields that receive each value.
        sql.append("GROUP BY ").append("a.fid");

        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString());
    }

}
