/*
 * Keeps jrx_principal set to a user in charge of the selected org, and keeps jrx_assessyear_l
 * derived from jrx_assessyear through CBDUtils.formatDate. Both run once when a new record is
 * created and again when their source field changes, while the other overrides only delegate to
 * the base class.
 */
package com.torvilix.cbc.per.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PerformanceFormplugin extends AbstractFormPlugin{
	
	
	public void afterCreateNewData(EventObject e) { 
		super.afterCreateNewData(e);
		getInchargeUser();
		CBDUtils.formatDate(this.getModel(), "jrx_assessyear", "jrx_assessyear_l");
	}
	
	public void getInchargeUser() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (org != null) {
			// Finds users with an entry row whose department is the org and that is marked in
			// charge; the first returned id is used, and an empty result or a missing org clears
			// the principal.
			QFilter filter = new QFilter("entryentity.dpt", "=", org.getPkValue());
			filter.and(new QFilter("entryentity.isincharge", "=", Boolean.TRUE));
			DynamicObjectCollection queryOne = QueryServiceHelper.query("bos_user", "id,name", filter.toArray());
			if (!queryOne.isEmpty()) {
				this.getModel().setValue("jrx_principal", queryOne.get(0).get("id"));
			} else {
				this.getModel().setValue("jrx_principal", null);
			}
		} else {
			this.getModel().setValue("jrx_principal", null);
		}
	}
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only changes to org and jrx_assessyear are handled; other fields pass through untouched.
		if("org".equals(name)) {
			getInchargeUser();
		}else if("jrx_assessyear".equals(name)) {
			CBDUtils.formatDate(this.getModel(), "jrx_assessyear", "jrx_assessyear_l");
		}
	}
	
	public void registerListener(EventObject e) { 
		
		super.registerListener(e);
	}
 
	
	  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	       super.beforeDoOperation(e); 
	  }
 
	public void afterDoOperation(AfterDoOperationEventArgs d) {
		super.afterDoOperation(d); 
	}
	
	  public void click(EventObject evt) {
	       super.click(evt); 
	  }

}
