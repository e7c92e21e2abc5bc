/*
 * Limits the income-item list to a computed id set, but only when the list is opened with a
 * billstatus custom parameter. The first query finds bills in one status that have a running
 * workflow with a matching current node. The second query finds bills whose number matches a
 * pattern and that have no receive date. Ids from both queries are merged in the shared ids field
 * and applied as one custom filter.
 */
package com.torvilix.cbc.projectacceptance.formplugin.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

public class NewIncomeitemListFormplugin extends AbstractListPlugin {
    /**
     * The set is never cleared. Ids found in an earlier setFilter call on the same list instance
     * stay in the filter.
     */
    public Set<String> ids = new HashSet<>();

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billstatus = (String) formShowParameter.getCustomParam("billstatus");
        // Only whether the parameter is present matters, since its value is not used in any
        // filter.
        if (billstatus != null) {

            QFilter filters = new QFilter("billstatus", "=", "");
            DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "jrx_incomeitem", "id,billno,billstatus,jrx_receivedate", filters.toArray(), null);
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                String billId = next.getString("");
                // inProcess is checked first, so the status lookup runs only for bills with a
                // running process.
                if (WorkflowServiceHelper.inProcess(billId)) {
                    Map<String, List<BizProcessStatus>> map = WorkflowServiceHelper.getBizProcessStatus(new String[]{billId});
                    List<BizProcessStatus> processStatus = map.get(billId);

                    if (processStatus != null && processStatus.size() != 0) {
                        for (BizProcessStatus biz : processStatus) {

                            String name = biz.getCurrentNodeName().trim();
                            // sign is 0 when the trimmed node name equals the compared text. One
                            // matching status entry is enough to add the bill.
                            int sign = StringUtils.equals("", name) ? 0 : 1;
                            if (sign == 0) {
                                ids.add(billId);
                            }
                        }


                    }
                }
            }
            // Closing the DataSet frees its cursor before the second query opens another one.
            queryDataSet.close();
            QFilter no = new QFilter("billno", "like", "");
            QFilter receivedate = new QFilter("jrx_receivedate", "is null", null);
            // Filters passed together in one array are combined with AND: the number must match
            // and the receive date must be empty.
            List<QFilter> workList = new ArrayList<QFilter>();
            workList.add(receivedate);
            workList.add(no);
            DataSet query = QueryServiceHelper.queryDataSet(this.getClass().getName(), "jrx_incomeitem", "id,billno,billstatus,jrx_receivedate", workList.toArray(new QFilter[]{}), null);
            while (query.hasNext()) {
                Row next = query.next();
                String id = next.getString("");
                ids.add(id);
            }
            query.close();
            List<Object> filterlist = new ArrayList<>();
            // The ids are read as strings and turned back into Long values for the key filter. An
            // empty set gives an empty value list.
            for (String id : ids) {
                filterlist.add(Long.valueOf(id));
            }
            e.addCustomQFilter(new QFilter("", "", filterlist));
        }
    }
}
