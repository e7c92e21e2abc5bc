/*
 * Adds behaviour to a supplier record form: a button opens a linked review record, and binding
 * fills an entry grid with contracts. Clicking jrx_buttonap reads the review number typed in
 * jrx_supplierreview and looks up the jrx_supplierreview record whose billno matches it. If one is
 * found, that record opens read-only in a modal window; if the field is empty or nothing matches,
 * an error notification is shown instead. After binding, or after a new record is created, the
 * number field is enabled for editing. Binding a record with a nonzero id also appends one
 * jrx_entryentity row per category-02 contract that names this supplier in its opposite-party
 * entry.
 */
package com.torvilix.cbc.supplier.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description:供应商基础资料插件
 */
public class SupplierEditFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click receives no events from the jrx_buttonap control.
        this.addClickListeners("jrx_buttonap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("jrx_buttonap".equals(key)) {
            String supplierreview =  (String) this.getModel().getValue("jrx_supplierreview");
            if( !StringUtils.isEmpty(supplierreview)) {
                // Leading and trailing spaces are trimmed before matching, so " R1 " finds billno
                // "R1".
                QFilter filter = new QFilter("billno", "=", supplierreview.trim());
                // Only the id is fetched; queryOne yields null when no record matches, which
                // selects the error branch below.
                DynamicObject signandseal = QueryServiceHelper.queryOne("jrx_supplierreview", "id", filter.toArray());
                if(signandseal != null){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("jrx_supplierreview");
                    // The review is opened by primary key, in VIEW status and as a modal window,
                    // so it cannot be edited from here.
                    showParameter.setPkId(signandseal.get("id"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }else{
                    // The typed review number is put in front of a fixed message.
                    this.getView().showErrorNotification(supplierreview + "\u6d93\u5d85\u74e8\u9366\ue7d2\u7d12");
                }
            }else{
                // Reached when the review field is null or empty, before any lookup is made.
                this.getView().showErrorNotification("\u6e1a\u6d98\u7c32\u935f\u55da\u760e\u7039\u2033\u5d1f\u7f02\u6827\u5f7f\u6d93\u5d85\u74e8\u9366\ue7d2\u7d12");
            }


        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //编号可编辑
        this.getView().setEnable(Boolean.TRUE, new String[] {"number"});

        //供应商合同
        Long id = (Long) this.getModel().getValue("id");
        // Only a record whose id is nonzero gets contract rows.
        if(id != 0 ){
            //取合同信息id
            QFilter qFilter = new QFilter("jrx_oppositentry.jrx_suppliernumber.id","=",id)
                    .and("jrx_csort.number","=","02");
            // Matches contracts whose opposite-party entry supplier id equals this record's id and
            // whose category number is "02"; only their ids are loaded.
            DynamicObject[] contractinfo  = BusinessDataServiceHelper.load("jrx_contractinfo", "id", qFilter.toArray());
            for(DynamicObject contract : contractinfo){
                // Each matching contract appends a new row after any rows already in the grid, and
                // that row carries only the contract id, in jrx_name.
                int row = this.getModel().createNewEntryRow("jrx_entryentity");
                this.getModel().setValue("jrx_name",contract.getLong("id"),row);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(Boolean.TRUE, new String[] {"number"});
    }



}
