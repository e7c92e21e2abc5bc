/*
 * After a save operation, sets jrx_handlestate to "B" on each saved record and saves it again, one
 * record per call; other operation keys leave the records untouched.
 */
package com.torvilix.cbc.voucher.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherHandlerOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds jrx_handlestate to the loaded fields so it can be set on the data entities after
        // the save.
        fieldKeys.add("jrx_handlestate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("save".equals(key)) {
            for (DynamicObject dynamicObject : dataEntities) {
                dynamicObject.set("jrx_handlestate", "B");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }
}
