/*
 * Runs on the "uplevel" operation from the customer archive list. For each selected row it loads
 * the full "jrx_customerarchives" record and copies "jrx_level" from the last row of its
 * "jrx_everyday" entry into "jrx_resultlevel". It then saves that record on its own. A record with
 * no such rows raises an error notification, and the loop goes on to the next row.
 */
package com.torvilix.cbc.archives.formplugin.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArchivesListFormplugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }
    //通过单据列表上的按钮：日常信用等级变更分录的最后信用等级更新到主表上的信用等级
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        if("uplevel".equals(key)){
           for (ListSelectedRow data:listSelectedData){
               DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_customerarchives");

               DynamicObjectCollection everyday = customerarchives.getDynamicObjectCollection("jrx_everyday");
               if(everyday.size()>0){
                   // The last row in the collection is taken as the current level, so the stored
                   // row order decides which change wins.
                   DynamicObject every= everyday.get(everyday.size()-1);
                   customerarchives.set("jrx_resultlevel",every.get("jrx_level"));
                   // Each record is saved as soon as it is updated, so records handled before a
                   // failure stay saved.
                   SaveServiceHelper.save(new DynamicObject[]{customerarchives});
               }else{
                   // The message is shown per record and does not cancel the operation, so other
                   // selected rows are still processed.
                   getView().showErrorNotification(data.getName()+"不存在日常信用等级变更分录！");
               }
           }
        }
    }
}
