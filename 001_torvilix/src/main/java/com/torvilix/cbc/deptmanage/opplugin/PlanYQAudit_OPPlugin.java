/*
 * Marks every entry row of the selected bills with status C during the audit operation, before the
 * transaction ends. onPreparePropertys is called first and asks the platform to load the entry
 * collection and its status field, so the entities handed to beginOperationTransaction carry those
 * fields. Other operation keys pass through unchanged.
 */
package com.torvilix.cbc.deptmanage.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanYQAudit_OPPlugin extends AbstractOperationServicePlugIn {

	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String opKey = e.getOperationKey();
		// On audit, every entry row is set to status C and the bills are saved within the
		// operation transaction.
		if ("audit".equals(opKey)) {
			DynamicObject[] selectDatas = e.getDataEntities();
			for (DynamicObject item : selectDatas) {
				DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					entry.set("jrx_billstatus", "C");
				}
				// Puts the same collection back on the bill after its rows were changed in place.
				item.set("entryentity", entrys);
			}
			// One save call covers all audited bills after the loop, so rows of bills without
			// entries are simply skipped.
			SaveServiceHelper.save(selectDatas);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are added to the list the platform loads, so the entry rows and status exist
		// when the audit runs.
		List<String>  fieldKeys = e.getFieldKeys();
		fieldKeys.add("entryentity");
		fieldKeys.add("jrx_billstatus");
	}
}
