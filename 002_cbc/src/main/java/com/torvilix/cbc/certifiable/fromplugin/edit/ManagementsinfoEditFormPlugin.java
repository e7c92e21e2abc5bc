/*
 * Bill plugin that, before save or submit, writes the names of files uploaded to each of three
 * attachment panels into a paired text field. attkey() supplies the panel-to-text-field mapping.
 * beforeDoOperation walks that mapping and rebuilds each text from the panel's current attachment
 * list.
 */
package com.torvilix.cbc.certifiable.fromplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class ManagementsinfoEditFormPlugin extends AbstractBillPlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source= (FormOperate)e.getSource();
        String key=source.getOperateKey();
        if("save".equals(key)||"submit".equals(key)){
            //文本中展示已上传附件的名称
            Map<String,String> attkey = attkey();
            Set<String> keySet = attkey.keySet();
            for (String att : keySet) {
                // A fresh buffer per panel means each text field lists only its own panel's files.
                // The text is overwritten, not appended, on every save or submit.
                StringBuffer sb=new StringBuffer();
                AttachmentPanel panel = (AttachmentPanel) this.getControl(att);
                List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                for (Map<String, Object> map : attachmentData) {
                    // Each name ends with ";\n". For example, files a.pdf and b.doc give
                    // "a.pdf;\nb.doc;\n", and an empty panel writes an empty string.
                    sb.append(map.get("name")+";\n");
                }
                this.getModel().setValue(attkey.get(att),sb.toString());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * 附件和存放附件名字的文本
     * */
    private Map<String,String> attkey(){
        // A new map is built on every call. Adding a panel means adding one entry here with its
        // text field key.
        Map<String,String> map=new HashMap<>();
        map.put("jrx_releasenoticefile","jrx_releasenoticetext");
        map.put("jrx_managementguide","jrx_systemdocument");
        map.put("jrx_instructor","jrx_logfiles");
        return map;
    }
}
