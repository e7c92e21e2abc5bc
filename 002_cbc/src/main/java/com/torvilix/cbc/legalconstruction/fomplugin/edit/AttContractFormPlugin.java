/*
 * Acts as a dialog. A click on btnok puts the jrx_choice value under "choice" and the attachment
 * list of jrx_attachmentpanelap under "att", returns that map to the parent view, and closes the
 * dialog.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AttContractFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = (Button)this.getView().getControl("btnok");
        // Without this registration, click would never fire for btnok.
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        // The click source is not checked, so this code depends on btnok being the only control
        // registered here.
        super.click(e);
        Object choice = this.getModel().getValue("jrx_choice");
        AttachmentPanel att = (AttachmentPanel)this.getView().getControl("jrx_attachmentpanelap");
        List<Map<String, Object>> attachmentData = att.getAttachmentData();
        Map<String,Object> map = new HashMap<>();
        map.put("choice",choice);
        map.put("att",attachmentData);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
