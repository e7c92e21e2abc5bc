/*
 * Adds an edit button to every attachment panel on the bill form and opens the chosen attachment
 * in an online office editor page. registerListener reads the form's runtime metadata to find each
 * AttachmentPanelAp and registers this plugin for click, download and upload events on every panel
 * the view resolves. afterBindData and afterUpload walk the same panels. For each non-empty one
 * they add the "att_edit" button, set a visibility flag string on every attachment, and push the
 * changed attachment list back to the client. A click on that button is handled in
 * attachmentOperaClick, and a successful "save" triggers the form's refresh operation.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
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

/**
 * @Description 为附件面板增加“编辑”按钮，点击后通过 WebOffice 打开附件
 */
public class ManAttEditFormPlugin extends AbstractBillPlugIn implements AttachmentOperaClickListener, UploadListener, AttachmentDownloadListener {

    @Override
    public void registerListener(EventObject e) {
        // The runtime form metadata is found by using the entity's name as a form number;
        // afterBindData and afterUpload repeat this same lookup.
        MainEntityType mainType = this.getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
       
        for (ControlAp<?> control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
            	// The null check skips any panel key in the metadata that this view cannot resolve
            	// to a control.
            	AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(control.getKey());
         
                if (panel != null) {
                	panel.addOperaClickListener(this);
                	panel.addDownloadListener(this);
                	panel.addUploadListener(this);
        
                }
            }
        }
    }

    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
    	// Delegates to the interface's default implementation and adds no behavior of its own.
    	AttachmentDownloadListener.super.attachmentAfterDownload(evt);
    }

   

    @Override
    public void attachmentOperaClick(AttachmentOperaClickEvent e) {

        // The operation key, the clicked attachment's info and the panel's full attachment list
        // are read for every operation, but only "att_edit" is acted on below.
        String operaKey=e.getOperaKey();
        AttachmentPanel att=(AttachmentPanel) e.getSource();
        Map<String, String> attinfo=(Map) e.getAttachmentInfo();
        List<Map<String, Object>> atts = att.getAttachmentData();
        
        if(operaKey.equals("att_edit")){
    	
    	// The panel list is scanned for the entry whose uid equals the clicked one. The url and
    	// name are then taken from that panel entry, not from the click event.
    	for(Map<String, Object> map:atts) {
    		
    	
    	    String uid = (String) map.get("uid");
    	    if(uid.equals(attinfo.get("uid"))){
    			String url = (String) map.get("url");
    	 Map<String, Object> params = new HashMap<>(16);
        
        // 临时文件（单据未保存）无法编辑
        if (url.contains("/tempfile/download.do?configKey")) {
        	this.getView().showMessage("请先保存单据");
        	// The loop uses continue instead of return, so the message is shown and no editor
        	// opens for this attachment.
        	continue;
        }
        
        // Everything the editor page needs travels in the params map: type, name, parentId and
        // url.
        WebOfficeBrowserParam w = new WebOfficeBrowserParam("jrx_attachmentedit");
      
        //指定打开格式类型附件
        params.put("type", "attachment");
        //指定文件名称
        String name = (String) map.get("name");
        params.put("name", name);
        //来源表单的pageId
        params.put("parentId", this.getView().getPageId());
        //附件获取
        String[] partUrl = url.split("/attachment/download\\.do\\?path=/");
        // Example: a url ending in "/attachment/download.do?path=/docs/a.docx" splits into two
        // parts, and partUrl[1] is "docs/a.docx", the stored path without its leading slash.
        params.put("url", partUrl[1]);
        

        w.setParams(params);
        // buildUrl turns the parameter object into the address that openUrl then opens in the
        // client.
        String browserUrl= WebOfficeBrowserHelper.buildUrl(w);
        this.getView().openUrl(browserUrl);

    	    }
    	
 
    }
        }
    }

   

    @Override
    public void afterBindData(EventObject e) {
    	MainEntityType mainType = this.getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        for (ControlAp<?> control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
            	AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(control.getKey());
                if (panel != null) {
                   List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                   
                   // Panels with no attachments are skipped entirely, so they get no edit button
                   // and jrx_entryentity is left as it was.
                   if (panel.getAttachmentData() != null && panel.getAttachmentData().size() > 0) {
                	List<AttachBtnOption> btns = new ArrayList<AttachBtnOption>();
                	
                    btns.add(new AttachBtnOption("att_edit", new LocaleString("编辑")));
                    
                    // This places the "att_edit" key that attachmentOperaClick checks for.
                    panel.addAttachOperaBtn(btns);
                   
                    // The entry is cleared before refilling, so it mirrors the current attachment
                    // list. With several non-empty panels, the last one processed decides the
                    // rows.
                    this.getModel().deleteEntryData("jrx_entryentity");
                    for(Map<String, Object> attachmentMap :attachmentData) {
                    	 String visiablePreview = "1"; //预览
                         String visiableDownload = "1"; //下载
                         String visiableDelete = "1"; //删除
                         String visiableRename = "1"; //重命名

                         // The four flags concatenate to "1111", one character each in the order
                         // preview, download, delete, rename, and all are set to 1 here.
                         attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete + visiableRename);
                         
                      
                         // One entry row per attachment records its name and url; toString
                         // requires both keys to be present in the map.
                         int rowindex = this.getModel().createNewEntryRow("jrx_entryentity");
                         this.getModel().setValue("jrx_attname", attachmentMap.get("name").toString(),rowindex);
                         this.getModel().setValue("jrx_atturl", attachmentMap.get("url").toString(),rowindex);
                      
                    }
                    

                   IClientViewProxy clientViewProxy  = this.getView().getService(IClientViewProxy.class);
                   // The modified maps, now carrying the visible flag, are sent to the client as
                   // the panel's data property so the change shows without a reload.
                   clientViewProxy.setEntryProperty(control.getKey(), "data", attachmentData);
                  
                   }
                }

            }
        }
    	
    	
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the "save" operation causes a refresh; every operation still reaches the superclass
        // afterwards.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            this.getView().invokeOperation("refresh");
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
	public void afterUpload(UploadEvent evt) {
    	 MainEntityType mainType = this.getModel().getDataEntityType();
         FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
         for (ControlAp<?> control : formMeta.getItems()) {
             if (control instanceof AttachmentPanelAp) {
             	AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(control.getKey());
                 if (panel != null) {
                
                    List<Map<String, Object>> attachmentData = panel.getAttachmentData();


                    if (panel.getAttachmentData() != null && panel.getAttachmentData().size() > 0) {
                        // The panel view is updated first; the button, the flags and the client
                        // data push then follow, as in afterBindData but without rebuilding
                        // jrx_entryentity.
                        this.getView().updateView(control.getKey());

                        List<AttachBtnOption> btns = new ArrayList<AttachBtnOption>();
                    	
                        btns.add(new AttachBtnOption("att_edit", new LocaleString("编辑")));
                        
                        panel.addAttachOperaBtn(btns);
                     
                       
                        for (Map<String, Object> attachmentMap : attachmentData) {
                            String visiablePreview = "1"; //预览
                            String visiableDownload = "1"; //下载
                            String visiableDelete = "1"; //删除
                            String visiableRename = "1"; //重命名

                            attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete + visiableRename);

                        }
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

                        clientViewProxy.setEntryProperty(control.getKey(), "data", attachmentData);}
                 }

             }
         }
}
    
}
