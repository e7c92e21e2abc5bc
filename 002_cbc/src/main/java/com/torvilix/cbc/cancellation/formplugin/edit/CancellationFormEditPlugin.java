/*
 * Popup form that, when its confirm button is clicked, passes the selected cause back to the form
 * that opened it and then closes.
 */
package com.torvilix.cbc.cancellation.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CancellationFormEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		Button btnok = this.getView().getControl("btnok");
		// btnok is the only control this class registers, so click below runs for that button.
		btnok.addClickListener(this);
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		Object choice = this.getModel().getValue("jrx_cause");
		
		// 传递返回的数据
		Map<String, Object> map = new HashMap<>();
		// The parent receives the jrx_cause value under key choice and the fixed string confirm
		// under key result. The data is handed back before the view closes.
		map.put("choice", choice);
		map.put("result", "confirm");
		this.getView().returnDataToParent(map);
		this.getView().close();
		
	}
	

}
