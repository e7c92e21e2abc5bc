/*
 * Keeps a WBS task's progress totals, dates and status in step with the progress reports that
 * reference it. On audit, endOperationTransaction adds each report's progress and days to its WBS
 * record and takes the progress off the remaining amount; unaudit does the reverse. It then asks
 * getAuditDate for the earliest and latest report dates with bill status C, derives times and a
 * status code, and updates the WBS record.
 */
package com.torvilix.cbc.projectcourse.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskProgressOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        String key = e.getOperationKey();
        if ("audit".equals(key) || "unaudit".equals(key)) {
            for (DynamicObject obj : data) {
                DynamicObject wbs = obj.getDynamicObject("jrx_wbs");
                // Reloads the referenced WBS record in full by its own entity type name, so the
                // totals being changed are the stored ones.
                DynamicObject singwbs = BusinessDataServiceHelper.loadSingle(wbs.getPkValue(), wbs.getDynamicObjectType().getName());
                BigDecimal progress = obj.getBigDecimal("jrx_progress");
                BigDecimal newprogress = new BigDecimal(0);
                if ("audit".equals(key)) {
                      // Example: WBS progress 0.4, remaining 0.6 and report progress 0.3 give 0.7
                      // and 0.3 on audit; unaudit of that report returns them to 0.4 and 0.6.
                      newprogress = singwbs.getBigDecimal("jrx_progress").add(progress);
                    singwbs.set("jrx_progress", newprogress);
                    singwbs.set("jrx_canprogress", singwbs.getBigDecimal("jrx_canprogress").subtract(progress));
                    singwbs.set("jrx_day", singwbs.getBigDecimal("jrx_day").add(obj.getBigDecimal("jrx_day")));
                }
                if ("unaudit".equals(key)) {
                     newprogress = singwbs.getBigDecimal("jrx_progress").subtract(progress);
                    singwbs.set("jrx_progress", newprogress);
                    singwbs.set("jrx_canprogress", singwbs.getBigDecimal("jrx_canprogress").add(progress));
                    singwbs.set("jrx_day", singwbs.getBigDecimal("jrx_day").subtract(obj.getBigDecimal("jrx_day")));
                }

                Map<String, Date> auditDate = getAuditDate(wbs.getPkValue().toString());
                // Both dates are null when no report of this WBS has status C, and absent when the
                // query returns no row.
                if (auditDate.get("minreqdate") != null && auditDate.get("maxreqdate") != null) {
                    //实际开始日期取已审核汇报单的最早日期
                    singwbs.set("jrx_actualstartdate", auditDate.get("minreqdate"));
                    //进度100%,虚拟结束时间，归为 进度最后100%记录时间
                    if (newprogress.compareTo(BigDecimal.ONE) == 0) {
                        singwbs.set("jrx_virtualendtime", auditDate.get("maxreqdate"));
                        // The actual stop date is set only when CBDUtils.dateCompareTo returns
                        // true for the earliest and latest dates.
                        boolean dateCompareTo = CBDUtils.dateCompareTo(auditDate.get("minreqdate"), auditDate.get("maxreqdate"));
                        if (dateCompareTo) {
                            //结束日期顺延一分钟
                            Date minreqdate = new Date(auditDate.get("maxreqdate").getTime());
                            // setTime changes only this copy, so the value set next is
                            // the shifted one. For example, 10:00 becomes 10:01.
                            minreqdate.setTime(minreqdate.getTime() + 60 * 1000);
                            singwbs.set("jrx_actualstopdate", minreqdate);
                        }
                    } else {
                        // Below 100%, the virtual end time is the earliest report date plus one
                        // minute, e.g. 09:00 becomes 09:01.
                        Date minreqdate = new Date(auditDate.get("minreqdate").getTime());
                        minreqdate.setTime(minreqdate.getTime() + 60 * 1000);
                        singwbs.set("jrx_virtualendtime", minreqdate);
                    }
                } else {
                    // With no dated reports left, unaudit clears both actual dates; audit leaves
                    // them as they were.
                    if ("unaudit".equals(key)) {
                        singwbs.set("jrx_actualstartdate", null);
                        singwbs.set("jrx_actualstopdate", null);
                    }
                }
                // Status follows the new total: A at or below zero, B above zero when this
                // report's own progress is below 1, and C at exactly 1, checked last so it wins;
                // e.g. a new total of 1 after a 0.5 report sets B, then C.
                if (newprogress.compareTo(BigDecimal.ZERO) <= 0) {
                    singwbs.set("jrx_taskstatus", "A");
                }
                if (newprogress.compareTo(BigDecimal.ZERO) > 0) {
                    if (progress.compareTo(BigDecimal.ONE) < 0) {
                        singwbs.set("jrx_taskstatus", "B");
                    }
                }
                if (newprogress.compareTo(BigDecimal.ONE) == 0) {
                    singwbs.set("jrx_taskstatus", "C");
                }

                SaveServiceHelper.update(new DynamicObject[]{singwbs});
            }
        }
    }

    /**
     * 功能描述: 得到单据实际日期，最小值与最大值
     */
    public Map<String, Date> getAuditDate(String wbsid) {
        // Builds one aggregate query over tk_jrx_taskprogress for this WBS id and bill status C,
        // routed to the database of the jrx_taskprogress entity.
        final StringBuffer sb = new StringBuffer();
        sb.append(" select min(fk_jrx_reqdate) minreqdate,max(fk_jrx_reqdate) maxreqdate from tk_jrx_taskprogress where ");
        sb.append(" fbillstatus ='C' and ");
        sb.append(" fk_jrx_wbs='").append(wbsid).append("' ");
        final MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_taskprogress");
        DBRoute dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
        final DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sb.toString());
        Map<String, Date> map = new HashMap<>();
        // Reads at most one row and closes the data set in finally even if reading fails.
        try {
            if (ds.hasNext()) {
                final Row row = ds.next();
                map.put("minreqdate", row.getDate("minreqdate"));
                map.put("maxreqdate", row.getDate("maxreqdate"));
            }
        } finally {
            ds.close();
        }
        return map;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_projectinfo");
        fieldKeys.add("jrx_wbs");
        fieldKeys.add("jrx_progress");
        fieldKeys.add("jrx_day");
    }
}
