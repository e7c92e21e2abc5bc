/*
 * Lets a special-approval application pick a record from the jrx_capproval list and store that
 * record's bill number in jrx_capprovalbillno. Clicking the field opens the list with a close
 * callback, and closedCallBack writes back the first selected row.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 *已签项目合同特批申请单编辑插件
 */
public class SpecialealEditFormPlugin  extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"jrx_capprovalbillno"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("jrx_capprovalbillno".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_capproval", false);
            // The action id is "jrx_capproval", not the clicked key, and closedCallBack must
            // compare against this same string.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_capproval"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // returnData is null when the list closes without a selection, so nothing is written in
        // that case.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        String actionId = e.getActionId();
        if("jrx_capproval".equals(actionId) && returnData != null){
            // Only the first returned row is used, and its bill number is stored as text rather
            // than a reference to the record.
            this.getModel().setValue("jrx_capprovalbillno",returnData.get(0).getBillNo());
        }
    }
}
