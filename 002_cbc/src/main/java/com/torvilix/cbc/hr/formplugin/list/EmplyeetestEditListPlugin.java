/*
 * Reads a custom parameter org holding two organization numbers separated by a comma, limits the
 * list to bills whose jrx_applyorg number matches either one, and passes the first number on to
 * any bill opened from the list.
 */
package com.torvilix.cbc.hr.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class EmplyeetestEditListPlugin extends AbstractListPlugin{
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
		if(!StringUtils.isEmpty(org)) {
			// The split needs at least two parts; for A01,B02 the filter keeps bills from A01 or
			// B02.
			String[] split = org.split(",");
			String org1 = split[0];
			String org2 = split[1];
			QFilter qFilter = new QFilter("jrx_applyorg.number", "=", org1);
			QFilter qFilter2 = new QFilter("jrx_applyorg.number", "=", org2);
			QFilter or = qFilter.or(qFilter2);
			qFilters.add(or);
		}
	}
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
		if(!StringUtils.isEmpty(org)) {
			String[] split = org.split(",");
			// Only split[0] is forwarded, so an opened bill receives just the first organization
			// number.
			e.getParameter().setCustomParam("org", split[0]);
		}
	}
}
