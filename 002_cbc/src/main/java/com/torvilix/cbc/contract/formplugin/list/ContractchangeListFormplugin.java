/*
 * Fills the form's jrx_entryentity grid, once its new data is created, with the change history of
 * one contract. The contract comes from the custom parameter pk, which the opener is expected to
 * set to an existing jrx_contractinfo. Each jrx_cchange row becomes one new grid row with its
 * explanation, modifier and date, in the same order.
 */
package com.torvilix.cbc.contract.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractchangeListFormplugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object customParam = parameter.getCustomParam("pk");
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(customParam, "jrx_contractinfo");
        DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("jrx_cchange");
        IDataModel model = this.getModel();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            int row = this.getModel().createNewEntryRow("jrx_entryentity");
            model.setValue("jrx_explanation", dynamicObject.get("jrx_explanation"), row);
            model.setValue("jrx_modifier", dynamicObject.get("jrx_modifier"), row);
            model.setValue("jrx_mdate", dynamicObject.get("jrx_mdate"), row);
        }
    }
}
