/*
 * Builds the data set for a consumables accounting report by running one dialect SQL aggregate
 * over audited low-value use bills joined to their entry rows. Organisation, year and month are
 * read from the filter items first. They then become optional WHERE conditions with positional
 * parameters. Rows are grouped by audit month, requesting department and material, with quantity
 * and amount summed. The database route is taken from the jrx_contractinfo entity metadata on each
 * query.
 */
package com.torvilix.cbc.lowvalue.formplugin.edit;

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

/**
 * @Description 消耗材料核算统计表
 */
public class ConsumableListFormPlugin extends AbstractReportListDataPlugin {

    /**
     * Static, so all instances share it; query assigns it before every use.
     */
    private static DBRoute dbRoute = null;

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {

        // 根据实体标识获取实体元数据
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
        //获取数据库标识
        dbRoute = new DBRoute(targetEntityType.getDBRouteKey());

        // Filter items with property names other than the three handled below fall through the
        // switch and are ignored.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        // 定义变量接收报表条件值
        String jrx_claimingdate = null, jrx_org = null, jrx_month = null;

        // 获取报表条件值
        for (FilterItemInfo filterItemInfo : filterItems) {
            switch (filterItemInfo.getPropName()) {
                case "jrx_org":
                    DynamicObject org = (DynamicObject) filterItemInfo.getValue();
                    if (org != null) {
                        jrx_org = org.getString("id");
                    }
                    break;
                case "jrx_claimingdate":
                    // The formatted value is compared below with date_format '%Y' output and
                    // joined to the month for '%Y-%m', so the pattern of CBDUtils.sDate has to
                    // yield the year alone for rows to match.
                    jrx_claimingdate = filterItemInfo.getValue() == null ? null : CBDUtils.sDate.format(filterItemInfo.getDate());
                    break;
                case "jrx_month":
                    // Month text is used as given. '%m' pads to two digits, so month 3 must arrive
                    // as 03 to match.
                    jrx_month = filterItemInfo.getValue() == null ? null : filterItemInfo.getValue().toString();
                    break;
            }
        }

        // 拼接SQL语句
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        // SQL参数
        List<Object> sqlParams = new ArrayList<>();

        // 根据输出字段，拼接字段SQL语句
        sql.append("date_format( a.fauditdate, '%Y%m' ) AS jrx_claimingmonth, ")
                .append("a.fk_jrx_reqdeptld AS jrx_claimingorg, ")
                .append("b.fk_jrx_materialid AS jrx_materielnumber, ")
                .append("SUM( fk_jrx_auditqty ) AS jrx_auditqty, ")
                .append("SUM( fk_jrx_amount ) AS jrx_reqamount ")
                .append("FROM ")
                .append("tk_jrx_lowvalueusebill AS a ")
                .append("LEFT JOIN ")
                .append("tk_jrx_lowvalueusebille AS b ")
                .append("ON a.FId = b.FId ")
                .append("WHERE ")
                .append("a.fbillstatus = 'C' ");

        // 筛选年份 和 月份 参数
        if (jrx_claimingdate != null && jrx_month != null) {
            // Year and month are joined with a hyphen to match '%Y-%m', so a year value followed
            // by month 05 becomes year-05.
            sql.append("AND date_format( a.fauditdate, '%Y-%m' )=? ");
            sqlParams.add(jrx_claimingdate + "-" + jrx_month);
        }
        // 筛选年份 参数
        else if (jrx_claimingdate != null) {
            // With only a year set, every month of that year is included.
            sql.append("AND date_format( a.fauditdate, '%Y' )=? ");
            sqlParams.add(jrx_claimingdate);
        }
        // 筛选月份 参数
        else if (jrx_month != null) {
            sql.append("AND date_format( a.fauditdate, '%m' )=? ");
            sqlParams.add(jrx_month);
        }
        // 组织参数
        if (jrx_org != null) {
            // The organisation id is compared with the requesting department column, so the chosen
            // organisation must be that department itself.
            sql.append("AND a.fk_jrx_reqdeptld=? ");
            sqlParams.add(jrx_org);
        }

        // 分组
        sql.append("GROUP BY ")
                .append("date_format( a.fauditdate, '%Y%m' ), ")
                .append("a.fk_jrx_reqdeptld, ")
                .append("b.fk_jrx_materialid ");

        // 获取结果集
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), sqlParams.toArray());
    }

}
