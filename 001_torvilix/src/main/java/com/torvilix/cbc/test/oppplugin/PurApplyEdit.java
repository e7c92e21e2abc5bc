/*
 * Form plugin for the purchase application that fills kdec_applyorg with the main organization of
 * the logged-in user when a new bill is created.
 */
package com.torvilix.cbc.test.oppplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description: 采购申请编辑插件，新建时带出当前登录人员的主职部门
 */
public class PurApplyEdit extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(PurApplyEdit.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		String userId = RequestContext.get().getUserId();
		// The request context holds the user id as a string, so it is converted to long for the
		// lookup.
		long userMainOrgId = UserServiceHelper.getUserMainOrgId(Long.valueOf(userId));
		logger.info("当前登录人员的主职部门为：" + userMainOrgId);

		getModel().setValue("kdec_applyorg", userMainOrgId);
		super.afterCreateNewData(e);
	}

}
