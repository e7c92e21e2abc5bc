/*
 * Extends the supplier list: setFilter narrows rows by parameters passed to the list, and
 * afterDoOperation acts on two operations. The custom parameters form1 to form3 become one
 * enterprise-line filter, while supclassification and povertyrelief each add their own filter.
 * After a successful blockup, each selected supplier's classification is set to "E" and saved. The
 * updatacon operation walks every supplier and finds the contracts whose opposite-party entry
 * references it. It then rewrites that supplier's jrx_sup_contract collection to exactly those
 * contracts.
 */
package com.torvilix.cbc.supplier.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description:供应商列表插件
 */
public class SupplierListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(SupplierListPlugin.class);
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Filters added to this list are applied to the list query.
        List<QFilter> filterArrayList = e.getQFilters();
        List<String> lists = new ArrayList<>();
        String form1 = (String) this.getView().getFormShowParameter().getCustomParam("form1");
        // Null and empty values are ignored; for example, form1 "1" and form3 "3" give a filter
        // for numbers in ["1", "3"].
        if( form1 != null && !form1.isEmpty()){
            lists.add(form1);
        }
        String form2 = (String) this.getView().getFormShowParameter().getCustomParam("form2");
        if( form2 != null && !form2.isEmpty()){
            lists.add(form2);
        }
        String form3 = (String) this.getView().getFormShowParameter().getCustomParam("form3");
        if( form3 != null && !form3.isEmpty()){
            lists.add(form3);
        }
        // When none of the three parameters is set, no filter is added and every enterprise line
        // shows.
        if( lists.size() > 0 ){
            filterArrayList.add(new QFilter("jrx_enterpriseline.number","in" ,lists));
        }
        filterArrayList.toArray();

        String supclassification = (String) this.getView().getFormShowParameter().getCustomParam("supclassification");
        if(!StringUtils.isEmpty(supclassification)){
            filterArrayList.add(new QFilter("jrx_supclassification", "in", supclassification));
        }
        String povertyrelief = (String) this.getView().getFormShowParameter().getCustomParam("povertyrelief");
        // Only the exact string "true" adds this filter; any other value, or none, leaves
        // povertyrelief unfiltered.
        if("true".equals(povertyrelief)){
            filterArrayList.add(new QFilter("jrx_povertyrelief", "in",true ));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        FormOperate source = (FormOperate) e.getSource();
        ListSelectedRowCollection listSelectedData = source.getListSelectedData();
        // The reclassification runs only when blockup reports success.
        if ("blockup".equals(key) && e.getOperationResult().isSuccess()) {
            for(ListSelectedRow listSelectedRow : listSelectedData){
                //停用成功后将选中供应商的分类置为E
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle (listSelectedRow.getPrimaryKeyValue(), "bd_supplier");
                supplier.set("jrx_supclassification","E");
                SaveServiceHelper.save(new DynamicObject[] {supplier});
            }
        }else if("updatacon".equals(key)){

            //获取所有供应商
            DynamicObject[] bd_supplier = BusinessDataServiceHelper.load("bd_supplier", "id,jrx_sup_contract",null);
            // A null filter loads every supplier with only id and jrx_sup_contract, and unlike
            // blockup this branch runs whatever the operation result. The count is written at
            // error level.
            log.error("\u6e1a\u6d98\u7c32\u935f\u55d8\u6f6f\u93c1\ufffd" + bd_supplier.length);
            for(DynamicObject supplier : bd_supplier){
                // 通过合同查询
                QFilter qFilter = new QFilter("jrx_oppositentry.jrx_itemclassfield.id", "=", supplier.getLong("id"));
                // Contracts are matched on the supplier id in their opposite-party entry.
                DynamicObject[] jrx_contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo", "id",qFilter.toArray());
                // Suppliers with no matching contract keep their current collection and are not
                // saved.
                if (jrx_contractinfo.length > 0 ){
                    log.error("\u935a\u581d\u6093\u6dc7\u2103\u4f05\u93c9\u2103\u669f" + jrx_contractinfo.length);
                    DynamicObjectCollection jrx_sup_contract = supplier.getDynamicObjectCollection("jrx_sup_contract");
                    // Clearing before adding makes the collection equal to the matched contracts,
                    // so earlier runs leave no duplicates.
                    jrx_sup_contract.clear();
                    for (DynamicObject contractinfo : jrx_contractinfo) {
                        DynamicObject addNew = jrx_sup_contract.addNew();
                        // Each new multi-select entry holds the referenced contract in
                        // fbasedataid.
                        addNew.set("fbasedataid",contractinfo);
                    }
                    SaveServiceHelper.save(new DynamicObject[] {supplier});
                }
            }

        }
    }
}
