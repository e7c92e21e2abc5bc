/*
 * Operation plugin whose only hook, after the operation transaction, hands straight to the base
 * class and adds nothing.
 */
package com.torvilix.cbc.deptmanage.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class CompliancePromiseOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}
	

}
