/*
 * Operation service plugin for task planning bills whose before-transaction, after-transaction and
 * validator hooks call the base implementations. The before-transaction hook also fetches the
 * entities being operated on and the operation key.
 */
package com.torvilix.cbc.bsp.billplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 任务规划单 操作插件  TaskPlanningOpPlugin
 */
public class TaskPlanningOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        String operationKey = e.getOperationKey();


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * No validators are registered beyond those the base class adds.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }
}
