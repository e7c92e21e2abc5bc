/*
 * Operation plugin for audit-finding conclusions whose two overrides only call the base class,
 * adding no fields for loading and doing no work after the transaction.
 */
package com.torvilix.cbc.auditfind.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/*
* 审计发现结论后处理
* */
public class AuditFindOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys();

    }
}
