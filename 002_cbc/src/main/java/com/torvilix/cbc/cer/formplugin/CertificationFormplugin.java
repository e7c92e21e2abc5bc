/*
 * Edit-form plugin for a certification record. On every property change, not only changes to the
 * type or warning fields, it re-evaluates whether the register number and advance-warning fields
 * are required, and clears them when they are not. Save and submit are cancelled unless at least
 * one picture is attached. Otherwise the record is marked enabled before the operation proceeds.
 */
package com.torvilix.cbc.cer.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CertificationFormplugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String type =(String) this.getModel().getValue("jrx_type");
        // Type "4" is the only value that makes the register field required. Any other value,
        // including null, clears both the sort and register values.
        if ("4".equals(type)){
            TextEdit plan=(TextEdit)this.getView().getControl("jrx_register");
            plan.setMustInput(true);
        }else{
            TextEdit plan=(TextEdit)this.getView().getControl("jrx_register");
            plan.setMustInput(false);
            this.getModel().setValue("jrx_sort",null);
            this.getModel().setValue("jrx_register",null);
        }
        // The checkbox value is unboxed, so jrx_earlywaring must hold a non-null Boolean here.
        Boolean ear=(Boolean) this.getModel().getValue("jrx_earlywaring");
        if (ear){
            TextEdit plan=(TextEdit)this.getView().getControl("jrx_warninadvance");
            plan.setMustInput(true);
        }else{
            TextEdit plan=(TextEdit)this.getView().getControl("jrx_warninadvance");
            plan.setMustInput(false);
            this.getModel().setValue("jrx_warninadvance",null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source=(FormOperate)e.getSource();
        String key=source.getOperateKey();
        if (key.equals("save") || key.equals("submit")){

                // The panel's attachment list reflects the files uploaded on this form. An empty
                // list cancels the operation before it runs.
                AttachmentPanel control=(AttachmentPanel)this.getControl("jrx_picture");
                List<Map<String, Object>> data=control.getAttachmentData();
                if (data.size()==0){
                    this.getView().showErrorNotification("资质证照未上传！");
                    e.setCancel(true);
                    return;
                }
                // This is reached only when attachments exist, so enable is set to "1" just before
                // the save or submit proceeds.
                this.getModel().setValue("enable","1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs d) {
        super.afterDoOperation(d);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
