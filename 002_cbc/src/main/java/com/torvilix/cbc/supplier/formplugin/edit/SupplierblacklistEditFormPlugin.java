/*
 * Edits a blacklist record. A new record takes its jrx_source from the "blacklist" parameter
 * passed by the opening view. On save or submit, the names of all uploaded attachments are written
 * into jrx_attname.
 */
package com.torvilix.cbc.supplier.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description:供应商黑名单编辑插件
 */
public class SupplierblacklistEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // jrx_source stays unset when the parameter is absent or empty.
        String  blacklist = (String) this.getView().getFormShowParameter().getCustomParam("blacklist");
        if(!StringUtils.isEmpty(blacklist)){
            this.getModel().setValue("jrx_source" , blacklist);
        }

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        if("save".equals(key) || "submit".equals(key)){
            AttachmentPanel control = (AttachmentPanel)this.getControl("jrx_attachmentpanelap");
            List<Map<String, Object>> attachmentData = control.getAttachmentData();
            // Names are joined with ";", so files a.pdf and b.doc give "a.pdf;b.doc". With no
            // attachments, name stays null and jrx_attname is set to null.
            String name= null;
            for(Map<String, Object> map: attachmentData){
                if(name == null){
                    name = map.get("name").toString();
                }else{
                    name = name + ";" + map.get("name").toString();
                }
            }
            // The field is set before the operation proceeds, so the joined names become part of
            // the saved data.
            this.getModel().setValue("jrx_attname",name);
        }
    }
}
