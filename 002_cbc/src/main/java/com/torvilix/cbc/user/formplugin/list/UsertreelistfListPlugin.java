/*
 * This list plugin narrows the user list only when the form was opened with a non-empty
 * "empremind" custom parameter. It then loads users with job status A or D whose jrx_promonth and
 * induction date are both set. For each one it subtracts the months elapsed since induction, as
 * counted by monthsBetween, from jrx_promonth. Users whose remainder is at most 1 are kept through
 * an id filter added to the list's own filters.
 */
package com.torvilix.cbc.user.formplugin.list;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class UsertreelistfListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Without this parameter the list filters are left exactly as the base class set them.
        String empremind = (String) this.getView().getFormShowParameter().getCustomParam("empremind");
        if (StringUtils.isNotEmpty(empremind)) {
            List<Long> list = new ArrayList<>();
            QFilter filter = new QFilter("jrx_jobstatus", "in", new String[]{"A","D"});
            filter.and("jrx_promonth", "!=", null);
            filter.and("jrx_inductiondate", "!=", null);
            DynamicObjectCollection bos_user = QueryServiceHelper.query("bos_user", "id,jrx_promonth,jrx_inductiondate", filter.toArray());
            for (DynamicObject user : bos_user) {
                BigDecimal jrx_promonth = user.getBigDecimal("jrx_promonth");
                if (jrx_promonth != null) {
                    // Example: induction on day 10 and today on day 20 of the fifth month after it
                    // gives 5 + 1 = 6 elapsed months. With jrx_promonth 6 the remainder is 0,
                    // which is at most 1, so the user is kept. If either date is null,
                    // monthsBetween returns -1, so the remainder becomes jrx_promonth + 1.
                    int i = monthsBetween(user.getDate("jrx_inductiondate"), new Date());
                    i = jrx_promonth.intValue()-i;
                    if (i<=1){
                        list.add(user.getLong("id"));
                    }
                }
            }
            // The id filter is added even when no user qualified, in which case its list is empty.
            qFilters.add(new QFilter("id", "in", list));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * 获取两个日期之间的月份差，d2-d1
     *
     * @param d1 开始日期
     * @param d2 结束日期
     * @return d2 的日大于 d1 的日时月份差加一，小于时减一；任一日期为空时返回 -1
     */
    public static int monthsBetween(Date d1, Date d2) {
        if (d2 == null || d1 == null) return -1;
        Calendar m_calendar = Calendar.getInstance();
        m_calendar.setTime(d1);
        // Counting months as 12 * year + month turns both dates into one running month number, so
        // a year boundary needs no special case.
        int nMonth1 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
        m_calendar.setTime(d2);
        int nMonth2 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
        int d1day = Integer.parseInt(simpleDateFormat.format(d1));
        int d2day = Integer.parseInt(simpleDateFormat.format(d2));
        // Example: d1 on day 15 and d2 on day 3 one calendar month later gives 1 - 1 = 0. If both
        // fall on the same day, the plain month difference is returned unchanged.
        if (d2day < d1day) {
            nMonth2--;
        } else if (d2day > d1day) {
            nMonth2++;
        }
        return nMonth2 - nMonth1;
    }
}
