/*
 * Prefills a bill's jrx_complianceent entry with the attachments of enabled compliance-file
 * records, and downloads an entry row's file on the download operation. afterBindData fills the
 * entry; afterDoOperation reads the path stored there.
 */
package com.torvilix.cbc.deptmanage.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class CompliancepromiseEditFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
	super.afterBindData(e);
	DynamicObjectCollection jrxComplianceent = getModel().getEntryEntity("jrx_complianceent");
	// Filling only when the entry is empty keeps a bill that already has rows, such as a reopened
	// saved one, from getting duplicates.
	if(jrxComplianceent.size()<1) {
	    QFilter filter = new QFilter("enable", "=", "1"); 
	    DynamicObjectCollection jrxUsercompliancefile = QueryServiceHelper.query("jrx_usercompliancefile", "id", filter.toArray());
	    for (DynamicObject file : jrxUsercompliancefile) {
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_usercompliancefile", file.get("id"), "jrx_attachmentpanelap");
		if(attachments!=null && attachments.size()>0) {
		    for (Map<String, Object> map : attachments) {
			// One row per attachment: two enabled records with 3 and 1 attachments give 4 rows,
			// each holding the attachment's name and url.
			int row = getModel().createNewEntryRow("jrx_complianceent");
			getModel().setValue("jrx_filename", map.get("name"),row);
			getModel().setValue("jrx_filepath", map.get("url"),row);
		    }
		}
	    }
	    
	}
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
	super.afterDoOperation(e);
	String key = e.getOperateKey();
	if("download".equals(key)) {
	    // The path comes from the entry's current row; nothing downloads when that row's path is
	    // empty.
	    int row = getModel().getEntryCurrentRowIndex("jrx_complianceent");
	    Object jrxFilepath = getModel().getValue("jrx_filepath",row);
	    if(ObjectUtils.isNotEmpty(jrxFilepath)) {
		this.getView().download(jrxFilepath.toString());
	    }
	}
    }
}
