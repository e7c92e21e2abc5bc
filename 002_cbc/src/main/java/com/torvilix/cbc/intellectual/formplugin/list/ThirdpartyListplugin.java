/*
 * After a successful "turnover" operation on the jrx_thirdparty list, reloads the focused bill by
 * its primary key, sets jrx_certificate to true and billstatus to "C", writes it back, and then
 * invokes the view's "modify" operation. Other operation keys and failed results change nothing.
 */
package com.torvilix.cbc.intellectual.formplugin.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ThirdpartyListplugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if ("turnover".equals(key)) {
            if (result.isSuccess()) {
                BillList control = (BillList) this.getControl("billlistap");
                // The bill comes from the list's focused row, so when several rows are selected
                // only that one is updated.
                Object billid = control.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(billid, "jrx_thirdparty");
                loadSingle.set("jrx_certificate",true);
                loadSingle.set("billstatus","C");
                SaveServiceHelper.update(loadSingle);
                this.getView().invokeOperation("modify");
            }
        }
    }
}
