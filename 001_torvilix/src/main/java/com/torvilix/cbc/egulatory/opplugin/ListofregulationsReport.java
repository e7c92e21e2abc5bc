/*
 * Report data source that lists jrx_message regulations, joined to their system code, whose code
 * is one of A, D, E or F. When a statistics date is given, the list is limited to regulations in
 * force on that day. The SQL is run directly against the database route of the jrx_message entity.
 */
package com.torvilix.cbc.egulatory.opplugin;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class ListofregulationsReport extends AbstractReportListDataPlugin {
    private static DBRoute dbRoute = null;

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        //1.数据源配置
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_message");
        // Only the jrx_statistics filter item is read; any other filter items are ignored.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        String jrx_statistics = null;
        for(FilterItemInfo filterItemInfo : filterItems) {
            switch (filterItemInfo.getPropName()){
                case "jrx_statistics":
                    // The date is reduced to yyyy-MM-dd text so it compares against the date
                    // columns in the SQL.
                    jrx_statistics = filterItemInfo.getValue()==null?null:String.valueOf(new SimpleDateFormat("yyyy-MM-dd").format(filterItemInfo.getValue()));
                    break;
                default:
                    break;
            }
        }
        StringBuffer sql = new StringBuffer("/*dialect*/SELECT ");
        sql.append("fk_jrx_regime as jrx_regime,")
                .append("fk_jrx_regimenumber as jrx_regimenumber,")
                .append("fk_jrx_releasedate as jrx_releasedate,")
                .append("fk_jrx_referencenumber as jrx_referencenumber,")
                .append("fk_jrx_businessname as jrx_businessname,")
                .append("fk_jrx_draft as jrx_draftname ")//起草人代表科室-部门
                .append("from ")
                .append("tk_jrx_message ")
                .append("LEFT JOIN tk_jrx_system ON tk_jrx_message.fk_jrx_systemcode = tk_jrx_system.fid ")
                .append("WHERE ")
                .append("fnumber IN ( 'A', 'D', 'E', 'F' ) ");
        // A regulation counts if it took effect on or before the date and was either not abolished
        // or abolished on or after it. With date D, a row abolished the day before D is excluded,
        // while one abolished on D stays in the list.
        if(!StringUtils.isEmpty(jrx_statistics)){
            sql.append(new StringBuilder("and fk_jrx_realizedate <= '").append(jrx_statistics).append("'").toString())
                    .append(new StringBuilder(" and ( fk_jrx_abolishdate >= '").append(jrx_statistics).append("'").toString())
                    .append(" or fk_jrx_abolishdate is null )");
        }
        // Uses the class name as the query's tag and the jrx_message entity's route key to pick
        // the database.
        return DB.queryDataSet(this.getClass().getName(), DBRoute.of(targetEntityType.getDBRouteKey()), sql.toString());
    }
}
