/*
 * On audit, marks every message referenced by a bill's jrx_messagenumber entries and copies the
 * bill's attachments to each of them. endOperationTransaction loads each referenced jrx_message,
 * sets its billstatus to "C", copies the bill's abolish mark, date and bill number onto it, and
 * saves it. afterExecuteOperationTransaction sends the bill's attachmentpanel files to the same
 * messages through AttachmentUntil.uploadTargetAttachments. onPreparePropertys requests the bill
 * fields that both hooks read.
 */
package com.torvilix.cbc.abolish.oppplugin;

import com.torvilix.att.AttachmentUntil;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AbolishOp extends AbstractOperationServicePlugIn {
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    super.afterExecuteOperationTransaction(e);
    DynamicObject[] da = e.getDataEntities();
    String key = e.getOperationKey();
    if ("audit".equals(key))
      for (int i = 0, length = da.length; i < length; i++) {
        DynamicObject data = da[i];
        DynamicObjectCollection messagenumber = data.getDynamicObjectCollection("jrx_messagenumber");
        for (DynamicObject mess : messagenumber) {
          // The attachment list depends only on the bill, not on mess, so every referenced message
          // receives the same attachments.
          List<Map<String, Object>> newatt = AttachmentServiceHelper.getAttachments(data.getDataEntityType().getName(), data.getPkValue(), "attachmentpanel");
          if (newatt.size() > 0) {
            // fbasedataid holds the referenced message, and its id is the target record for the
            // upload.
            Object toId = mess.getDynamicObject("fbasedataid").get("id");
            Object fromBillName = "jrx_abolishinform";
            AttachmentUntil.uploadTargetAttachments("jrx_message", toId, (String)fromBillName, newatt);
          } 
        } 
      }  
  }
  
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    String key = e.getOperationKey();
    DynamicObject[] da = e.getDataEntities();
    if ("audit".equals(key))
      for (int i = 0, length = da.length; i < length; i++) {
        DynamicObject data = da[i];
        DynamicObjectCollection messagenumber = data.getDynamicObjectCollection("jrx_messagenumber");
        for (DynamicObject mess : messagenumber) {
          DynamicObject message = BusinessDataServiceHelper.loadSingle(mess.getDynamicObject("fbasedataid")
              .get("id"), "jrx_message");
          message.set("billstatus", "C");
          message.set("jrx_abolishmark", data.get("jrx_abolishmark"));
          message.set("jrx_abolishdate", data.get("jrx_abolishdate"));
          // billno is copied into jrx_abolishexamine, which links the message to this bill by
          // number.
          message.set("jrx_abolishexamine", data.get("billno"));
          // Each message is saved on its own, with one save call per referenced entry.
          SaveServiceHelper.save(new DynamicObject[] { message });
        } 
      }  
  }
  
  /**
   * Both hooks read these fields from the entities passed in, so each field must be requested here
   * to be loaded.
   */
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("jrx_messagenumber");
    fieldKeys.add("jrx_abolishmark");
    fieldKeys.add("jrx_abolishdate");
    fieldKeys.add("billno");
  }
}
