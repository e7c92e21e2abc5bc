/*
 * Shows certification attachments grouped into five entries by certificate type and lets the user
 * download or preview the current row of each. binddata queries every jrx_certification record
 * with enable "1". For each record, the jrx_type code "0" to "4" chooses the entry, and every
 * attachment in the record's jrx_picture panel becomes one row there with name, attachment id and
 * url. binddata runs when new data is created and again when the jrx_refresh label is clicked,
 * after that handler empties all five entries. beforeDoOperation maps ten operation keys onto
 * those entries. Download keys send the current row's url to the view, and getview keys pass its
 * attachment id to openAtt.
 */
package com.torvilix.cbc.card.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

public class RegulationShowFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The jrx_refresh label must exist on the form; its clicks are handled in click below.
        Label refresh=(Label) this.getControl("jrx_refresh");
        refresh.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // binddata only appends rows; here the entries start empty because the data is new.
        binddata();
    }

    private void binddata() {
        //呈现
        QFilter qFilter=new QFilter("enable","=","1");
        DynamicObjectCollection certification = QueryServiceHelper.query("jrx_certification", "id,jrx_type", qFilter.toArray());
        // An empty result leaves all five entries untouched.
        if (certification.size()>0){
            for (DynamicObject cer:certification){
                // Attachments are fetched for every record, even one whose type matches no branch
                // below.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_certification", cer.get("id"), "jrx_picture");
                // Type codes map to entries: "0" management certification, "1" evaluation system,
                // "2" honor, "3" member institution, "4" intellectual property. Any other value
                // adds no rows.
                if(cer.get("jrx_type").equals("0")){
                    attachments.forEach(att->{
                        int rowindex = this.getModel().createNewEntryRow("jrx_manageent");
                        this.getModel().setValue("jrx_managename",att.get("name").toString(),rowindex);
                        // The attachment id stored here is what the matching getview operation
                        // later passes to openAtt.
                        this.getModel().setValue("jrx_manageattid",att.get("attPkId").toString(),rowindex);
                        this.getModel().setValue("jrx_managepath",att.get("url").toString(),rowindex);
                    });
                }else if (cer.get("jrx_type").equals("1")){
                    attachments.forEach(att->{
                        int rowindex = this.getModel().createNewEntryRow("jrx_evaluateent");
                        this.getModel().setValue("jrx_evaluatename",att.get("name").toString(),rowindex);
                        this.getModel().setValue("jrx_evaluateattid",att.get("attPkId").toString(),rowindex);
                        this.getModel().setValue("jrx_evaluatepath",att.get("url").toString(),rowindex);
                    });
                }else if (cer.get("jrx_type").equals("2")){
                    attachments.forEach(att->{
                        int rowindex = this.getModel().createNewEntryRow("jrx_honorent");
                        this.getModel().setValue("jrx_honorname",att.get("name").toString(),rowindex);
                        this.getModel().setValue("jrx_honorattid",att.get("attPkId").toString(),rowindex);
                        this.getModel().setValue("jrx_honorpath",att.get("url").toString(),rowindex);
                    });
                }else if (cer.get("jrx_type").equals("3")){
                    attachments.forEach(att->{
                        int rowindex = this.getModel().createNewEntryRow("jrx_memberent");
                        this.getModel().setValue("jrx_membername",att.get("name").toString(),rowindex);
                        this.getModel().setValue("jrx_memberattid",att.get("attPkId").toString(),rowindex);
                        this.getModel().setValue("jrx_memberpath",att.get("url").toString(),rowindex);
                    });
                }else if (cer.get("jrx_type").equals("4")){
                    attachments.forEach(att->{
                        int rowindex = this.getModel().createNewEntryRow("jrx_ownershippent");
                        this.getModel().setValue("jrx_ownershipname",att.get("name").toString(),rowindex);
                        this.getModel().setValue("jrx_ownershipattid",att.get("attPkId").toString(),rowindex);
                        this.getModel().setValue("jrx_ownershippath",att.get("url").toString(),rowindex);
                    });
                }
            }

        }

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Label source = (Label)e.getSource();
        String key=source.getKey();
        // Only jrx_refresh is handled, and the cast assumes every click reaching this method comes
        // from a Label.
        if(key.equals("jrx_refresh")){
            //刷新
            this.getModel().deleteEntryData("jrx_manageent");
            this.getModel().deleteEntryData("jrx_evaluateent");
            this.getModel().deleteEntryData("jrx_honorent");
            this.getModel().deleteEntryData("jrx_memberent");
            this.getModel().deleteEntryData("jrx_ownershippent");
            binddata();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate source = (FormOperate) e.getSource();
        String key=source.getOperateKey();
        if ("managedownload".equals(key)){
            //管理认证
            int row = this.getModel().getEntryCurrentRowIndex("jrx_manageent");
            String value = (String) this.getModel().getValue("jrx_managepath",row);
            this.getView().download(value);
        } else if ("managegetview".equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_manageent");
            String attid = (String) this.getModel().getValue("jrx_manageattid",row);
            openAtt(attid);
        }else if ("evaluatedownload".equals(key)){
            //评价体系认证
            int row = this.getModel().getEntryCurrentRowIndex("jrx_evaluateent");
            String value = (String) this.getModel().getValue("jrx_evaluatepath",row);
            this.getView().download(value);
        } else if ("evaluategetview".equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_evaluateent");
            String attid = (String) this.getModel().getValue("jrx_evaluateattid",row);
            openAtt(attid);
        }else if ("honordownload".equals(key)){
            //荣誉认证
            int row = this.getModel().getEntryCurrentRowIndex("jrx_honorent");
            String value = (String) this.getModel().getValue("jrx_honorpath",row);
            this.getView().download(value);
        } else if ("honorgetview".equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_honorent");
            String attid = (String) this.getModel().getValue("jrx_honorattid",row);
            openAtt(attid);
        }else if ("memberdownload".equals(key)){
            //会员机构证书
            int row = this.getModel().getEntryCurrentRowIndex("jrx_memberent");
            String value = (String) this.getModel().getValue("jrx_memberpath",row);
            this.getView().download(value);
        } else if ("membergetview".equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_memberent");
            String attid = (String) this.getModel().getValue("jrx_memberattid",row);
            openAtt(attid);
        }else if ("ownershipdownload".equals(key)){
            //知识产权持有证书
            int row = this.getModel().getEntryCurrentRowIndex("jrx_ownershippent");
            String value = (String) this.getModel().getValue("jrx_ownershippath",row);
            this.getView().download(value);
        } else if ("ownershipgetview".equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_ownershippent");
            String attid = (String) this.getModel().getValue("jrx_ownershipattid",row);
            openAtt(attid);
        }
    }
    private void openAtt(String attId) {
        // attId is the bos_attachment primary key as text; it is parsed to a long for the name
        // lookup below.
        if (attId != null) {
            //拼接服务器url
            String domainUrl = UrlService.getDomainContextUrl();

            //拼装得到的服务器文件url：  ip + port + "/attachment/download.do?id=" + attId + "&type=" + AttachmentType;
            String downloadUrl = domainUrl + "/attachment/download.do?id=" + attId + "&type=" + AttachmentType.attachmentpanel.getValue();


            //通过附件id获取文件名
            DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(attId))});
            // A missing attachment record shows the same message as a null id and stops before any
            // address is built.
            if (attachobj == null) {
                this.getView().showMessage("附件异常,刷新后重试!");
                return;
            }
            String fileName = attachobj.getString("fattachmentname");
            // 拼接附件预览需要的服务器地址url
            StringBuilder urlBuilder = new StringBuilder(downloadUrl);
            urlBuilder.append("&wr_filename="); //文件名
            // The file name goes in without its own encoding. Characters such as spaces are
            // encoded only by the whole-URL encoding below, so "a b.pdf" ends up as "a+b.pdf".
            urlBuilder.append(fileName);
            String URL = urlBuilder.toString();

            // 最终文件地址（可直接跳转到这个地址查看该文件）
            String encode = null;
            try {
                // getRealPath converts the download URL through the file service extension, and
                // the encoded result becomes the reader's file parameter.
                encode = URLEncoder.encode(this.getFileServiceExt().getRealPath(URL),"utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();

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
