/*
 * Checks the submit operation on a list of jrx_paperflow bills, and marks the focused bill as
 * entered after a successful "result" operation. Before submit, each selected row is reloaded by
 * its primary key and its jrx_patentsituation value is checked. "A" needs a non-empty
 * jrx_patentnumber, and "B" is refused outright. The first row that fails shows an error and
 * cancels the whole submit. After "result" succeeds, the focused row of billlistap is reloaded,
 * jrx_entering is set to true and saved, and the view's "modify" operation is invoked.
 */
package com.torvilix.cbc.intellectual.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PaperListplugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source=(FormOperate) e.getSource();
        String key=source.getOperateKey();
        if(key.equals("submit")) {
            ListSelectedRowCollection listSelectedData=source.getListSelectedData();
            // Every selected row is loaded and checked; the first failing row stops the submit.
            for (int i = 0; i < listSelectedData.size(); i++) {
                Object keyValue= listSelectedData.get(i).getPrimaryKeyValue();
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(keyValue, "jrx_paperflow");
                String patent=(String) loadSingle.get("jrx_patentsituation");
                String patnumber=(String) loadSingle.get("jrx_patentnumber");
                // Situations other than "A" and "B" pass with no check. For example, "A" with
                // number "" cancels, while "A" with any non-empty number passes.
                if(patent.equals("A")) {
                    if(patnumber==null || patnumber.isEmpty()) {
                        this.getView().showErrorNotification("专利申请单号为空！");e.setCancel(true);
                    }
                }else if(patent.equals("B")) {
                    this.getView().showErrorNotification("请先申请专利再申请发表论文！");e.setCancel(true);
                }
                // Breaking here means only one notification is shown, even when several selected
                // rows would fail.
                if (e.isCancel()) {
                    break;
                }
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // Other operation keys, and "result" runs that failed, leave the bill untouched.
        if ("result".equals(key)) {
            if (result.isSuccess()) {
                BillList control = (BillList) this.getControl("billlistap");
                //控件对象获取主表id
                Object billid = control.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(billid, "jrx_paperflow");
                loadSingle.set("jrx_entering",true);
                SaveServiceHelper.update(loadSingle);
                // This is invoked only after the update, so "modify" runs once the saved flag is
                // in place.
                this.getView().invokeOperation("modify");
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
