/*
 * Before a list operation runs, the "push" operation is stopped unless every selected row has bill
 * status "C". Any other operation key passes through unchanged.
 */
package com.torvilix.cbc.deptmanage.formplugin.list;

import java.util.Iterator;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class ArchivedirectoryListFormPlugin extends AbstractListPlugin {

    /**
     * 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        if ("push".equals(key)){
            // A null selection skips the check entirely, so the push goes ahead.
            if (listSelectedData != null){
                for (ListSelectedRow data : listSelectedData){
                    String status = data.getBillStatus();
                    if ("C".equals(status)){
                        continue;
                    }else {
                        // Cancelling and then returning ends at the first row whose status is not
                        // "C". Only that row's number is reported, even if later rows also fail.
                        e.setCancel(true);
                        this.getView().showErrorNotification(data.getNumber() + "未审核！");
                        return;
                    }
                }
            }
        }
    }
}
