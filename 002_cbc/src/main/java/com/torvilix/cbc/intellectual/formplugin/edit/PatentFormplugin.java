/*
 * Edit form plugin for a patent bill. New bills default the applicant to the current user and the
 * applying organization to that user's main organization, and any change of applicant recomputes
 * the organization. Unlike the paper, software and third-party plugins, clearing the applicant
 * here also clears the organization, so the two fields are emptied together.
 */
package com.torvilix.cbc.intellectual.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PatentFormplugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The user id comes from the request context as a string and is parsed as a long for the
        // organization lookup.
        String userID = RequestContext.get().getUserId();
        // 查询出这个用户所属的组织id
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // 默认为当前用户
        getModel().setValue("jrx_applicant",userID);
        // 默认为当前用户所属的组织
        getModel().setValue("jrx_applyfororg",detpID);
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
            if (value == null) {
                getModel().setValue("jrx_applyfororg", null);
                return;
            }
            // The selected user's primary key is turned into a string and then into a long before
            // the lookup.
            String pkValue = value.getPkValue().toString();
            // 根据当前选择的用户查询出这个用户所属的组织id
            long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(pkValue));
            getModel().setValue("jrx_applyfororg", detpID);
        }

    }
}
