/*
 * Fills a form from the jrx_opermanual record whose billno is "No.1" and lets the user download or
 * preview its attachments. On new data it copies that record's jrx_operation base data ids into
 * jrx_attachmentfield. It also lists each attachment of the record's "attachmentpanel" as a
 * jrx_entryentity row holding name and url. Before the "download" or "getview" operation it reads
 * the first selected row. Download sends the row's url to the view, while getview finds
 * attachments by name and opens each match through openAtt. openAtt turns an attachment id into an
 * external reader address.
 */
package com.torvilix.cbc.card.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

public class ManualEditFormPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Used only on the encoding error paths in openAtt.
     */
    private static  Log logger = LogFactory.getLog(ManualEditFormPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //给字段赋值
        QFilter qFilter=new QFilter("billno","=","No.1");
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_opermanual", "id,jrx_operation", qFilter.toArray());
        if (loadSingle!=null){
            List<Long>  lists=new ArrayList<>();
            DynamicObjectCollection operation = loadSingle.getDynamicObjectCollection("jrx_operation");
            // Each jrx_operation row holds its base data under fbasedataId; the ids are collected
            // so the field can be set from an id array.
            operation.forEach(op->lists.add(op.getDynamicObject("fbasedataId").getLong("id")));

            this.getModel().setValue("jrx_attachmentfield",lists.toArray());

            // Each attachment map supplies the name and url shown in one entry row.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_opermanual", loadSingle.get("id"), "attachmentpanel");

            attachments.forEach(att -> {

                int rowindex = this.getModel().createNewEntryRow("jrx_entryentity");
                this.getModel().setValue("jrx_explain",att.get("name").toString(),rowindex);
                this.getModel().setValue("jrx_path",att.get("url").toString(),rowindex);
            });
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers nothing beyond the superclass.
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        EntryGrid entrygrid = (EntryGrid)this.getControl("jrx_entryentity");
        // Without a selected row neither operation does anything, and the operation itself is not
        // cancelled.
        int[] nums=entrygrid.getSelectRows();
        if (nums == null || nums.length == 0) {
            return;
        }
        String operateKey=source.getOperateKey();
        if ("download".equals(operateKey)){
            // Only the first selected row is used, even when several are selected.
            String value = (String) this.getModel().getValue("jrx_path",nums[0]);
            this.getView().download(value);
        }else if("getview".equals(operateKey)){
            QFilter qFilter=new QFilter("billno","=","No.1");
            // The record is reloaded on every getview, so the attachments listed are the current
            // ones rather than those present when the form opened.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_opermanual", "id,jrx_operation,jrx_entryentity,jrx_attname,jrx_atturl", qFilter.toArray());
            if (loadSingle == null) {
                return;
            }
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_opermanual", loadSingle.get("id"), "attachmentpanel");
            Object name = this.getModel().getValue("jrx_explain", nums[0]);
            String type = null;
            for (Map<String,Object> map:attachments) {
                // Matching is by file name. Every attachment sharing the row's name gets its own
                // openAtt call, and none opens if no name matches.
                if (name.equals(map.get("name"))) {
                    openAtt(map.get("attPkId").toString());

                }
            }
        }
    }
    private void openAtt(String attId) {
        // Example: attId "123" yields domainUrl + "/attachment/download.do?id=123&type=" followed
        // by the attachmentpanel type value. attId must parse as a long for the lookup.
        if (attId != null) {
            //拼接服务器url
            String domainUrl = UrlService.getDomainContextUrl();

            //拼装得到的服务器文件url：  ip + port + "/attachment/download.do?id=" + attId + "&type=" + AttachmentType;
            String downloadUrl = domainUrl + "/attachment/download.do?id=" + attId + "&type=" + AttachmentType.attachmentpanel.getValue();


            //通过附件id获取文件名
            DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(attId))});
            String fileName = attachobj.getString("fattachmentname");
            // 拼接附件预览需要的服务器地址url
            StringBuilder urlBuilder = new StringBuilder(downloadUrl);
            urlBuilder.append("&wr_filename="); //文件名
            String encodedName = fileName;
            try {
                // The name is UTF-8 URL-encoded, so "a b.pdf" becomes "a+b.pdf". If encoding
                // fails, the raw name is kept.
                encodedName = URLEncoder.encode(fileName, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                logger.error("URL转换异常："+e1.getMessage());
            }
            urlBuilder.append(encodedName);
            String URL = urlBuilder.toString();

            // 最终文件地址（可直接跳转到这个地址查看该文件）
            String encode = null;
            try {
                // The built URL is passed through the default file service extension's
                // getRealPath. The result is encoded as a whole because it becomes the value of
                // the reader's file parameter.
                encode = URLEncoder.encode(this.getFileServiceExt().getRealPath(URL),"utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                logger.error("URL转换异常："+e1.getMessage());
            }
            String path="http://203.0.113.10:8080/web-reader/reader?file="+encode;
            //打开跳转
            this.getView().openUrl(path);
        } else {
            this.getView().showMessage("附件异常,刷新后重试!");
        }
    }


    /**
     * A new lookup through the factory on each call; nothing is cached in the plugin.
     */
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }

}
