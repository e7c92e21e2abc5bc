/*
 * Recalculates annual credit-limit bills when the toolbar item jrx_cxjsxyed is clicked. It deletes
 * any existing jrx_ndztxyedd bills, then builds one new bill for each approved annual plan. Each
 * bill gets a total credit of half the plan's yearly income KPI. It also gets one entry per plan
 * line, holding half the line's yearly amount, the department's receivables total and average
 * turnover months from the latest receivables bill of the plan's year, and an over-limit flag. All
 * bills are saved in one call and the view is refreshed. doubleTransitionString formats the
 * amounts, and getMonthsBetween counts the turnover months.
 */
package com.torvilix.cbc.ndztxyedd.formplugin.list;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 年度资金信用额度
 */
public class Ndztxyedd_ListPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        // Listens on the toolbar "tbmian" so that its item clicks reach itemClick.
        this.addItemClickListeners("tbmian");
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String name = evt.getItemKey();
        if ("jrx_cxjsxyed".equals(name)) {
            Boolean result = QueryServiceHelper.exists("jrx_ndztxyedd", null);
            if (result) {
                DeleteServiceHelper.delete("jrx_ndztxyedd", null);//每次更新都是最新的
            }
            // One timestamp is shared as createtime by every bill built in this run.
            Date createtime = new Date();
            List<DynamicObject> wks = new ArrayList<>();
            //获取所有满足条件的年度经营计划
            List<QFilter> ndjyjhFilterList = new ArrayList<>();
            // Only plans whose billstatus is C are read.
            ndjyjhFilterList.add(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection ndjyjhresults = QueryServiceHelper.query(
                    "jrx_annualmanageplan",
                    "billno,jrx_credate,jrx_year,jrx_version,jrx_yearincomekpi",
                    ndjyjhFilterList.toArray(new QFilter[]{})
            );
            if(ndjyjhresults.size()>0){
                for(int i=0;i<ndjyjhresults.size();i++){//遍历所有年度经营计划,一张计划对应一张单据
                    //生成资金信用额度调整单
                    DynamicObject demand = BusinessDataServiceHelper.newDynamicObject("jrx_ndztxyedd");
                    // The new bill takes the plan's billno. That same billno is used below to
                    // fetch the plan's line rows.
                    demand.set("billno", ndjyjhresults.get(i).getString("billno"));
                    demand.set("billstatus", "A");
                    demand.set("jrx_credate", ndjyjhresults.get(i).getDate("jrx_credate"));
                    demand.set("jrx_year", ndjyjhresults.get(i).getDate("jrx_year"));
                    demand.set("jrx_version", ndjyjhresults.get(i).getString("jrx_version"));
                    //赋值授信总额
                    demand.set("jrx_sxze", doubleTransitionString(Double.parseDouble(ndjyjhresults.get(i).getString("jrx_yearincomekpi"))*0.5,2));
                    demand.set("jrx_pjxyzq", "不超过1年");
                    demand.set("creator", UserServiceHelper.getCurrentUserId());
                    demand.set("createtime", createtime);
                    //获取该年度经营计划的所有分录数据
                    List<QFilter> ndjyjhentryFilterList = new ArrayList<>();
                    // This second query on the same entity returns one row per jrx_lineentity row
                    // of the plan, with the department id and yearly amount aliased as deptid and
                    // jrx_yearamount.
                    ndjyjhentryFilterList.add(new QFilter("billstatus", "=", "C").and(new QFilter("billno", "=", ndjyjhresults.get(i).getString("billno"))));
                    DynamicObjectCollection ndjyjhentryresults = QueryServiceHelper.query(
                            "jrx_annualmanageplan",
                            "jrx_lineentity.jrx_dept.id as deptid,jrx_lineentity.jrx_yearamount as jrx_yearamount",
                            ndjyjhentryFilterList.toArray(new QFilter[]{})
                    );
                    if(ndjyjhentryresults.size()>0){//有数据,组装分录数据
                        for(int j=0;j<ndjyjhentryresults.size();j++){//遍历分录数据
                            //添加分录
                            DynamicObject entry = demand.getDynamicObjectCollection("entryentity").addNew();
                            // Entry sequence numbers start at 1.
                            entry.set("seq", j + 1);
                            entry.set("jrx_dept", ndjyjhentryresults.get(j).getString("deptid"));

                            entry.set("jrx_bmsxze", doubleTransitionString(Double.parseDouble(ndjyjhentryresults.get(j).getString("jrx_yearamount"))*0.5,2));
                            entry.set("jrx_bmpjxyzq", "不超过1年");
                            //从应收款周转表中拿该部门该月的数据,应收款项总额,平均周转月数
                            //获取最近一个月的应收款周转表单据
                            List<QFilter> yszkzlbFilterList = new ArrayList<>();
                            // This picks the newest approved receivables bill whose jrx_bizdate
                            // falls in the plan's year, sorted by date descending and limited to
                            // one row. The query does not depend on j, so every entry of a plan
                            // reads the same bill.
                            yszkzlbFilterList.add(new QFilter("billstatus", "=", "C").and(new QFilter("year(jrx_bizdate)", "=", new SimpleDateFormat("yyyy").format(ndjyjhresults.get(i).getDate("jrx_year")))));
                            DynamicObjectCollection yszkzlbresults = QueryServiceHelper.query(
                                    "jrx_receivables",
                                    "billno",
                                    yszkzlbFilterList.toArray(new QFilter[]{}),
                                    "jrx_bizdate desc",
                                    1
                            );
                            // Both values stay 0 when the year has no receivables bill or the
                            // department has no matching rows.
                            double yszk=0;//应收款项总额
                            double pjzl=0;//平均周转月数
                            if(yszkzlbresults.size()>0){
                                //找到该部门的该期单据数据
                                List<QFilter> yszkzlbentryFilterList = new ArrayList<>();
                                // Keeps only the rows of that bill whose org is this department
                                // and whose receivable amount is greater than 0.
                                yszkzlbentryFilterList.add(new QFilter("billno", "=", yszkzlbresults.get(0).getString("billno")).and(new QFilter("jrx_entry.jrx_org.id", "=", ndjyjhentryresults.get(j).getString("deptid"))).and(new QFilter("jrx_entry.jrx_receiveamount", ">", 0)));
                                //获取当前部门当前月应收款项的所有数据
                                DynamicObjectCollection yszkzlbentryresults = QueryServiceHelper.query(
                                        "jrx_receivables",
                                        "jrx_entry.jrx_receiveamount as jrx_receiveamount,jrx_entry.jrx_month as jrx_month,jrx_entry.jrx_assess as jrx_assess,jrx_entry.jrx_billingdate as jrx_billingdate",
                                        yszkzlbentryFilterList.toArray(new QFilter[]{})
                                );
                                int count=yszkzlbentryresults.size();
                                if(yszkzlbentryresults.size()>0){
                                    //获取应收款项总额
                                    yszk = yszkzlbentryresults.stream().mapToDouble((a)->Double.parseDouble(a.getString("jrx_receiveamount"))).sum();
                                    //获取平均周转月数
                                    double zlsum=0;
                                    for(int k=0;k<yszkzlbentryresults.size();k++){
                                        // Both dates are cut to the first of their month, so
                                        // turnover counts calendar months. For example, a billing
                                        // date of 2023-01-31 and an assess date of 2023-03-02
                                        // become 2023-01-01 and 2023-03-01, which is 2 months.
                                        String pgny = new SimpleDateFormat("yyyy-MM").format(yszkzlbentryresults.get(k).getDate("jrx_assess"))+"-01";
                                        String kpny = new SimpleDateFormat("yyyy-MM").format(yszkzlbentryresults.get(k).getDate("jrx_billingdate"))+"-01";
                                        try {
                                            int monthsBetween = getMonthsBetween(kpny, pgny);
                                            zlsum+=monthsBetween;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // For example, rows with 2 and 3 months give 5 / 2 = 2.5.
                                    pjzl=zlsum/(double)count;
                                }
                            }
                            entry.set("jrx_yszk", yszk);
                            entry.set("jrx_pjzl", pjzl);
                            //判断该部门的应收款项总额是否超过了资金信用额度
                            if(yszk>Double.parseDouble(ndjyjhentryresults.get(j).getString("jrx_yearamount"))*0.5){
                                entry.set("jrx_sfce", "超额");
                            }else{
                                entry.set("jrx_sfce", "未超额");
                            }
                        }
                    }
                    wks.add(demand);
                }
            }
            if (!wks.isEmpty()) {
                // If no plan qualified, nothing is saved, but the success notice below is still
                // shown.
                SaveServiceHelper.saveOperate("jrx_ndztxyedd", wks.toArray(new DynamicObject[]{}), null);
            }
            //刷新页面
            this.getView().showSuccessNotification("重新计算信用额度成功！");
            // Reloads the view so that it shows the regenerated bills.
            this.getView().updateView();
        }
    }
    /**
     * 小数处理
     * @return 保留小数点后几位小数
     */
    public static String doubleTransitionString(double num,int length) {
        // NumberFormat.getInstance() uses the default locale, so the decimal separator follows
        // that locale. Grouping is turned off, and trailing zeros are dropped. For example,
        // 1234567.891 with length 2 gives "1234567.89", and 500000.0 gives "500000".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(length);
        return nf.format(num);
    }
    /**
     * 计算两个日期之间的完整月份数
     * @param dateStr1 第一个日期字符串
     * @param dateStr2 第二个日期字符串
     * @return 两个日期之间的完整月份数
     * @throws Exception 如果日期格式不正确
     */
    public static int getMonthsBetween(String dateStr1, String dateStr2) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 解析日期字符串
        Date date1 = sdf.parse(dateStr1);
        Date date2 = sdf.parse(dateStr2);
        // 将日期转换为日历对象
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        // 如果第一个日期在第二个日期之后，则交换两个日历对象
        if (cal1.after(cal2)) {
            Calendar temp = cal1;
            cal1 = cal2;
            cal2 = temp;
        }
        // 获取两个日期的年份和月份
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int month2 = cal2.get(Calendar.MONTH);
        // 计算两个日期之间相差的完整月份数
        int monthsBetween = 0;
        // The loop steps the earlier date forward one month at a time until its year and month
        // equal the later date's. Day of month is ignored. For example, 2023-11-01 to 2024-02-01
        // steps through Dec, Jan and Feb and returns 3, and two dates in the same month return 0.
        while (year1 < year2 || month1 < month2) {
            cal1.add(Calendar.MONTH, 1);
            year1 = cal1.get(Calendar.YEAR);
            month1 = cal1.get(Calendar.MONTH);
            monthsBetween++;
        }
        return monthsBetween;
    }
}
