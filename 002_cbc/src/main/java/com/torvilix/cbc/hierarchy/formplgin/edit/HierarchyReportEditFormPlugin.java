/*
 * Fills a report bill's contact fields from its responsible person. On a new record, and whenever
 * jrx_person changes, the person's bos_user record is loaded. Its phone goes into jrx_phone and
 * the dpt of its first entryentity row goes into jrx_dept; with no person both fields are cleared.
 * A non-empty systemtype parameter from the opening form also presets jrx_systemtype on new
 * records.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HierarchyReportEditFormPlugin extends AbstractBillPlugIn {
    /**
     * Runs once per new record, so a default jrx_person gets its phone and department even though
     * no change event fires.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        DynamicObject userid = (DynamicObject) model.getValue("jrx_person");
        if(userid != null){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The department comes from the first row of the user's entryentity; a user without
            // such rows leaves it empty.
            model.setValue("jrx_phone", user.getString("phone"));
            model.setValue("jrx_dept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        }else{
            model.setValue("jrx_phone",null);
            model.setValue("jrx_dept",null);
        }

        // The parameter overrides the field only when it is non-empty.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String systemtype = (String) parameter.getCustomParam("systemtype");
        if(!StringUtils.isEmpty(systemtype)){
            this.getModel().setValue("jrx_systemtype",systemtype);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();

        // Only changes to jrx_person are handled; a change to any other field does nothing here
        // beyond the base class.
        if("jrx_person".equals(key)){
            DynamicObject userid = (DynamicObject) model.getValue("jrx_person");
            if(userid != null){
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                model.setValue("jrx_phone", user.getString("phone"));
                model.setValue("jrx_dept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }else{
                model.setValue("jrx_phone",null);
                model.setValue("jrx_dept",null);
            }
        }
    }
}
