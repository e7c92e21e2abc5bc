/*
 * Drives a summary form that lists low-value request bills. When it opens, it selects every row of
 * jrx_billlistap. After the actionsum operation it runs createsumbill on the selected bills and
 * then hands control back to the parent form.
 */
package com.torvilix.cbc.lowvalue.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ReqSumFormEditFormplugin extends AbstractFormPlugin {
  /**
   * 打开界面，全选列表内容
   * @param e
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    // Selecting all rows when the form is created means actionsum covers every listed bill unless
    // the user deselects some.
    BillList control =(BillList) this.getControl("jrx_billlistap");
    control.selectAllRows();
  }

  /**
   * 汇总操作后，对选中的申请单执行汇总制单，并返回父界面
   * @param afterDoOperationEventArgs
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
    String key = source.getOperateKey();
    // After actionsum, createsumbill runs on the selected jrx_lowvaluereqbill keys. The parent
    // receives "ok" before the form closes, only when createsumbill succeeds.
    if("actionsum".equals(key)){
      BillList control =(BillList) this.getControl("jrx_billlistap");
      // These are the primary keys of the selected rows; with none selected, an empty array is
      // passed to createsumbill.
      Object[] selectedRows = control.getSelectedRows().getPrimaryKeyValues();
      OperationResult result = OperationServiceHelper.executeOperate("createsumbill", "jrx_lowvaluereqbill", selectedRows, OperateOption.create());
      // On a null or failed result the form stays open and shows the operation messages, and
      // nothing is returned to the parent.
      if (result == null || !result.isSuccess()) {
        this.getView().showOperationResult(result);
        return;
      }
      this.getView().returnDataToParent("ok");
      this.getView().close();
    }
  }
}
