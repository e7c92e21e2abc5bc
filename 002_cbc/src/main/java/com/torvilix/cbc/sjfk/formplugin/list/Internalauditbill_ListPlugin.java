/*
 * Lets whoever opens the audit-bill list restrict it to one audit type through the custom
 * parameter "value".
 */
package com.torvilix.cbc.sjfk.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 按界面参数value过滤列表的审核类型。
 * 
 */
public class Internalauditbill_ListPlugin extends AbstractListPlugin{
	
	
	@Override
	public void setFilter(SetFilterEvent e) {
		String values = (String) (this.getView().getFormShowParameter().getCustomParam("value"));
		List<QFilter> filterArrayList = e.getQFilters();
		// A null or empty value leaves the list unfiltered. Otherwise jrx_audittype must equal the
		// passed value exactly.
		if (values != null && !values.isEmpty()) {
			filterArrayList.add(new QFilter("jrx_audittype", "=", values));
		}
	}
}
