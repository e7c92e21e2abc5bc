/*
 * Drives the plan report approval form. Creation hides the process-over field, sets the org to the
 * current user's main organization and derives the company from that org. Changing the org
 * re-derives the company, which in turn bounds the law list offered by the approval-content F7.
 * Clicking the contract number opens the contract list, and its callback copies the number, name
 * and counterparty product back into the form. The three approver checkboxes open a user list
 * whose callback writes user ids into jrx_departmentspeople. Callbacks are told apart by the
 * action ids "contractinfo" and "user", which must match the ids given when each list is opened.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 计划报批报建审批类
 */
public class Planreportapprova_FormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Both hooks are needed. The F7 listener lets beforeF7Select filter the law list, and the
     * click listener makes the contract number field raise click events.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit jrx_approvalcontent = this.getView().getControl("jrx_approvalcontent");
        jrx_approvalcontent.addBeforeF7SelectListener(this);
        this.addClickListeners("jrx_contractno");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only jrx_contractno is registered for clicks here, so no other key opens anything.
        String key = source.getKey();
        /**
         * 合同编号弹页面，带出多个信息
         */
        if (key.equals("jrx_contractno")) {
            // Opens the jrx_contractinfo list; its selection returns through closedCallBack under
            // the action id "contractinfo".
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_contractinfo", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "contractinfo"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        /**
         * 合同弹页面带出信息
         */
        if (actionId.equals("contractinfo")) {
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select != null) {
                // Each selected row overwrites the same three fields, so if several rows come
                // back, the values of the last one remain. jrx_bproduct.name reads the product
                // name through the referenced record.
                for (ListSelectedRow listRow : select) {
                    DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(listRow.getPrimaryKeyValue(), "jrx_contractinfo");
                    this.getModel().setValue("jrx_contractno",contractinfo.get("number"));//合同编号
                    this.getModel().setValue("jrx_contractname",contractinfo.get("name"));//合同名称
                    this.getModel().setValue("jrx_theirproducts",contractinfo.get("jrx_bproduct.name"));//对方产品
                }
            }
        }
        /**
         * 将用户数据绑定相关部门人员字段
         */
        else if("user".equals(actionId)){
            // All three approver checkboxes reuse this callback, so whichever one opened the list,
            // the chosen ids land in jrx_departmentspeople. Each user is loaded and its id is read
            // as a string. When no selection comes back, the field is cleared.
            ListSelectedRowCollection select =(ListSelectedRowCollection) e.getReturnData();
            if(select!=null){
                List<String> list = new ArrayList<>();
                for(ListSelectedRow listRow :select){
                    DynamicObject user = BusinessDataServiceHelper.loadSingle(listRow.getPrimaryKeyValue(), "bos_user");
                    list.add(user.getString("id"));
                }
                this.getModel().setValue("jrx_departmentspeople",list.toArray());
            }else {
                this.getModel().setValue("jrx_departmentspeople",null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field is hidden by default; only an approval content whose category is named "其他"
        // shows it again.
        this.getView().setVisible(false,"jrx_processover");
        /**
         * 根据用户自动带出部门
         */
        Long userID = RequestContext.get().getCurrUserId();
        // 获取当前人所属主组织
        long detpID = UserServiceHelper.getUserMainOrgId(userID);
        // The org has to be set before company() runs, because company() reads the org back from
        // the model.
        this.getModel().setValue("org",detpID);
        company();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The first three checks run independently of each other; the last three branches are
        // exclusive, since only one property name can match.
        String name = e.getProperty().getName();
        /**
         * 申请部门变化则更新公司
         */
        if (name.equals("org")){
            company();
        }
        /**
         * 如果用户改变了事物分类，但是之前有添加法律法规，则删除之前选的
         */
        if (name.equals("jrx_lawruleclass")){
            DynamicObject approvalcontent = (DynamicObject) this.getModel().getValue("jrx_approvalcontent");
            DynamicObject lawruleclass = (DynamicObject) this.getModel().getValue("jrx_lawruleclass");
            // The chosen law is cleared only when both values are present and the law carries a
            // category whose id differs from the new class; a law with no category is kept. For
            // example, a law in category 5 stays when class 5 is chosen and is removed when class
            // 7 is chosen.
            if (approvalcontent!=null&&lawruleclass!=null) {
                //法律法规的事物分类
                DynamicObject managesort = approvalcontent.getDynamicObject("jrx_managesort");
                if (managesort != null) {
                    //如果法律法规事物分类的ID不等于事物分类表单ID，则删除之前添加的
                    if (!managesort.get("id").equals(lawruleclass.get("id"))) {
                        this.getModel().setValue("jrx_approvalcontent", null);
                    }
                }
            }
        }
        /**
         * 拿取分类名称
         * 如果分类等于“其他”，则字段可见
         */
        if (name.equals("jrx_approvalcontent")){
            DynamicObject value = (DynamicObject) this.getModel().getValue("jrx_approvalcontent");
            // The field is hidden first, so clearing the content or picking a law from another
            // category hides it again.
            this.getView().setVisible(false,"jrx_processover");
            if (value != null){
                //拿到法律法规的事物分类
                DynamicObject glClassify = value.getDynamicObject("jrx_managesort");
                //分类名称
                String glname = glClassify == null ? null : glClassify.getString("name");
                //如果分类等于其他，则显示
                if ("其他".equals(glname)){
                    this.getView().setVisible(true,"jrx_processover");
                }
            }
        }
        /**
         * 多选对应多人/相关部门人员审批时弹出用户信息
         */
        if ("jrx_departments".equals(name)){
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // The people parameter comes from whoever opened this form; a form opened without it
            // never shows the user list.
            Object people = parameter.getCustomParam("people");
            boolean departments = (boolean) this.getModel().getValue("jrx_departments");
            // The list opens only when the box is ticked and the people parameter equals "people".
            // Unticking opens nothing and leaves earlier selections in place.
            if (departments&&"people".equals(people)){
                // Opens a bos_user list in a 1000 by 600 window; its selection comes back under
                // the action id "user".
                ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bos_user", true, 0, true);
                StyleCss styleCss=new StyleCss();
                styleCss.setWidth("1000");//宽
                styleCss.setHeight("600");//高
                createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
                createShowListForm.setCaption("选择相关部门审批人员");
                createShowListForm.setCloseCallBack(new CloseCallBack(this,"user"));
                this.getView().showForm(createShowListForm);
            }
        }else if ("jrx_person".equals(name)){
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object people = parameter.getCustomParam("people");
            // Same flow as the departments box; only the property read and the caption differ.
            boolean departments = (boolean) this.getModel().getValue("jrx_person");
            if (departments&&"people".equals(people)){
                ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bos_user", true, 0, true);
                StyleCss styleCss=new StyleCss();
                styleCss.setWidth("1000");//宽
                styleCss.setHeight("600");//高
                createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
                createShowListForm.setCaption("选择相关审批人员");
                createShowListForm.setCloseCallBack(new CloseCallBack(this,"user"));
                this.getView().showForm(createShowListForm);
            }
        }else if ("jrx_leaders".equals(name)){
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object people = parameter.getCustomParam("people");
            // Same flow again for the leaders box, with the same caption as the person box.
            boolean departments = (boolean) this.getModel().getValue("jrx_leaders");
            if (departments&&"people".equals(people)){
                ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bos_user", true, 0, true);
                StyleCss styleCss=new StyleCss();
                styleCss.setWidth("1000");//宽
                styleCss.setHeight("600");//高
                createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
                createShowListForm.setCaption("选择相关审批人员");
                createShowListForm.setCloseCallBack(new CloseCallBack(this,"user"));
                this.getView().showForm(createShowListForm);
            }
        }
    }

    /**
     * 弹出法律法规的F7弹出框
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        /**
         * 默认为公司，当法律法规所属公司为用户所属公司则显示用户可以添加
         *  获取下级
         */
        String fieldKey = e.getProperty().getName();
        // Limits the law F7. When org and company are set, the law's creating org must be the
        // company or one of its subordinates. When a class is set, its category must match. Both
        // conditions are ANDed, and a null filter leaves the list unfiltered.
        if ("jrx_approvalcontent".equals(fieldKey)) {
            //获取申请人所属公司
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("jrx_company");
            List<Long> orgid = new ArrayList<>();
            // allOrgs stays null when no company is set, and then no organization condition is
            // added even if org has a value.
            List<Long> allOrgs = null;
            if (createorg != null) {
                //拿到ID
                orgid.add(createorg.getLong("id"));
                //拿到createorg下面的子级
                allOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgid, true);
            }
            //获取字段
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            //拿到申请部门字段
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = null;
            //如果不为空，则筛选
            if (org != null && allOrgs != null) {
                //法律法规的创建组织须在公司及其下级组织内
                qFilter = new QFilter("jrx_createorg.id", "in", allOrgs);
            }
            //用户所选分类查询对应的法律法规
            DynamicObject lawruleclass = (DynamicObject) this.getModel().getValue("jrx_lawruleclass");
            //不为空
            if (lawruleclass != null) {
                //如果为空则赋值，不为空则与之前的条件过滤
                if (qFilter == null) {
                    // The class id is passed as a single value to the in operator, so only laws
                    // whose category id equals the chosen class match.
                    qFilter = new QFilter("jrx_managesort.id", "in", lawruleclass.get("id"));
                } else {
                    qFilter.and(new QFilter("jrx_managesort.id", "in", lawruleclass.get("id")));
                }
            }
            //过滤条件
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 申请部门变化则更新为当前公司
     */
    private void company() {
        // Looks up the company above the org and stores its id in jrx_company. With no org, the
        // company keeps its previous value. beforeF7Select later bounds the law list by this
        // company.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            Long key = (Long) org.getPkValue();
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(key);
            this.getModel().setValue("jrx_company",companyfromOrg.get("id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        //操作标识:save,update,submit,audit
        String key = source.getOperateKey();
        "save".equals(key);
    }
}
