/*
 * This bill plugin fills each entry row's jrx_selectsrht and jrx_selectsrhtid fields with the
 * number and id of a jrx_capproval bill. The button path opens a jrx_capproval list limited to
 * csno number "01" and, when set, the selected row's project, and registers a close callback.
 * closedCallBack then loads the picked bill and writes its number and id into the row selected at
 * that moment. Changing a row's project fills the same two fields automatically, but only when
 * exactly one bill matches. Clicking the filled field as a hyperlink opens the bill through the
 * stored id, so both fill paths must set the id together with the number.
 */
package com.torvilix.cbc.zchtwfpqd.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ZchtwfpqdEditFormplugin  extends AbstractBillPlugIn implements HyperLinkClickListener {
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
        this.addClickListeners("jrx_selectsrht");
        EntryGrid entryentity = getView().getControl("entryentity");
        // Without this registration hyperLinkClick would never be called for the entry grid.
        entryentity.addHyperClickListener(this);
    }
    public void click(EventObject evt) {
        super.click(evt);
        Control source=(Control)evt.getSource();
        String key=source.getKey();
        if (key.equals("jrx_selectsrht")){
            EntryGrid control = this.getControl("entryentity");
            // Does nothing without a selected row; only the first is used.
            int[] selectRows = control.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_capproval", false);
            DynamicObject xmobj = (DynamicObject) this.getModel().getValue("jrx_projectnumber",selectRows[0]);
            // With no project on the row, the list is limited only by csno number "01" and shows
            // bills for every project.
            if (xmobj==null){
                showParameter.getListFilterParameter().setFilter(new QFilter("jrx_csno.number", QCP.equals, "01"));
            }else {
                showParameter.getListFilterParameter().setFilter(new QFilter("jrx_pnum.id", QCP.equals, xmobj.getLong("id"))
                        .and(new QFilter("jrx_csno.number", QCP.equals, "01")));
            }

            // This action id must match the one checked in closedCallBack, otherwise the returned
            // selection is ignored.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_capproval"));
            getView().showForm(showParameter);
        }

    }

    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId=c.getActionId();
        Object returnData=c.getReturnData();
        if (actionId.equals("jrx_capproval")&&returnData!=null){
            EntryGrid control = this.getControl("entryentity");
            // The selection is read again when the list closes, so the values go to the row that
            // is selected then, not necessarily the row that was selected when the list opened.
            int[] selectRows = control.getSelectRows();
            ListSelectedRowCollection li=(ListSelectedRowCollection)returnData;
            // Only the first returned primary key is used.
            Object liPk = li.getPrimaryKeyValues()[0];
            DynamicObject capprovalobj = BusinessDataServiceHelper.loadSingle(liPk, "jrx_capproval");
            // If no bill is found for the key, the row is left unchanged.
            if(capprovalobj!=null){
                this.getModel().setValue("jrx_selectsrht", capprovalobj.getString("jrx_cno"),selectRows[0]);
                this.getModel().setValue("jrx_selectsrhtid",capprovalobj.getLong("id"),selectRows[0]);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row index is taken from the first change in the set before the field name is
        // checked, so it is read for every property change.
        int index = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        if ("jrx_projectnumber".equals(name)){
            DynamicObject xmobj = (DynamicObject) this.getModel().getValue("jrx_projectnumber",index);
            if (xmobj!=null){
                QFilter[] srhtxxFilters={new QFilter("jrx_pnum.id", QCP.equals, xmobj.getLong("id"))
                        .and(new QFilter("jrx_csno.number", QCP.equals, "01"))};
                DynamicObjectCollection srhtxxresults = QueryServiceHelper.query("jrx_capproval", "id,jrx_cno", srhtxxFilters);
                // When no bill or several bills match, nothing is filled and any earlier value
                // stays, which leaves the choice to the button.
                if (srhtxxresults.size()==1){
                    this.getModel().setValue("jrx_selectsrht", srhtxxresults.get(0).getString("jrx_cno"),index);
                    this.getModel().setValue("jrx_selectsrhtid", srhtxxresults.get(0).getLong("id"),index);
                }
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if ("jrx_selectsrht".equals(key)){
            int index = hyperLinkClickEvent.getRowIndex();
            //打开收入合同审批单
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("jrx_capproval");
            billShowParameter.setCaption(new LocaleString("收入合同审批单").toString());
            // The bill is opened by the stored id, not by the displayed number in jrx_selectsrht.
            billShowParameter.setPkId(this.getModel().getValue("jrx_selectsrhtid",index));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }
}
