/*
 * Fills and filters the edit form for uploading key project files. A new bill gets the logged-in
 * user, today's date and that user's main organisation. The contract and jrx_wsb pickers only list
 * records of the chosen project, and changing the project clears both choices, so they can't point
 * to another project.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description: 项目管理=>项目关键文件上传
 */
public class ProjectCruxfileEditFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前登录用户ID
        String userID = RequestContext.get().getUserId();
        //通过用户ID获取主组织
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // The requester is set from the session user id, and both organisation fields use the same
        // main organisation.
        this.getModel().setValue("jrx_requser", userID);
        this.getModel().setValue("jrx_reqdate", new Date());
        this.getModel().setValue("org", detpID);
        this.getModel().setValue("jrx_createorg", detpID);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contractinfo = this.getControl("jrx_contractinfo");
        contractinfo.addBeforeF7SelectListener(this);
        BasedataEdit wsb = this.getControl("jrx_wsb");
        wsb.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Both dependent fields are cleared because their picker lists are filtered by this
        // project in beforeF7Select.
        if (name.equals("jrx_projectno")) {
            model.setValue("jrx_contractinfo", null);
            model.setValue("jrx_wsb", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        DynamicObject projectno = (DynamicObject) this.getModel().getValue("jrx_projectno");
        // Without a chosen project neither picker is filtered, so the full list is shown.
        if (name.equals("jrx_contractinfo") && projectno != null) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("jrx_projectno", QCP.in, projectno.get("id")));
        }
        //用户自定义合同免审表过滤
        if (name.equals("jrx_wsb") && projectno != null) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("jrx_projectno", QCP.in, projectno.get("id")));
            //提示表单类型
            formShowParameter.setFormId("bos_listf7");
        }

    }

}
