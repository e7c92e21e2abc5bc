/*
 * Handles the file (archive) record form. New records take jrx_filelist from the opener's
 * "currentId" parameter. After binding, a direct SQL query checks whether the current user holds
 * an audited authorization that allows download and lists this file list entry. Without one, every
 * attachment entry's "visible" value is set to "100" and the data is pushed back to the client.
 * Each completed attachment download writes a jrx_fileapplogbill log record. That record depends
 * on registerListener attaching this plugin as the download listener.
 */
package com.torvilix.cbc.file.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//档案信息--编辑插件
public class FileManageEditPlugin extends AbstractFormPlugin implements AttachmentDownloadListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Assumes the custom parameter map is present. When "currentId" is absent or null,
        // jrx_filelist stays empty.
        if(customParams.containsKey("currentId") && customParams.get("currentId")!=null){
            model.setValue("jrx_filelist",customParams.get("currentId"));
        }
    }
// 添加附件下载监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachment = this.getView().getControl("attachmentpanel");
        attachment.addDownloadListener(this);
    }
// 数据绑定到界面后触发
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no jrx_filelist, the authorization check is skipped and the attachments are left
        // untouched.
        if(getModel().getValue("jrx_filelist")!=null) {
            StringBuffer sb = new StringBuffer();
            DynamicObject filelist=(DynamicObject)getModel().getValue("jrx_filelist");
            // SQL:查询当前用户已审核且允许下载的文件授权单，无则隐藏附件
            sb.append(" select 1 from tk_jrx_fileauthorize a  where a.fbillstatus='c' and ");
            // The user id and the file list key are placed into the SQL text as quoted string
            // literals.
            sb.append(" a.fk_jrx_applierld = '").append(RequestContext.get().getUserId()).append("' ");
            sb.append(" and a.fk_jrx_isdownloadflie='1' and exists(select 1 from tk_jrx_fileauthorizelist b ");
            sb.append(" where b.fid=a.fid and b.fbasedataid ='").append(filelist.getPkValue().toString()).append("') ");
            MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_fileauthorize");
            // The query runs on the database route of the jrx_fileauthorize entity, which owns the
            // tk_jrx_fileauthorize tables.
            DBRoute dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
            DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sb.toString());
            // Any single matching row counts as authorized. The data set is closed at once because
            // only its existence matters.
            boolean authorized = ds.hasNext();
            ds.close();
           if(!authorized) {
               AttachmentPanel attachment = this.getView().getControl("attachmentpanel");
               List<Map<String, Object>> attachmentData = attachment.getAttachmentData();
               for (Map<String, Object> attachmentmap : attachmentData) {
                   attachmentmap.put("visible", "100");
               }
               // Changing the maps alone does not reach the browser. The modified list is sent as
               // the panel's "v" property through the client view proxy.
               ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
               cvp.setFieldProperty("attachmentpanel","v",attachmentData);
           }
        }
    }
// 附件下载成功后触发
    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        // Runs once per finished download, so each download adds one separate log bill.
        DynamicObject fileapplogbill = BusinessDataServiceHelper.newDynamicObject("jrx_fileapplogbill");
        // 人员
        DynamicObject user=BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),"bos_user");
        fileapplogbill.set("jrx_person", user);
        // 操作时间
        fileapplogbill.set("jrx_operationtime",new Date());
        // 操作内容 下载档案文件
        fileapplogbill.set("jrx_context", "5");
        // 档案名称
        fileapplogbill.set("jrx_filename",this.getModel().getValue("jrx_name"));
        // 档案编号
        fileapplogbill.set("jrx_filenumber",this.getModel().getValue("billno"));
        // Saved straight away, outside the form's own save, so the log persists even if the
        // archive record is never saved.
        SaveServiceHelper.save(new DynamicObject[] {fileapplogbill});
    }

}
