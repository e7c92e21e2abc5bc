/*
 * Stops a push on the selected low-value request records when any of them already has
 * jrx_isrecipients set. Before the operation runs, it reads that flag from the database for each
 * selected row, one row at a time.
 */
package com.torvilix.cbc.lowvalue.formplugin.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LowValueReqBillListFormplugin extends AbstractListPlugin {

    /**
     * 点击下推之前，判断是否是已生成领用单的
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source=(FormOperate)e.getSource();
        String key=source.getOperateKey();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // Operations other than push pass through unchanged.
        if("push".equals(key)){
            for (ListSelectedRow i : listSelectedData) {
                QFilter q1=new QFilter("id","=",i.getPrimaryKeyValue());
                //获取勾选的某一条数据
                DynamicObject jrx_lowvaluereqbill = QueryServiceHelper.queryOne(
                        "jrx_lowvaluereqbill",
                        "jrx_isrecipients",
                        q1.toArray()
                );
                // A selected id that matches no jrx_lowvaluereqbill record is skipped and does not
                // block the push.
                if(jrx_lowvaluereqbill==null) {
                    continue;
                }
                boolean jrx_isrecipients = jrx_lowvaluereqbill.getBoolean("jrx_isrecipients");
                if(jrx_isrecipients){
                    // The first flagged row cancels the whole push, including any unflagged rows.
                    // The return then stops the loop, so only one notification is shown.
                    e.setCancel(true);
                    this.getView().showErrorNotification("已生成领用单，不允许再次生成!");
                    return;
                }
            }
        }
    }
}
