/*
 * Rejects the operation when any of its records has no attachments in the attachmentpanel field of
 * form jrx_auditproblemrec. Each record is checked as the transaction ends, and a KDBizException
 * is thrown at the first record with none.
 */
package com.torvilix.auditrectification.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AuditRectificationPlugin extends AbstractOperationServicePlugIn {
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("attachmentpanel");
    super.onPreparePropertys(e);
  }
  
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] dataEntities;
    for (int length = (dataEntities = e.getDataEntities()).length, i = 0; i < length; i++) {
      DynamicObject dataEntity = dataEntities[i];
      // Attachments are looked up under the fixed form key jrx_auditproblemrec by the record's
      // primary key, whatever the record's own form is.
      List<Map<String, Object>> inspatt = AttachmentServiceHelper.getAttachments("jrx_auditproblemrec", dataEntity.getPkValue(), "attachmentpanel");
      // Null and an empty list both count as missing. The throw ends the loop, so later records
      // are not checked.
      if (inspatt == null || inspatt.isEmpty())
        throw new KDBizException("\u9644\u5f55\u5b57\u6bb5\u4e3a\u7a7a"); 
    } 
  }
}
