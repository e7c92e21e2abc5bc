/*
 * Colors list cells and narrows which rows the list shows. After binding, afterBindData reads up
 * to 500 rows from the list provider and turns the jrx_receiveamount cell red on each row where
 * the received amount differs from jrx_sum. Before the query runs, setFilter loads the
 * jrx_receivableslimits records whose examine user is the current user. When any exist, it adds an
 * "in" filter on the entry org ids, which department() collects from their examine scopes. The two
 * paths share no state.
 */
package com.torvilix.cbc.receivables.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReceivablesListplugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after super so that the list data is already bound when rows are read.
        setListUnitStyle();
    }

    private void setListUnitStyle() {

        List<CellStyle> cellStyles = new ArrayList<CellStyle>();

        BillList billList = (BillList) getView().getControl("billlistap");
        IListModel model = billList.getListModel();
        // Only rows from this single fetch (start 0, 500 as the size argument) are checked, and
        // row index i is used as the grid row for the style.
        DynamicObjectCollection data = model.getProvider().getData(0, 500);

        for (int i = 0; i < data.size(); i ++) {
            DynamicObject da = data.get(i);
            // Rows whose object lacks either entry property are skipped.
            if (da.containsProperty("jrx_entry.jrx_receiveamount") && da.containsProperty("jrx_entry.jrx_sum")) {

            if (da.getBigDecimal("jrx_entry.jrx_receiveamount") != null && da.getBigDecimal("jrx_entry.jrx_sum") != null) {
                // compareTo ignores scale, so 100.0 and 100.00 count as equal and stay uncolored,
                // while 100 against 80 turns red.
                if (da.getBigDecimal("jrx_entry.jrx_receiveamount").compareTo(da.getBigDecimal("jrx_entry.jrx_sum")) != 0 ) {
                    CellStyle cellStyle = new CellStyle();
                    // The style key is the bare field name, without the entry prefix used to read
                    // the value.
                    cellStyle.setFieldKey("jrx_receiveamount");
                    cellStyle.setRow(i);
                    cellStyle.setForeColor("red");
                    cellStyles.add(cellStyle);
                }
            }
            }
        }

        billList.setCellStyle(cellStyles);
    }

    /**
     * 数据过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This is the event's own filter list, so adding to it narrows the list query.
        List<QFilter> filterArrayList = e.getQFilters();//业务数据
        long currentUserId = UserServiceHelper.getCurrentUserId();//id
        QFilter filter = new QFilter("jrx_examineuser.id", "=", currentUserId);
        DynamicObject[] receivableslimits = BusinessDataServiceHelper.load("jrx_receivableslimits", "jrx_examinescope", filter.toArray());
        // If the user has no limit record, no filter is added and the list stays unrestricted by
        // org.
        if (receivableslimits.length > 0) {
            List<Long> department = department(receivableslimits);
            // For example, scopes holding orgs with master ids 10 and 20 keep only entries whose
            // org id is 10 or 20.
            filterArrayList.add(new QFilter("jrx_entry.jrx_org.id", "in", department));
        }
    }

    /**
     * 审查范围
     */
    private List<Long> department(DynamicObject[] receivableslimits) {
        // Gathers the masterid of every base data object in each record's jrx_examinescope
        // collection; duplicates across records are kept.
        List<Long> list = new ArrayList<>();
        for (DynamicObject rec : receivableslimits) {
            DynamicObjectCollection examinescope = rec.getDynamicObjectCollection("jrx_examinescope");
            for (DynamicObject ex : examinescope) {
                DynamicObject basedataDynamic = ex.getDynamicObject("fbasedataid");
                list.add(basedataDynamic.getLong("masterid"));
            }
        }
        return list;
    }
}
