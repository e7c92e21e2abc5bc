/*
 * Edit form plugin for a third-party software test bill. New bills default the applicant and
 * applying organization to the current user and that user's main organization, and a changed
 * applicant recomputes the organization. Save and submit are cancelled with a message when the
 * attachment panel is empty. When jrx_certificate is true, binding makes the test number, draw
 * time and receipt person required, and closing the form resets jrx_certificate to false on the
 * first jrx_thirdparty bill with the same billno.
 */
package com.torvilix.cbc.intellectual.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ThirdpartyFormplugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The string user id from the request context is parsed as a long for the lookup and also
        // stored as the default applicant.
        String userID = RequestContext.get().getUserId();
        // 查询出这个用户所属的组织id
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // 默认为当前用户
        getModel().setValue("jrx_applicant",userID);
        // 默认为当前用户所属的组织
        getModel().setValue("jrx_applyfororg",detpID);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        //验证申请资料上传
        if (key.equals("save")||key.equals("submit")) {
            AttachmentPanel control = (AttachmentPanel)getControl("attachmentpanel");
            //获取附件信息
            List<Map<String, Object>> data = control.getAttachmentData();
            if (data.size()==0){
                getView().showErrorNotification("第三方软件测试申请资料未上传！");
                e.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if ("jrx_applicant".equals(name)) {
            // 选择申请人那么申请组织要跟着变动
            // 获取选择的用户
            DynamicObject value = (DynamicObject) getModel().getValue("jrx_applicant");
            // An empty applicant returns early and leaves the organization as it was.
            if (value == null) {
                return;
            }
            String pkValue = value.getPkValue().toString();
            // 根据当前选择的用户查询出这个用户所属的组织id
            long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(pkValue));
            getModel().setValue("jrx_applyfororg", detpID);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据是否已领取测试证书来设置测试编号、领取日期以及领取人员必填
        boolean entering = (boolean) getModel().getValue("jrx_certificate");
        // The must-input flags are only turned on here and never turned off in this plugin, so
        // they follow the value of jrx_certificate at bind time and not later edits to it.
        if (entering) {
            TextEdit periodicalEdit = (TextEdit)getView().getControl("jrx_testnumber");
            // 测试编号字段必填
            periodicalEdit.setMustInput(true);
            // Draw time and receipt person are taken as FieldEdit rather than TextEdit; only
            // setMustInput is called on them.
            FieldEdit scienceIdeaEdit = (FieldEdit)getView().getControl("jrx_drawtime");
            // 领取时间必填
            scienceIdeaEdit.setMustInput(true);
            FieldEdit jrx_receipt = (FieldEdit)getView().getControl("jrx_receipt");
            // 领取人员必填
            jrx_receipt.setMustInput(true);
        }
    }

    /**
     * 当单据关闭时触发该事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 已领取测试证书时重置单据中的jrx_certificate字段
        boolean entering = (boolean) getModel().getValue("jrx_certificate");
        // 按单据编号找到第三方测试单，将jrx_certificate置为否
        if (entering) {
            Object billno = getModel().getValue("billno");
            QFilter filter=new QFilter("billno","=",billno);
            // The billno of the open form identifies the bill in jrx_thirdparty, and only
            // billstatus and jrx_certificate are requested.
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_thirdparty", "billstatus,jrx_certificate", filter.toArray());
            if (load.length > 0) {
                // Only the first match is changed, even when more than one bill shares the billno.
                load[0].set("jrx_certificate", false);
                SaveServiceHelper.update(load);
            }
        }
    }
}
