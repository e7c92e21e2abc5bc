/*
 * Form plugin for an approval opinion dialog. On new data it copies the caller's "opinion" custom
 * parameter into the text area. The "empty" operation blanks that text, and "notarize" returns the
 * current text to the parent form and then closes the dialog.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 审批意见
 */
public class ZCTApprovalOpinion extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter=this.getView().getFormShowParameter();
        Object param= parameter.getCustomParam("opinion");
        // Without the parameter, the text area keeps its default value.
        if (param!=null){
            this.getModel().setValue("jrx_textareafield",param);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        if ("empty".equals(key)){
            this.getModel().setValue("jrx_textareafield","");
        }else if ("notarize".equals(key)){
            Object value=this.getModel().getValue("jrx_textareafield");
            // The raw field value is returned, so it may be null or empty if nothing was entered.
            // The parent gets it only once close() runs.
            this.getView().returnDataToParent(value);
            this.getView().close();
        }
    }

}
