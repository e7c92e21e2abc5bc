/*
 * Backs the demand application form. Its one effect is that a new bill takes its org from the
 * department of the creator's job rows. When several rows are not marked ispartjob, the last one
 * wins. The remaining event overrides only delegate to the base plugin. propertyChanged reads the
 * changed property and the first row index, but it stores neither.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DemandApplyEditFormplugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        e.getProperty().getName();
        // The change set is indexed at 0 without any check, so this handler relies on each change
        // event carrying at least one entry.
        e.getChangeSet()[0].getRowIndex();
        this.getView();
        this.getPageCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject items : entryentity) {
            boolean ispartjob = items.getBoolean("ispartjob");
            if (!ispartjob) {
                this.getModel().setValue("org", items.get("dpt"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }
}
