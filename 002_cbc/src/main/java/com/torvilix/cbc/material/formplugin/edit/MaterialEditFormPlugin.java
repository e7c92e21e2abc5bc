/*
 * Shows, on the material edit form, two embedded bill lists restricted to records whose entry
 * material is the current record. A click on a hyperlink in either list opens the clicked bill as
 * a modal form. registerListener attaches this plugin to both lists, and beforeBindData sets their
 * filters from the record id. hyperLinkClick uses the active tab to decide which list was clicked.
 */
package com.torvilix.cbc.material.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class MaterialEditFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long id = (Long)this.getModel().getValue("id");
        // When the id is 0, both lists keep their default, unfiltered contents.
        if(id!=0) {
            BillList billlist = (BillList) this.getView().getControl("jrx_billlistap");
            // The two lists filter through different entry paths, jrx_lowvaluepurbille and
            // jrx_lowvalueusebille, but both compare against the same material id.
            billlist.setFilter(new QFilter("jrx_lowvaluepurbille.jrx_material.id", "=", id));
            BillList billlist1 = (BillList) this.getView().getControl("jrx_billlistap1");
            billlist1.setFilter(new QFilter("jrx_lowvalueusebille.jrx_material.id", "=", id));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl("jrx_billlistap");
        billList.addHyperClickListener(this);
        BillList billList1 = (BillList) this.getControl("jrx_billlistap1");
        billList1.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The source list is taken from the active tab rather than from the event. The tab
        // jrx_tabpageap maps to jrx_billlistap, and jrx_tabpageap1 maps to jrx_billlistap1. Any
        // other tab leaves billList null, and the click is then ignored.
        Tab tabap = (Tab) this.getControl("tabap");
        String tab=tabap.getCurrentTab();
        BillList billList=null;
        switch(tab){
            case "jrx_tabpageap":
                billList = (BillList) this.getView().getControl("jrx_billlistap");
                break;
            case "jrx_tabpageap1":
                billList = (BillList) this.getView().getControl("jrx_billlistap1");
                break;

        }
        if(billList!=null){
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            // If the list has no current selected row, nothing opens.
            if(listSelectedRow!=null) {
                BillShowParameter showparameter = new BillShowParameter();
                showparameter.setPkId(listSelectedRow.getPrimaryKeyValue());
                // The form id comes from the list's own entity, so each list opens its own bill
                // type.
                showparameter.setFormId(billList.getEntityId());
                showparameter.getOpenStyle().setShowType(ShowType.Modal);
                // The primary key is passed a second time as the custom parameter "id" for the
                // opened form.
                showparameter.setCustomParam("id", listSelectedRow.getPrimaryKeyValue());
                this.getView().showForm(showparameter);
            }
        }
    }
}
