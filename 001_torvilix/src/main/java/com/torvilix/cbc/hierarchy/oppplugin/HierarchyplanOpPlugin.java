/*
 * Operation plugin that writes the current time into the jrx_approvaltime field of each record
 * when the audit operation's transaction ends, then saves those records again. onPreparePropertys
 * adds that field to the loaded properties so it is present on the data entities that
 * endOperationTransaction writes to. The other overrides only call their super methods.
 */
package com.torvilix.cbc.hierarchy.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核时记录审批时间
 */
public class HierarchyplanOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key= e.getOperationKey();
        DynamicObject[] entities= e.getDataEntities();
        // Only the "audit" operation key triggers the stamp; other operations on the same entity
        // pass through unchanged.
        if("audit".equals(key)){
            for(DynamicObject data:entities){
                 data.set("jrx_approvaltime",new Date());
            }
            // The loop only changes the in-memory entities; this one call writes the new time for
            // all of them.
            SaveServiceHelper.save(entities);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_approvaltime");
    }
}
