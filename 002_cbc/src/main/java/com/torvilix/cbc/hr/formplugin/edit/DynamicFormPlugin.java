/*
 * Backs a small dialog. When btnok is clicked, it hands the jrx_reasons text back to the form that
 * opened it, wrapped in a map under the same key, and then closes the dialog.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DynamicFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        HashMap<String, String> hashMap = new HashMap();
        // jrx_reasons is read and converted with toString on every click, before the key is
        // checked, so the field must hold a value whenever a registered control is clicked.
        String value = this.getModel().getValue("jrx_reasons").toString();
        hashMap.put("jrx_reasons", value);
        if ("btnok".equals(key)) {
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }

        super.click(evt);
    }
}
