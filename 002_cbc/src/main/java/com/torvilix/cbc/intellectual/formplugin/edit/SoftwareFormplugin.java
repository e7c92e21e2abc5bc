/*
 * Edit form plugin for a software bill that sets the applicant and applying organization to the
 * current user and that user's main organization on new bills, and that recomputes the
 * organization whenever a non-empty applicant is chosen.
 */
package com.torvilix.cbc.intellectual.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;

public class SoftwareFormplugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String userId = RequestContext.get().getUserId();
        // 查询出这个用户所属的组织id
        long detpId = UserServiceHelper.getUserMainOrgId(Long.valueOf(userId));
        // 默认为当前用户
        getModel().setValue("jrx_applicant",userId);
        // 默认为当前用户所属的组织
        getModel().setValue("jrx_applyfororg",detpId);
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
            // An emptied applicant returns early and leaves the previous organization in place.
            if (value == null) {
                return;
            }
            String pkValue = value.getPkValue().toString();
            // 根据当前选择的用户查询出这个用户所属的组织id
            long detpId = UserServiceHelper.getUserMainOrgId(Long.valueOf(pkValue));
            getModel().setValue("jrx_applyfororg", detpId);
        }

    }
}
