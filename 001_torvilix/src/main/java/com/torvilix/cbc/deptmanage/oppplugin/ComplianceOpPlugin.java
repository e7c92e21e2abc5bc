/*
 * Fills in signing details on bills when the sign operation runs. onPreparePropertys makes the
 * platform load the signer, signatory and both date fields. After the transaction each signed bill
 * gets its signatory copied from the signer when one is set, and both date fields are stamped with
 * the current time. Then it is saved. Other operation keys leave the bills untouched.
 */
package com.torvilix.cbc.deptmanage.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ComplianceOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String>  fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_signer");
		fieldKeys.add("jrx_signatory");
		fieldKeys.add("jrx_signdate");
		fieldKeys.add("jrx_dateofsigning");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] objects = e.getDataEntities();
		if("sign".equals(key)) {
			//签署时，将签署人回填到签字人，并回填签署日期
			for(DynamicObject object : objects) {
				// With no signer the existing signatory is kept unchanged rather than cleared.
				if(object.getDynamicObject("jrx_signer") != null) {
					object.set("jrx_signatory", object.getDynamicObject("jrx_signer"));
				}
				// Two separate Date objects are created, so the two fields can differ by a few
				// milliseconds.
				object.set("jrx_signdate", new Date());
				object.set("jrx_dateofsigning", new Date());
				// Each bill is saved on its own call after the operation transaction, so a failure
				// on one bill does not undo bills already saved.
				SaveServiceHelper.save(new DynamicObject[] {object});
			}
		}
	}
}
