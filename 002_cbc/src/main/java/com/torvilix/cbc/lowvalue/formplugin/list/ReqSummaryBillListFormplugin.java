/*
 * Runs the opensum operation by opening the jrx_reqsumform form as a modal dialog. When that
 * dialog closes, closedCallBack checks what it returned and shows a success notice and refreshes
 * the list only on "ok". The two methods are linked through the operation key, which is used as
 * the callback action id.
 */
package com.torvilix.cbc.lowvalue.formplugin.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ReqSummaryBillListFormplugin extends AbstractListPlugin  {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operatorKey = e.getOperateKey();
        if ("opensum".equals(operatorKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("jrx_reqsumform");
            // The action id is the operation key "opensum", and closedCallBack matches on that
            // same string, so renaming one requires renaming the other.
            CloseCallBack callBack = new CloseCallBack(this,operatorKey);
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId = c.getActionId();
        Object returnData = c.getReturnData();
        if ("opensum".equals(actionId)) {
            // A null return value, or any value whose text is not exactly "ok", gives no
            // notification and no refresh.
            if (returnData != null && "ok".equals(returnData.toString())) {
                this.getView().showSuccessNotification("汇总成功");
                // Reloads the list data after the summary form reports success.
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
