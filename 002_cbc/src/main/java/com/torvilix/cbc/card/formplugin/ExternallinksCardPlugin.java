/*
 * Opens the URL held in jrx_textfield as soon as the form creates its data, and opens it again
 * each time the jrx_labelap label is clicked.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 外部链接 动态表单
 */
public class ExternallinksCardPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String url = (String)getModel().getValue("jrx_textfield");
		getView().openUrl(url);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("jrx_labelap");
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control)e.getSource();
		String key = source.getKey();
		// Only clicks on jrx_labelap open the link, and the URL is read from the model at the
		// moment of the click.
		if("jrx_labelap".equals(key)) {
			String url = (String)getModel().getValue("jrx_textfield");
			getView().openUrl(url);
		}
	}
}
