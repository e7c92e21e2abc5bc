/*
 * Narrows a list by parameters passed in when the list was opened. It also forwards one of those
 * parameters to the bill forms opened from the list. setFilter adds a type IN condition built from
 * whichever of the targettype and targettype1 parameters are non-empty, plus a system-type
 * condition, and beforeShowBill passes the same systemtype on to the opened form.
 */
package com.torvilix.cbc.hierarchy.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HierarchyPlanListFormplgin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Conditions are added to the event's own filter list, so they take effect together with
		// any filters the base class has already set.
		List<QFilter> filterArrayList = e.getQFilters();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		List<String> lists=new ArrayList<>();
		String type = (String) parameter.getCustomParam("targettype") ;
		if(!StringUtils.isEmpty(type)) {
			lists.add(type);
		}
		String type1 = (String) parameter.getCustomParam("targettype1") ;
		if(!StringUtils.isEmpty(type1)) {
			lists.add(type1);
		}
		// When neither type parameter is given, no type condition is added and every type is
		// listed.
		if(lists.size()>0) {
			filterArrayList.add(new QFilter("jrx_type","in",lists));
		}
		String systemtype = (String) parameter.getCustomParam("systemtype") ;
		if(!StringUtils.isEmpty(systemtype)) {
			filterArrayList.add(new QFilter("jrx_systemtype","=",systemtype));
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String systemtype = (String) parameter.getCustomParam("systemtype") ;
		if(!StringUtils.isEmpty(systemtype)) {
			// The opened bill then receives the same systemtype that the list itself was opened
			// with.
			e.getParameter().setCustomParam("systemtype", systemtype);
		}

	}
}
