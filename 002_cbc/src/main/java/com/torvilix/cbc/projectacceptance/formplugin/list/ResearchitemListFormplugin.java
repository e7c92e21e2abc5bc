/*
 * Handles two list operations after they run. For associated, it needs exactly one selected row
 * and a successful operation, and then opens jrx_outcomeevaluation as a modal form, passing the
 * selected keys. For supplyfile, it runs modify after a successful operation.
 */
package com.torvilix.cbc.projectacceptance.formplugin.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class ResearchitemListFormplugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        BillList list = (BillList) this.getControl("billlistap");
        // The selected keys are read for every operation, before the operation key is checked.
        Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("associated".equals(operateKey)) {
            // The row count is checked before the operation result, so zero or several selections
            // show the error even when the operation failed.
            if (primaryKeyValues.length != 1) {
                this.getView().showErrorNotification("");
            } else {
                boolean success = e.getOperationResult().isSuccess();
                if (!success) {
                    return;
                }
                // The outcome-evaluation edit plugin loads research items from the id array it
                // receives and copies the first match.
                parameter.setCustomParam("", primaryKeyValues);
                parameter.setFormId("jrx_outcomeevaluation");
                // The callback is tagged with the operate key "associated". This class does not
                // override the close handler, so the modal's return value is not handled here.
                CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);

            }
        }
        if ("supplyfile".equals(operateKey)) {
            boolean success = e.getOperationResult().isSuccess();
            if (success) {
                this.getView().invokeOperation("modify");
            }
        }
    }
}
