/*
 * Operation service plugin whose transaction hooks only pass through to the base class or read the
 * operation key and data entities. Its real effect is in onPreparePropertys, which asks the
 * framework to load three more fields of the operated bills.
 */
package com.torvilix.cbc.certifiable.oppplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class ManagementsinfoOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		e.getOperationKey();
		e.getDataEntities();
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		e.getOperationKey();
		e.getDataEntities();
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The framework owns this field key list. Adding to it widens the set of properties loaded
		// for each data entity, so the three keys below can be read by any hook of this operation.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_releasenoticetext");
		fieldKeys.add("jrx_systemdocument");
		fieldKeys.add("jrx_logfiles");
	}

	/**
	 * Builds a new map on each call. Each of three keys is paired with one of the three fields
	 * preloaded above: jrx_releasenoticefile with jrx_releasenoticetext, jrx_managementguide with
	 * jrx_systemdocument, and jrx_instructor with jrx_logfiles.
	 */
	private Map<String, String> attkey() {
		Map<String, String> map = new HashMap<>();
		map.put("jrx_releasenoticefile", "jrx_releasenoticetext");
		map.put("jrx_managementguide", "jrx_systemdocument");
		map.put("jrx_instructor", "jrx_logfiles");
		return map;
	}
}
