/*
 * Narrows a blacklist list by a "blacklist" parameter and passes the same parameter on to the bill
 * it opens. setFilter keeps only rows whose jrx_source equals that parameter. beforeShowBill hands
 * it to jrx_supplierblacklist forms, where SupplierblacklistEditFormPlugin copies it into
 * jrx_source on new records.
 */
package com.torvilix.cbc.supplier.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @Description:三方黑名单信息
 */
public class SupplierblacklistListFormPlugin  extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String  blacklist = (String) this.getView().getFormShowParameter().getCustomParam("blacklist");
        // An absent or empty parameter leaves the list unfiltered.
        if(!StringUtils.isEmpty(blacklist)){
            List<QFilter> filterArrayList = e.getQFilters();
            filterArrayList.add(new QFilter("jrx_source" ,"=" ,blacklist));
        }

    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView source = (ListView) e.getSource();
        String billFormId = source.getBillFormId();

        // Other bill forms opened from this list do not receive the parameter.
        if ("jrx_supplierblacklist".equals(billFormId))  {
            String  blacklist = (String) this.getView().getFormShowParameter().getCustomParam("blacklist");
            if(!StringUtils.isEmpty(blacklist)) {
                e.getParameter().setCustomParam("blacklist", blacklist);
            }
        }
    }

}
