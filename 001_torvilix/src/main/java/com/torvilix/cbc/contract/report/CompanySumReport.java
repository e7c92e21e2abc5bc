/*
 * Builds the report's data set by running one native SQL query over contracts joined to their
 * entry rows. The query method first reads two filter items: the business date becomes a yyyy-MM
 * month string, and the department becomes an id string. Each filter that is set appends one
 * positional condition and its parameter. Every selected column is aliased to a name in FIELDS, so
 * the returned DataSet exposes the columns under those keys. The statement runs against the
 * database route of the jrx_contractinfo entity.
 */
package com.torvilix.cbc.contract.report;

import java.text.SimpleDateFormat;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class CompanySumReport  extends AbstractReportListDataPlugin {

    private static DBRoute dbRoute = null;

    /**
     * Column aliases for the report. The SELECT below addresses them by index 0 to 10, so
     * inserting or reordering a name changes which column gets which alias.
     */
    private String[] FIELDS={"jrx_csname","jrx_contractnumber","jrx_jczltype","jrx_clientname","jrx_contractje","jrx_signperson","jrx_department","jrx_bproduct","jrx_signdate","jrx_ctrdate","jrx_contractscope"};

    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        //合同基础数据
        MainEntityType info=MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
        // The filter items come from the report's query panel. Only their property name and value
        // are read below.
        List<FilterItemInfo> filterItems=param.getFilter().getFilterItems();
        DataSet DateSet;
        //业务日期所在月份（yyyy-MM），与创建时间比较
        String bizDate = null;
        //部门
        String cbOrg=null;
        // Only the two listed property names are handled, and any other filter item passes through
        // the switch unchanged. A null value leaves its condition out of the query.
        for (FilterItemInfo filterItemInfo :filterItems) {
            switch (filterItemInfo.getPropName())
            {
                //业务日期
                case "jrx_bizdate" :
                    if(filterItemInfo.getValue()==null)
                    {
                        bizDate=null;
                    }
                    else
                    {
                        // Formatting to yyyy-MM makes every day of a month map to the same string.
                        // That string is compared with the creation time formatted the same way in
                        // SQL.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                        bizDate = String.valueOf(sdf.format(filterItemInfo.getValue()));
                    }
                    break;
                case  "jrx_cborg" :
                    if(filterItemInfo.getValue()==null)
                    {
                        cbOrg=null;
                    }
                    else
                    {
                        // The department filter holds a base-data object. Only its id is kept, as
                        // a string, to bind as the SQL parameter.
                        DynamicObject dataEntity=(DynamicObject)filterItemInfo.getValue();
                        cbOrg=String.valueOf(dataEntity.get("id"));
                    }
                    break;
            }
        }
        List<QFilter> list=new ArrayList<>();
        // The dialect prefix marks this as native SQL, so database functions such as date_format
        // below are passed through as written.
        StringBuffer querySql=new StringBuffer("/*dialect*/");
        querySql.append("SELECT a.fk_jrx_csort as ").append(FIELDS[0]).append(",")
                .append("a.fnumber as ").append(FIELDS[1]).append(",")
                .append("b.fk_jrx_jczltype as ").append(FIELDS[2]).append(",")
                .append("b.fk_jrx_itemclassfield as ").append(FIELDS[3]).append(",")
                .append("a.fk_jrx_cstax as ").append(FIELDS[4]).append(",")
                .append("a.fk_jrx_signperson as ").append(FIELDS[5]).append(",")
                .append("a.fk_jrx_department as ").append(FIELDS[6]).append(",")
                .append("a.fk_jrx_bproduct as ").append(FIELDS[7]).append(",")
                .append("a.fk_jrx_signdate as ").append(FIELDS[8]).append(",")
                .append("a.fk_jrx_ctrdate as ").append(FIELDS[9]).append(",")
                .append("b.fk_jrx_dffenlei as ").append(FIELDS[10]);

        // Each contract header is joined to its entry rows by FID, so a contract with several
        // entries yields several report rows. Only contracts whose sort record has number 01 are
        // kept.
        querySql.append(" from tk_jrx_contractinfo as a ")
                .append("JOIN tk_jrx_oppositentry as b on a.FID = b.FID ")
                .append("WHERE a.fk_jrx_csort in (SELECT fid FROM tk_jrx_contractsort as b WHERE b.fnumber = '01')");
        // Parameters are added in the same order as the ? placeholders are appended, because they
        // are bound by position.
        List<Object> sqlParams = new ArrayList<>();
        // The month condition is added only when a business date was chosen.
        if(bizDate != null) {
        querySql.append("and date_format(")
                .append("A.fcreatetime,'%Y-%m') = ?");
        sqlParams.add(String.valueOf(bizDate));
        }
        // isEmpty skips both a null department and an empty id string.
        if(!StringUtils.isEmpty(cbOrg)) {
            querySql.append("and a.fk_jrx_department = ?");
            sqlParams.add(cbOrg);
        }
      // The class name is passed as the query's key, and the route comes from the contract
      // entity's metadata.
      DateSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(info.getDBRouteKey()), querySql.toString(), sqlParams.toArray());
        return DateSet;
    }

}
