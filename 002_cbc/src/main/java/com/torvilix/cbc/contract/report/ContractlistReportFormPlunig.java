/*
 * Fills the jrx_entryentity grid of a contract report form with jrx_contractinfo records when
 * jrx_btnquery is clicked. query() clears the grid, filters by the sign-date range and
 * organisation entered on the form through getQFilter(), requests the fields listed by
 * getQueryFields(), and writes one grid row per returned record. For each row it also looks up the
 * counterparty's name and turns the contract start and end dates into a year-month-day duration
 * through calculateTimeDifference.
 */
package com.torvilix.cbc.contract.report;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同报表
 */

public class ContractlistReportFormPlunig extends AbstractFormPlugin {

    public String billpk = "jrx_contractinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() never receives events from the query button.
        this.addClickListeners("jrx_btnquery");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        if ("jrx_btnquery".equals(btn.getKey())) {
            this.query();
        }
    }

    private void query() {
        IDataModel model = this.getModel();
        // Existing rows are deleted first, so each query replaces the grid instead of appending to
        // it.
        model.deleteEntryData("jrx_entryentity");
        DynamicObjectCollection query = QueryServiceHelper.query(billpk, this.getQueryFields(), this.getQFilter().toArray());
        for (DynamicObject item : query) {
            int row = model.createNewEntryRow("jrx_entryentity");
            model.setValue("jrx_billid", item.get("id"), row);
            model.setValue("jrx_number", item.get("number"), row);
            model.setValue("jrx_name", item.get("name"), row);
            // The counterparty is stored as an id plus the name of its entity, so its name is read
            // by loading that entity by id; when either value is empty or no record is found,
            // jrx_opname stays blank.
            if (!StringUtils.isEmpty(item.getString("jrx_oppositentry.jrx_itemclassfield")) && !StringUtils.isEmpty(item.getString("jrx_oppositentry.jrx_jczltype"))) {//jrx_itemclassfield:对方单位  jrx_jczltype:基础资料类型
                QFilter filter = new QFilter("id", "=", item.getString("jrx_oppositentry.jrx_itemclassfield"));
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(item.getString("jrx_oppositentry.jrx_jczltype"), "name", filter.toArray());
                if (loadSingle != null) {
                    model.setValue("jrx_opname", loadSingle.getString("name"), row);
                }
            }
            model.setValue("jrx_signperson", item.get("jrx_signperson"), row);//签约人
            model.setValue("jrx_signdate", item.get("jrx_signdate"), row);//签约日期
            model.setValue("jrx_createorg", item.get("createorg"), row);//所属组织
            model.setValue("jrx_csort", item.get("jrx_csort"), row);//合同分类
            model.setValue("jrx_status", item.get("status"), row);//合同状态
            model.setValue("jrx_ctrdate", item.get("jrx_ctrdate"), row);//合同周期
            model.setValue("jrx_bproduct", item.get("jrx_bproduct"), row);//签约主体
            model.setValue("jrx_edate", item.get("jrx_edate"), row);//合同截止日期
            model.setValue("jrx_bproduct", item.get("jrx_bproduct"), row);//签约主体
            model.setValue("jrx_crangesort", item.get("jrx_crangesort"), row);//合同范围类型
            model.setValue("jrx_cstax", item.get("jrx_cstax"), row);//含税合同金额
            model.setValue("jrx_ctrnum", item.get("jrx_ctrnum"), row);//合同数量
            // The duration is filled only when both dates exist. An empty result means the dates
            // differ by less than a full day, which is shown as 1天 instead of a blank cell.
            if(item.getDate("jrx_sdate")!=null && item.getDate("jrx_edate")!=null){
                String calculateTimeDifference = calculateTimeDifference(item.getDate("jrx_sdate"), item.getDate("jrx_edate"));
                if(StringUtils.isEmpty(calculateTimeDifference)){
                    model.setValue("jrx_deadline","1天", row);
                }else{
                    model.setValue("jrx_deadline", calculateTimeDifference, row);
                }
            }
        }
    }


    /**
     * 计算两个日期相差的年、月、日
     * @param start 开始日期
     * @param end 结束日期
     * @return 格式：x1年x2个月x3天 （如果对应的x没有值，则对应年月日也不显示）
     */
    public static String calculateTimeDifference(Date start, Date end) {
        if(start != null &&  end != null) {
            ZoneId zoneId = ZoneId.systemDefault();
            LocalDateTime startDateTime = LocalDateTime.ofInstant(start.toInstant(), zoneId);
            LocalDateTime endDateTime = LocalDateTime.ofInstant(end.toInstant(), zoneId);
            LocalDateTime tmpDateTime = LocalDateTime.from(startDateTime);

            // Years, then months, then days are counted one after another, each from the date
            // already moved forward by the larger units, so each count is what remains after the
            // previous one. For example, a span of 1 year, 2 months and 5 days gives 1, then 2,
            // then 5. Time of day counts, so an end a few hours short of a full day drops that
            // day.
            long years = tmpDateTime.until(endDateTime, ChronoUnit.YEARS);
            tmpDateTime = tmpDateTime.plusYears(years);

            long months = tmpDateTime.until(endDateTime, ChronoUnit.MONTHS);
            tmpDateTime = tmpDateTime.plusMonths(months);

            long days = tmpDateTime.until(endDateTime, ChronoUnit.DAYS);
            tmpDateTime = tmpDateTime.plusDays(days);
            // Zero parts are left out: 0 years, 3 months and 0 days gives 3个月, and all zeros give
            // an empty string.
            return new StringBuilder(0L == years ? "" : years + "年")
                    .append(0L == months ? "" : months + "个月")
                    .append(0L == days ? "" : days + "天")
                    .toString();
        }else{
            return "";
        }
    }

    /**
     * Counts whole months between two dates in either order, returning -1 if either is null. Each
     * date becomes 12 times its year plus its zero-based month, and one month is dropped when the
     * second date's day of month is lower than the first's; for example, the 20th of one month to
     * the 10th three months later gives 3 minus 1, so 2.
     */
    public static int monthsBetween(Date d1, Date d2) {
        if(d2 != null &&  d1 != null) {
            int nMonth1;
            int nMonth2;
            Calendar m_calendar = Calendar.getInstance();
            m_calendar.setTime(d1);
            nMonth1 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
            m_calendar.setTime(d2);
            nMonth2 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
            SimpleDateFormat format = new SimpleDateFormat("dd");
            int d1day = Integer.parseInt(format.format(d1));
            int d2day = Integer.parseInt(format.format(d2));
            if (d2day < d1day) {
                nMonth2--;
            }
            return Math.abs(nMonth2 - nMonth1);
        }else{
            return -1;
        }
    }

    /**
     * 获取查询条件
     */
    private QFilter getQFilter() {
        IDataModel model = this.getModel();
        Date startdate = (Date) model.getValue("jrx_startdate");//开始日期
        Date enddate = (Date) model.getValue("jrx_enddate");//结束日期
        DynamicObject createorg = (DynamicObject) model.getValue("jrx_orgfield");//所属组织
        // Base filter that the optional conditions are added to, so a filter exists even when
        // nothing is entered on the form.
        QFilter filter = new QFilter("id", "!=", 1L);//默认过滤条件
        // Each condition is added only when entered; start and end bound the sign date
        // inclusively, and the organisation is matched by its primary key.
        if (startdate != null) {
            filter.and(new QFilter("jrx_signdate", ">=", startdate));//签约日期
        }
        if (enddate != null) {
            filter.and(new QFilter("jrx_signdate", "<=", enddate));//签约日期
        }
        if (createorg != null) {
            filter.and(new QFilter("createorg", "=", createorg.getPkValue()));//组织
        }
        return filter;
    }

    /**
     * 要查询的字段
     */
    private String getQueryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("id,");//单据id
        sb.append("number,");
        sb.append("name,");//合同名称
        sb.append("jrx_opname,");//对方名称
        sb.append("jrx_cstax,");//合同金额
        sb.append("jrx_signperson,");//签约人
        sb.append("jrx_signdate,");//签约日期
        sb.append("createorg,");//所属组织
        sb.append("jrx_csort,");//合同分类
        sb.append("status,");//合同状态
        sb.append("jrx_ctrdate,");//合同周期
        sb.append("jrx_bproduct,");//签约主体
        sb.append("jrx_crangesort,");//合同范围类型
        sb.append("jrx_ctrnum,");//合同数量
        sb.append("jrx_sdate,");//合同开始日期
        sb.append("jrx_edate,");//合同结束日期
        // These two fields come from the jrx_oppositentry entry and are read back in query() under
        // the same dotted names.
        sb.append("jrx_oppositentry.jrx_itemclassfield,");//对方单位
        sb.append("jrx_oppositentry.jrx_jczltype");//基础资料类型
        return sb.toString();
    }
}
