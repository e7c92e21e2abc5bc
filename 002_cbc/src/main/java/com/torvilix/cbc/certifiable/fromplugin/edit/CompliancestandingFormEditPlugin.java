/*
 * Bill plugin that seeds a new standing-book document with one jrx_standingbook entry row per work
 * type code, A through G in that order, and sets jrx_worktype on each row. The other overrides
 * only delegate to the base class.
 */
package com.torvilix.cbc.certifiable.fromplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class CompliancestandingFormEditPlugin extends AbstractBillPlugIn {
    private static String[] type = new String[]{"A", "B", "C", "D", "E", "F", "G"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String work : type) {
            //添加分录数据
            int row = this.getModel().createNewEntryRow("jrx_standingbook");
            //添加工作类型
            this.getModel().setValue("jrx_worktype", work, row);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

}
