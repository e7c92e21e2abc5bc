/*
 * Adds an "att_edit" operation button to every attachment panel on a bill form, and opens the
 * chosen attachment in a web-office browser page when that button is clicked. registerListener
 * walks the form's runtime metadata and subscribes this plugin to each attachment panel's
 * operation clicks, downloads and uploads. afterBindData and afterUpload rebuild the panel rows
 * with the edit button and a "visible" value, then push them to the client. attachmentOperaClick
 * finds the clicked row by uid and resolves the file path, either from the panel URL or, when the
 * file-server auth setting is "true", through bos_attachment and the file service. It then opens
 * the editor page with name, parentId and url parameters.
 */
package com.torvilix.cbc.attachment.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AttachmentEditFormPlugin extends AbstractBillPlugIn implements AttachmentOperaClickListener, UploadListener,AttachmentDownloadListener {

    /**
     * Panels are found from form metadata rather than fixed keys, so every AttachmentPanelAp gets
     * listeners; a panel whose control the view does not return (null) is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        MainEntityType mainType = this.getModel().getDataEntityType();
        // The entity name is looked up as a form number to get the form id, and the runtime
        // metadata for that id lists the form's controls.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

        for(ControlAp control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp){
                AttachmentPanel panel = (AttachmentPanel)this.getView().getControl(control.getKey());
                if(panel!=null) {
                    panel.addOperaClickListener(this);
                    panel.addDownloadListener(this);
                    panel.addUploadListener(this);
                }
            }
        }
    }

    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        AttachmentDownloadListener.super.attachmentAfterDownload(evt);
    }

    /**
     * Acts only on the "att_edit" key; other operation keys fall through with no effect.
     */
    @Override
    public void attachmentOperaClick(AttachmentOperaClickEvent e) {
        String operaKey = e.getOperaKey();
        AttachmentPanel att = (AttachmentPanel) e.getSource();
        Map<String,String> attinfo = (Map<String,String>)e.getAttachmentInfo();
        List<Map<String,Object>> atts = att.getAttachmentData();
        if(operaKey.equals("att_edit")){
            // Every panel row whose uid equals the clicked row's uid is processed; the loop does
            // not stop at the first match.
            for(Map<String,Object> map:atts){
                String uid = (String)map.get("uid");
                if(uid.equals(attinfo.get("uid"))){

                    String url = (String)map.get("url");
                    Map<String, Object> params = new HashMap<>(16);
                    // A tempfile download URL marks a row that has not been saved yet; the user is
                    // prompted and the row is skipped.
                    if(url.contains("/tempfile/download.do?configKey")){
                        this.getView().showMessage("请先保存单据");
                        continue;
                    }
                    // With isTalentParam false, only the global system property is consulted, and
                    // a missing property raises KDException, so this setting must always be
                    // defined.
                    String authencode = this.getMcConfig("fileserver.checkauth.enable",false);
                    if("true".equals(authencode)){
                        try {
                            Long attid = Long.parseLong(map.get("attPkId").toString());
                            // Reads FFileId of the attachment record whose id is the row's
                            // attPkId; if no record matches, url keeps the panel URL.
                            DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "FFileId", new QFilter[]{new QFilter("id","=",attid)});
                            if(attachobj != null){
                                Object fileId = attachobj.get("FFileId");
                                String path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileId.toString());
                                // The real path has "?v=1" stripped and is then URL-encoded as
                                // UTF-8, e.g. "/a/b.docx?v=1" becomes "%2Fa%2Fb.docx".
                                url = URLEncoder.encode(removeUrlVersion(String.valueOf(path)), "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            throw new KDException("获取附件路径为空,请检查！");
                        }
                    }
                    // The parameters put below travel to the opened page under the keys type,
                    // name, parentId and url; parentId ties it to this page.
                    WebOfficeBrowserParam w = new WebOfficeBrowserParam("jrx_attachmentedit");
                    params.put("type", "attachment");
                    String name = (String)map.get("name");
                    params.put("name", name);
                    params.put("parentId", this.getView().getPageId());
                    if(!"true".equals(authencode)){
                        String[] partUrl = url.split("/attachment/download\\.do\\?path=/");
                        params.put("url", partUrl[1]);
                    }else{
                        params.put("url", url);
                    }
                    w.setParams(params);
                    String browserUrl = WebOfficeBrowserHelper.buildUrl(w);
                    this.getView().openUrl(browserUrl);
                }
            }
        }
    }

    /**
     * Runs each time data is bound; panels with no rows (null or empty list) are left without the
     * edit button.
     */
    @Override
    public void afterBindData(EventObject e) {
        MainEntityType mainType = this.getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

        for (ControlAp control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
                AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(control.getKey());
                if (panel != null) {
                    List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                    if (panel.getAttachmentData() != null && panel.getAttachmentData().size() > 0) {
                        List<AttachBtnOption> btns = new ArrayList<>();
                        btns.add(new AttachBtnOption("att_edit", new LocaleString("编辑")));
                        panel.addAttachOperaBtn(btns);

                        // Rows are changed in place; the four "1" strings join into "visible" =
                        // "1111" for every row.
                        for (Map<String, Object> attachmentMap : attachmentData) {
                            String visiablePreview = "1";
                            String visiableDownload = "1";
                            String visiableDelete = "1";
                            String visiableRename = "1";
                            attachmentMap.put("visible", new StringBuilder(String.valueOf(visiablePreview)).append(visiableDownload).append(visiableDelete).append(visiableRename).toString());
                        }
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                        // Sends the changed row list to the client under "data", since editing the
                        // maps alone does not reach the browser.
                        clientViewProxy.setEntryProperty(control.getKey(), "data", attachmentData);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful save triggers the refresh, which reloads the bill so panel data is
        // read again after saving.
        if(afterDoOperationEventArgs.getOperateKey().equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if(afterDoOperationEventArgs.getOperateKey().equals("save")){
                this.getView().invokeOperation("refresh");
            }
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        MainEntityType mainType = this.getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

        for (ControlAp control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
                AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(control.getKey());
                if (panel != null) {
                    List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                    if (panel.getAttachmentData() != null && panel.getAttachmentData().size() > 0) {
                        this.getView().updateView(control.getKey());

                        List<AttachBtnOption> btns = new ArrayList<>();
                        btns.add(new AttachBtnOption("att_edit", new LocaleString("编辑")));
                        panel.addAttachOperaBtn(btns);

                        for (Map<String, Object> attachmentMap : attachmentData) {
                            String visiablePreview = "1";
                            String visiableDownload = "1";
                            String visiableDelete = "1";
                            String visiableRename = "1";
                            attachmentMap.put("visible", new StringBuilder(String.valueOf(visiablePreview)).append(visiableDownload).append(visiableDelete).append(visiableRename).toString());
                        }
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                        clientViewProxy.setEntryProperty(control.getKey(), "data", attachmentData);
                    }
                }
            }
        }
    }

    /**
     * Removes only the exact text "?v=1", wherever it occurs; any other version suffix is left in
     * place.
     */
    public static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1","");
    }

    /**
     * Returns a JVM system property. When the global key is missing and isTalentParam is true, it
     * tries "<tenantId>_<key>", e.g. tenant "t1" and key "k" give "t1_k". It throws KDException if
     * no value is found.
     */
    public String getMcConfig(String propertyKey,boolean isTalentParam){
        String returnParamValue = null;
        returnParamValue = System.getProperty(propertyKey);
        // The tenant id is read on every call, even when it is not used, so a RequestContext must
        // be present.
        String tenantId = RequestContext.get().getTenantId();
        if(returnParamValue == null && isTalentParam){
            returnParamValue = System.getProperty(new StringBuilder(String.valueOf(tenantId)).append("_").append(propertyKey).toString());
        }
        if(returnParamValue == null)
            throw new KDException(new StringBuilder("获取mc配置[").append(propertyKey).append("]为空,请检查！").toString());
        return returnParamValue;
    }
}
