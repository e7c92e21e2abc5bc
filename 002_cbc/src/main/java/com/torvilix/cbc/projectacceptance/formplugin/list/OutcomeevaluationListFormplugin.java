/*
 * After a successful supplyfile operation on the outcome-evaluation list, runs the modify
 * operation on the same view.
 */
package com.torvilix.cbc.projectacceptance.formplugin.list;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class OutcomeevaluationListFormplugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // Other operations, and a failed supplyfile, leave the view unchanged.
        if ("supplyfile".equals(key) && result.isSuccess()) {
            this.getView().invokeOperation("modify");
        }
    }
}
