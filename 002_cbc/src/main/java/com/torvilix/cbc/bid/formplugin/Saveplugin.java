/*
 * Before the save, submit or audit transaction runs, updates the jrx_projectapproval bill whose
 * billno equals each entity's jrx_project. Save and submit set that bill's status to "B" and grade
 * its jrx_projectlevel from the entity's jrx_taxprice; audit sets the status to "C". Entities
 * without a matching approval are skipped.
 */
package com.torvilix.cbc.bid.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Saveplugin extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		if ("save".equals(key)||"submit".equals(key)){
			DynamicObject[] data = e.getDataEntities();
			for (DynamicObject obj : data) {
				String string = obj.getString("billstatus");
				String prono = obj.getString("jrx_project");
				QFilter filter = new QFilter("billno", "in", prono);
				// Only the first matching approval has its status changed.
				DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectapproval","billstatus",filter.toArray());
				if (load.length == 0) {
					continue;
				}
				load[0].set("billstatus","B");
				SaveServiceHelper.update(load);
				BigDecimal price = obj.getBigDecimal("jrx_taxprice");
				// The same filter loads the approval again, this time with jrx_projectlevel.
				DynamicObject[] load2 = BusinessDataServiceHelper.load("jrx_projectapproval","jrx_projectlevel",filter.toArray());
				BigDecimal max = new BigDecimal(5000000);
				BigDecimal min = new BigDecimal(1000000);
				price.compareTo(max);
				price.compareTo(min);
				// Grading: 5,000,000 or more gives A; from 1,000,000 up to below 5,000,000 gives
				// B, for example 3,000,000; anything below 1,000,000, such as 999,999, gives C.
				if (price.compareTo(max)==1||price.compareTo(max)==0){
					load2[0].set("jrx_projectlevel","A");
					SaveServiceHelper.update(load2);
				}else if ( price.compareTo(max)==-1 && price.compareTo(min)==1 ||price.compareTo(min)==0){
					load2[0].set("jrx_projectlevel","B");
					SaveServiceHelper.update(load2);
				}else {
					load2[0].set("jrx_projectlevel","C");
					SaveServiceHelper.update(load2);
				}
			}
		}else if("audit".equals(key)){
			DynamicObject[] data = e.getDataEntities();
			for (DynamicObject obj : data) {
				String string = obj.getString("jrx_project");
				QFilter filter = new QFilter("billno", "in", string);
				DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectapproval","billstatus",filter.toArray());
				if (load.length == 0) {
					continue;
				}
				load[0].set("billstatus","C");
				SaveServiceHelper.update(load);
			}
		}
	}
}
