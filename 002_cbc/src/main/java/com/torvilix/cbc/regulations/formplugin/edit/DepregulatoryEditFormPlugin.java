/*
 * Lets the user pick a jrx_message record from a list opened by clicking jrx_regimename, then
 * copies its regime name and number into the current jrx_plandetail entry row. click opens the
 * list with the callback id "message", and closedCallBack acts only on that id, loading the chosen
 * record by its primary key.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DepregulatoryEditFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for jrx_regimename.
        this.addClickListeners("jrx_regimename");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();//获得页面控件对象
        String key = source.getKey();//获得页面控件key
        if ("jrx_regimename".equals(key)) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("jrx_message",false);
            // The action id "message" is what closedCallBack checks to recognise this list's
            // return.
            showListForm.setCloseCallBack(new CloseCallBack(this,"message"));
            this.getView().showForm(showListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();//唯一ID
        IDataModel model = this.getModel();
        ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();//获得页面返回值
        // Null return data means the list closed without a selection; otherwise only the first
        // selected row is used.
        if (actionId.equals("message") && !(select == null)) {
            DynamicObject jrx_message = BusinessDataServiceHelper.loadSingle(select.get(0).getPrimaryKeyValue(), "jrx_message");
            // Values go into whichever jrx_plandetail row currently has focus.
            int row = model.getEntryCurrentRowIndex("jrx_plandetail");//获取选择的单据体分录
            model.setValue("jrx_regimename",jrx_message.get("jrx_regime"),row);
            model.setValue("jrx_regimenumber",jrx_message.get("jrx_regimenumber"),row);
        }
    }
}
