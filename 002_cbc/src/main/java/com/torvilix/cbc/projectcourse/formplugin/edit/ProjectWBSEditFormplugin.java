/*
 * Form plugin for a record that links to a project and may have a parent of its own kind. A
 * project change copies that project's manager into jrx_projectmanager. A new record under a
 * parent inherits the parent's project and org, starts at zero progress with status "A", and has
 * its org locked.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProjectWBSEditFormplugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(name.equals("jrx_projectno")){
            DynamicObject projectno = (DynamicObject) this.getModel().getValue("jrx_projectno");
            if(projectno != null){
                // The ".id" path gives the manager's id, not the manager object. When the project
                // is cleared or has no manager, jrx_projectmanager keeps its old value.
                Object manager = projectno.get("jrx_manager.id");
                if(manager != null){
                    this.getModel().setValue("jrx_projectmanager",manager);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        super.afterBindData(e);

        IDataModel model = getModel();
        DynamicObject parent = (DynamicObject) model.getValue("parent");
        // Without a parent none of these defaults are set, and jrx_org stays editable.
        if (parent != null) {
            model.setValue("jrx_projectno", parent.get("jrx_projectno"));
            model.setValue("jrx_org", parent.get("jrx_org"));
            model.setValue("jrx_progress", new BigDecimal(0));
            model.setValue("jrx_taskstatus", "A");
            this.getView().setEnable(false, "jrx_org");
        }

    }
}
