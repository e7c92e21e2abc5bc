/*
 * Bill plugin for the jrx_username F7 field. After a person is picked, it loads that user through
 * BusinessDataServiceHelper and fills jrx_org and jrx_occupation from the first row of the user's
 * entry entity. The remaining overrides only delegate.
 */
package com.torvilix.cbc.certifiable.fromplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ComrecommendFormEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit username = (BasedataEdit) this.getControl("jrx_username");
        // The listener fires after the F7 selection, so the model already holds the chosen user
        // when user() reads it.
        username.addAfterF7SelectListener(a -> {//当选择人员后，CBC部门、岗位自动匹配
            this.user();
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    /**
     * 姓名变化
     */
    private void user() {
        DynamicObject username = (DynamicObject) this.getModel().getValue("jrx_username");
        if (username != null) {
            // Loads the bos_user object by primary key to reach its entryentity rows.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(username.getPkValue(), "bos_user");
            DynamicObjectCollection ent = user.getDynamicObjectCollection("entryentity");
            // Only the first entry row is used, taking its dpt and position. A user with no rows,
            // or a cleared name, blanks both fields so no values from a previous person remain.
            if (ent.size() > 0) {
                this.getModel().setValue("jrx_org", ent.get(0).get("dpt"));
                this.getModel().setValue("jrx_occupation", ent.get(0).get("position"));
            } else {
                this.getModel().setValue("jrx_org", null);
                this.getModel().setValue("jrx_occupation", null);
            }
        } else {
            this.getModel().setValue("jrx_org", null);
            this.getModel().setValue("jrx_occupation", null);
        }
    }
}
