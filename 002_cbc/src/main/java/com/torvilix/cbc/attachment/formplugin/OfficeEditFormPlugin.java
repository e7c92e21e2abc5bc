/*
 * Hosts the WebOffice control "jrx_webofficeap" and opens the document whose name and url arrive
 * as the page's custom parameters, with changes tracked under the current user's name. Eight
 * buttons are dispatched through click: one saves, one closes, and six hide or show the control's
 * toolbar, title bar or menu bar. When the control uploads a file, afterUpload passes the
 * temp-file URL to uploadTempFile. That method copies the temp-file content into the attachment
 * file service at the document's original path and evicts the temp entry. A "manual" flag in the
 * shared "customRegion" cache hides tab jrx_tabap once and is then removed.
 */
package com.torvilix.cbc.attachment.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

public class OfficeEditFormPlugin extends AbstractFormPlugin implements UploadListener{
    private static final Log logger = LogFactory.getLog(OfficeEditFormPlugin.class);
    //初始化函数  环境 事件 等
    @Override
    public void registerListener(EventObject e) {
        //上传事件
        super.registerListener(e);
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        // Subscribing here is what routes the control's uploads to afterUpload.
        webOffice.addUploadListener(this);

        this.addClickListeners(new String[]{"jrx_btnok","jrx_btn_close","jrx_btn_set_toolbars","jrx_btn_set_titlebar","jrx_btn_set_menubar",
                "jrx_btn_set_toolbars_t","jrx_btn_set_titlebar_t","jrx_btn_set_menubar_t"});
    }

    //数据绑定之后 控件初始化事件
    @Override
    public void afterBindData(EventObject e) {
        //初始化 获取用户名, 文件地址 ,文件名
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // The flag is removed as soon as it is honoured, so only the next page bound after it is
        // set hides the tab.
        String ma = (String)cache.get("manual");
        if(ma!=null && ma.equals("manual")){
            //隐藏页签
            this.getView().setVisible(false, new String[]{"jrx_tabap"});
            cache.remove("manual");
        }
        try {
            WebOffice webOffice = (WebOffice)this.getControl("jrx_webofficeap");
            String userName=	RequestContext.get().getUserName();
            Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
            // The name is URL-encoded as UTF-8, so a space becomes "+", e.g. "a b.docx" becomes
            // "a+b.docx".
            String name = URLEncoder.encode(paramMap.get("name").toString(),"utf-8");
            String url= paramMap.get("url").toString();
            url = UrlService.getAttachmentFullUrl(url);
            // Keeps everything before the last "/" of the full URL and appends the encoded name,
            // e.g. ".../dir/old.docx" opens ".../dir/a+b.docx"; the URL must contain a "/".
            String url2 = url.substring(0, url.lastIndexOf("/"));
            webOffice.openAll(url2+"/"+name, name);
            // Edits are tracked under the current user's name, and all existing traces are
            // displayed.
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            webOffice.showAllTraces(true);
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
        }
    }

    //事件之前
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void click(EventObject evt) {
        // Only Button sources are dispatched by key; super.click runs for every event regardless.
        if (evt.getSource() instanceof Button) {
            Control ctrl = (Control) evt.getSource();
            switch (ctrl.getKey()) {
                case "jrx_btnok":
                    saveDoc();
                    break;

                case "jrx_btn_close":
                    close();
                    break;

                case "jrx_btn_set_toolbars": //隐藏工具栏
                    setToolbars();
                    break;
                case "jrx_btn_set_titlebar": //隐藏标题栏
                    setTitlebar();
                    break;
                case "jrx_btn_set_menubar": //隐藏菜单栏
                    setMenubar();
                    break;
                case "jrx_btn_set_toolbars_t": //显示工具栏
                    setToolbars_t();
                    break;
                case "jrx_btn_set_titlebar_t": //显示标题栏
                    setTitlebar_t();
                    break;
                case "jrx_btn_set_menubar_t": //显示菜单栏
                    setMenubar_t();
                    break;
            }
        }
        super.click(evt);
    }

    /**
     * Saves under the raw, unencoded name from the custom parameters, unlike afterBindData, which
     * encodes it.
     */
    public void saveDoc(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        String name = paramMap.get("name").toString();
        webOffice.save(name);
    }

    /**
     * Switches tracking to edit mode for the current user; show_false below switches it off with
     * NO_TRACE.
     */
    private void show(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setTrackingMode(RequestContext.get().getUserName(),WebOfficeTrackingType.TRACKING_EDIT);

    }
    private void show_false(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setTrackingMode(RequestContext.get().getUserName(),WebOfficeTrackingType.NO_TRACE);
    }
    /**
     * Closes the document inside the control before closing the page itself.
     */
    private void close(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.close();
        this.getView().close();
    }

    private void setToolbars(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setToolbars(false);
    }

    private void setTitlebar(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setTitlebar(false);
    }

    private void setMenubar(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setMenubar(false);
    }

    private void setToolbars_t(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setToolbars(true);
    }

    private void setTitlebar_t(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setTitlebar(true);
    }

    private void setMenubar_t(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        webOffice.setMenubar(true);
    }
    /**
     * Displays the traces made by the current user.
     */
    private void showTracking(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        String userName=	RequestContext.get().getUserName();
        webOffice.showTracesBy(userName, true);
    }
    private void showTracking_false(){
        WebOffice webOffice =(WebOffice)this.getControl("jrx_webofficeap");
        String userName=	RequestContext.get().getUserName();
        webOffice.showTracesBy(userName, true);
    }

    //上传事件
    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is used, so the event must carry at least one URL.
        Object[] urls = evt.getUrls();
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        String name = paramMap.get("name").toString();
        paramMap.get("type").toString();
        String filepath = ((Map)urls[0]).get("url").toString();
        Map<String, String> uploadDataMap = null;
        // The uploaded temp URL is passed both as the source URL and as the filePath recorded in
        // the result; the target path is the url custom parameter.
        uploadDataMap = uploadTempFile(filepath,paramMap.get("url").toString(),filepath,name);

        // uploadTempFile returns a new map on every normal return, so the notification shows
        // whenever it completes without throwing.
        if(uploadDataMap!=null) {
            this.getView().showSuccessNotification("附件保存成功");
        }
    }

    /**
     * Only URLs containing "tempfile" are moved: the content is read from TempFileCache, uploaded
     * to the attachment file service, and the stored path replaces url in the result. Any other
     * URL is returned unchanged together with fileName and filePath.
     */
    public static Map<String, String> uploadTempFile(String url, String docurl, String filePath, String fileName) {
        Map<String, String> dataMap = new HashMap();
        String turl = "";
        if (url.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = null;
            if (StringUtils.isNotBlank(docurl)) {
                try {
                    // Decodes the target path, e.g. "%2Fa%2Fb.docx" becomes "/a/b.docx", so the
                    // upload goes to the plain path.
                    docurl = URLDecoder.decode(docurl, "utf-8");
                    fileItem = new FileItem(fileName, docurl, in);
                    String path = docurl;
                    String utf8FileName = fileName;

                    utf8FileName = URLDecoder.decode(utf8FileName, "utf-8");
                } catch (UnsupportedEncodingException encodingException) {
                    logger.error(encodingException);
                }

                // Tells the file service not to create a new file when one already exists at the
                // path, so the edited content goes to that same path.
                fileItem.setCreateNewFileWhenExists(false);
            }

            logger.info("upload file:{}", docurl);
            turl = service.upload(fileItem);
            try {
                // The stream is closed after the upload; a close failure is only logged and does
                // not stop the eviction.
                in.close();
            } catch (IOException ioException) {
                logger.error(ioException);
            }
            // The temp-file entry is evicted once its content has been uploaded.
            cache.remove(url);
            url = turl;
        }

        dataMap.put("filename", fileName);
        dataMap.put("filepath", filePath);
        dataMap.put("url", url);
        return dataMap;
    }

}
