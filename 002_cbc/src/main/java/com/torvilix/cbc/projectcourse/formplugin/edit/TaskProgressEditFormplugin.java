/*
 * Form plugin for a monthly task plan whose jrx_monthlyplanent entry holds one row per fixed month
 * label. A new bill gets those rows on creation, and a bound bill whose entry is empty gets them
 * then. On load and on every change of jrx_reqdate, getWeeksInMonthOfDate turns the date into a
 * week of the month. declare then uses that week to choose which of four report columns is
 * editable. Choosing a project of class "B" copies participation, level and synopsis from the
 * research project with the same number.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskProgressEditFormplugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //0创建时自动生成分录月份
        month();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //1 重复生成分录处理
        DynamicObjectCollection onthlyplanent = this.getModel().getEntryEntity("jrx_monthlyplanent");
        // Filling only an empty entry keeps a bill that already has its rows from getting a second
        // set.
        if (onthlyplanent.size() == 0) {
            month();
        }
        //2 每个月专属汇报内容功能
        //月度任务计划.请求时间  jrx_reqdate
        Date reqdate = (Date) this.getModel().getValue("jrx_reqdate");
        // The date is formatted with the shared CBDUtils format and parsed again as yyyy-MM-dd, so
        // that format must produce yyyy-MM-dd text.
        SimpleDateFormat sdfdate = CBDUtils.sdfDate;
        if (reqdate != null) {
            int week = getWeeksInMonthOfDate(sdfdate.format(reqdate));
            declare(week);

        }
    }
    private void month() {
        // Twelve fixed labels, one entry row each, added in array order.
        String[] month = {"\u6d93\ufffd\u93c8\ufffd", "\u6d5c\u5c7e\u6e40", "\u6d93\u590b\u6e40", "\u9365\u6d99\u6e40",
                "\u6d5c\u65c0\u6e40", "\u934f\ue15f\u6e40", "\u6d93\u51a9\u6e40", "\u934f\ue0a3\u6e40",
                "\u6d94\u6fc7\u6e40", "\u9357\u4f79\u6e40", "\u9357\u4f77\u7af4\u93c8\ufffd",
                "\u9357\u4f77\u7c29\u93c8\ufffd"};
        for (String mo : month){
            int row = this.getModel().createNewEntryRow("jrx_monthlyplanent");
            this.getModel().setValue("jrx_month",mo,row);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit projectinfo = this.getControl("jrx_projectinfo");
        projectinfo.addAfterF7SelectListener(event->{
            DynamicObject project = (DynamicObject) this.getModel().getValue("jrx_projectinfo");
            if(project != null){
                Object type = project.get("jrx_class");
                // Only projects of class "B" are looked up; for other classes, and when no
                // research project matches, the three fields stay unchanged.
                if("B".equals(type)){
                    QFilter filter = new QFilter("jrx_prono", "=", project.get("number"));
                    DynamicObject participation = QueryServiceHelper.queryOne("jrx_researchproject","jrx_participation,jrx_fundsource,jrx_targetindex",filter.toArray());
                    if(participation != null){
                        this.getModel().setValue("jrx_participation",participation.get("jrx_participation"));
                        this.getModel().setValue("jrx_projectlevel",participation.get("jrx_fundsource"));
                        this.getModel().setValue("jrx_synopsis",participation.get("jrx_targetindex"));
                    }
                }

            }
        });
    }
    /**
     * Counts weeks that start on a Monday: the Calendar week number of the date's Sunday, less one
     * when the month does not begin on a Monday. Where the calendar counts a partial first week as
     * week 1, a month starting on a Wednesday gives week 0 for days 1–5 and week 1 for days 6–12.
     * A parse failure is only printed, leaving the calendar at the current time, and
     * LocalDate.parse then throws on the same text.
     */
    public static int getWeeksInMonthOfDate(String dateStr){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 获取指定时间为第几周
        //设置星期一为一周开始的第一天
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        //将日期调整到所在周的星期日
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        int week = calendar.get(Calendar.WEEK_OF_MONTH);
        LocalDate date = LocalDate.parse(dateStr);
        LocalDate firstDay = date.with(TemporalAdjusters.firstDayOfMonth());
        Integer weekOfDate = getWeekOfDate(Date.from(firstDay.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        if (1 != weekOfDate) {
            week--;
        }
        return week;
    }
    /**
     * Maps Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7, onto Monday 1 to Sunday 7 by
     * subtracting one and indexing the table; Sunday gives index 0 and so 7.
     */
    public static Integer getWeekOfDate(Date date) {
        Integer[] weekDays = { 7, 1, 2, 3, 4, 5, 6};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }
    /**
     * Weeks 1 to 4 each open one report column on every row and lock the other three; for example,
     * week 2 opens only jrx_report2. Week 0, or any week above 4, falls to the last branch, which
     * enables all four at form level rather than row by row. updateView then refreshes the entry
     * so the new states show.
     */
    private void declare(int week){
        DynamicObjectCollection monthlyplanent = this.getModel().getEntryEntity("jrx_monthlyplanent");
        if(week ==1){
            for (int i =0; i < monthlyplanent.size();i++) {
                this.getView().setEnable(true, i,new String[]{"jrx_report1"});
                this.getView().setEnable(false, i,new String[]{"jrx_report2","jrx_report3","jrx_report4"});
            }
        }else if(week ==2){
            for (int i =0; i < monthlyplanent.size();i++) {
                this.getView().setEnable(true,i, new String[]{"jrx_report2"});
                this.getView().setEnable(false,i, new String[]{"jrx_report1","jrx_report3","jrx_report4"});
            }
        }else if(week ==3){
            for (int i =0; i < monthlyplanent.size();i++) {
                this.getView().setEnable(true,i, new String[]{"jrx_report3"});
                this.getView().setEnable(false,i, new String[]{"jrx_report1","jrx_report2","jrx_report4"});
            }
        }else if(week ==4){
            for (int i =0; i < monthlyplanent.size();i++) {
                this.getView().setEnable(true,i, new String[]{"jrx_report4"});
                this.getView().setEnable(false,i, new String[]{"jrx_report1","jrx_report2","jrx_report3"});
            }
        }else{
            this.getView().setEnable(true, new String[]{"jrx_report1","jrx_report2","jrx_report3","jrx_report4"});
        }
        this.getView().updateView("jrx_monthlyplanent");
}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Re-applies the report-column locks when the date changes; clearing the date leaves the
        // previous locks in place.
        if("jrx_reqdate".equals(name)){
            //月度任务计划.请求时间  jrx_reqdate
            Date reqdate = (Date) this.getModel().getValue("jrx_reqdate");
            SimpleDateFormat sdfdate = CBDUtils.sdfDate;
            if (reqdate != null) {
                int week = getWeeksInMonthOfDate(sdfdate.format(reqdate));
                declare(week);

            }

        }
    }


}
