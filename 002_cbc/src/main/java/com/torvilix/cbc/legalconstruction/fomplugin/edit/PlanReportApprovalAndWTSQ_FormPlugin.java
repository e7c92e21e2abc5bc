/*
 * Keeps the organization and applicant department of a form in line with its applicant. On
 * creation the org is set to the current user's main organization. Before binding, an empty
 * department is filled from the applicant, and each change of applicant refreshes the department.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

//  根据用户自动带出部门
public class PlanReportApprovalAndWTSQ_FormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The current user id comes as a string and is converted to Long for the main organization
        // lookup.
        String userID = RequestContext.get().getUserId();
        // 获取当前人所属主组织
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        getModel().setValue("org",detpID);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 申请人部门
        DynamicObject jrx_applydept = (DynamicObject) getModel().getValue("jrx_applydept");
        if (jrx_applydept == null) {
            loadUserOrg();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key=e.getProperty().getName();
        if ("jrx_applyuser".equals(key)){
            loadUserOrg();
        }
    }

    // 加载部门
    private void loadUserOrg(){
        // 申请人
        DynamicObject jrx_applyuser = (DynamicObject) getModel().getValue("jrx_applyuser");
        // With no applicant the department is left as it is.
        if (jrx_applyuser == null) {
            return;
        }
        // 加载申请人信息
        DynamicObject fullUser = BusinessDataServiceHelper.loadSingle(jrx_applyuser.getPkValue(),"bos_user");
        // 获取用户信息
        DynamicObjectCollection entry = fullUser.getDynamicObjectCollection("entryentity");
        // 获取部门
        DynamicObject dpt =  entry.isEmpty() ? null : entry.get(0).getDynamicObject("dpt");
        // 赋值
        getModel().setValue("jrx_applydept",dpt);
    }
}
