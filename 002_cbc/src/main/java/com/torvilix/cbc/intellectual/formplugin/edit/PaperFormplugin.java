/*
 * Edit form plugin for a paper application bill. It switches must-input on the project and patent
 * number fields as the project source and patent situation change, and it copies the applicant's
 * main organization into jrx_applyfororg. New bills get the current user and that user's
 * organization as defaults. Before save or submit it checks the attachments, and on submit it also
 * checks the patent state; each failed check shows its own message and cancels the operation. On
 * close with jrx_entering set, the jrx_paperflow bill with the same billno has jrx_entering reset
 * to false.
 */
package com.torvilix.cbc.intellectual.formplugin.edit;

import java.util.Date;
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
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PaperFormplugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // Source A makes the project required; any other value drops the requirement and empties
        // the project so that no leftover value is saved.
        if ("jrx_projectsource".equals(name)) {
            Object source = getModel().getValue("jrx_projectsource");
            if (source.equals("A")) {
                TextEdit projectEdit = (TextEdit)getView().getControl("jrx_project");
                // 选择科研项目是必填项
                projectEdit.setMustInput(true);
            } else {
                TextEdit projectEdit = (TextEdit)getView().getControl("jrx_project");
                projectEdit.setMustInput(false);
                getModel().setValue("jrx_project", null);
            }

        }else if ("jrx_patentsituation".equals(name)) {
            // Patent situation A requires a patent number; any other value drops the requirement
            // and clears the number.
            Object patent = getModel().getValue("jrx_patentsituation");
            if (patent.equals("A")) {
                TextEdit patentNumberEdit = (TextEdit)getView().getControl("jrx_patentnumber");
                // 专利申请单号是必填项
                patentNumberEdit.setMustInput(true);
            } else {
                TextEdit patentNumberEdit = (TextEdit)getView().getControl("jrx_patentnumber");
                patentNumberEdit.setMustInput(false);
                getModel().setValue("jrx_patentnumber", null);
            }
        }else if ("jrx_applicant".equals(name)) {
            // 选择申请人那么申请组织要跟着变动
            // 获取选择的用户
            DynamicObject value = (DynamicObject) getModel().getValue("jrx_applicant");
            // Clearing the applicant leaves jrx_applyfororg unchanged here, whereas
            // PatentFormplugin clears it too.
            if (value == null) {
                return;
            }
            String pkValue = value.getPkValue().toString();
            // 根据当前选择的用户查询出这个用户所属的组织id
            long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(pkValue));
            getModel().setValue("jrx_applyfororg", detpID);
        }

    }

    /**
     * 操作提交或保存之前
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        //验证论文资料上传
        if (key.equals("save")||key.equals("submit")) {
            // The patent checks run only on submit, while the attachment checks below run on both
            // save and submit.
            if(key.equals("submit")){
                //验证专利申请情况，申请发表论文前须先申请专利
                String patent = (String) getModel().getValue("jrx_patentsituation");
                //专利申请单号
                String patnumber = (String) getModel().getValue("jrx_patentnumber");
                // Situation A with an empty number and situation B both cancel; any other
                // situation passes.
                if(patent.equals("A")){
                    if(patnumber==null||patnumber.isEmpty()){
                        getView().showErrorNotification("专利申请单号为空！");
                        e.setCancel(true);
                    }
                }else if(patent.equals("B")){
                    getView().showErrorNotification("请先申请专利再申请发表论文！");
                    e.setCancel(true);
                }
            }
            AttachmentPanel control = (AttachmentPanel)getControl("attachmentpanel");
            //获取附件信息
            List<Map<String, Object>> data = control.getAttachmentData();
            // Each failing check calls setCancel on its own without returning, so one attempt can
            // show several error messages.
            if (data.size()==0){
                getView().showErrorNotification("论文资料未上传！");
                e.setCancel(true);
            }
            //如果已完成投稿那么最近几期要求上传
            boolean entering = (boolean) getModel().getValue("jrx_entering");
            if (entering) {
                AttachmentPanel upper = (AttachmentPanel)getControl("jrx_upperiodical");
                //获取附件信息
                List<Map<String, Object>> upperdata = upper.getAttachmentData();
                if (upperdata.size()==0){
                    getView().showErrorNotification("期刊资料未上传！");
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 单据新增触发该事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The request context gives the user id as a string, which is parsed as a long for the
        // organization lookup and also stored as the default applicant.
        String userID = RequestContext.get().getUserId();
        // 查询出这个用户所属的组织id
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // 默认为当前用户
        getModel().setValue("jrx_applicant",userID);
        // 默认为当前用户所属的组织
        getModel().setValue("jrx_applyfororg",detpID);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据是否已投稿来设置期刊，投稿日期必填
        boolean entering = (boolean) getModel().getValue("jrx_entering");
        // Must-input flags are only turned on here and never cleared. While jrx_entering is true,
        // a bind fills an empty publish time with the current time.
        if (entering) {
            TextEdit periodicalEdit = (TextEdit)getView().getControl("jrx_periodical");
            // 选择投稿期刊是必填项
            periodicalEdit.setMustInput(true);
            TextEdit scienceIdeaEdit = (TextEdit)getView().getControl("jrx_scienceidea");
            // 期刊评审意见是必填项
            scienceIdeaEdit.setMustInput(true);
            // 如果已经投稿那么默认投稿日期为当前日期
            if (getModel().getValue("jrx_publishtime") == null) {
                getModel().setValue("jrx_publishtime", new Date());
            }
        }
    }

    /**
     * 当单据关闭时触发该事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 已投稿时重置论文申请流程单中的jrx_entering字段
        boolean entering = (boolean) getModel().getValue("jrx_entering");
        // Runs on every close while jrx_entering is true, whether or not the form was saved; only
        // the first matching jrx_paperflow bill is changed, and nothing is written when none
        // matches.
        if (entering) {
            // 按单据编号找到论文申请流程单，将jrx_entering置为否
            Object billno = getModel().getValue("billno");
            QFilter filter=new QFilter("billno","=",billno);
            // jrx_paperflow 论文申请流程单元数据ID
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_paperflow", "billstatus,jrx_entering", filter.toArray());
            if (load.length > 0) {
                load[0].set("jrx_entering", false);
                SaveServiceHelper.update(load);
            }
        }
    }
}
