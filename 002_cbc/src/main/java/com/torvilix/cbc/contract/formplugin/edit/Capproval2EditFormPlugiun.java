/*
 * When rows are added to the jrx_oppositentry entry and the header's jrx_csno has number "03",
 * sets jrx_jczltype to "bd_supplier" on each new row. Other entries, an empty jrx_csno or any
 * other number leave the rows unchanged.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @功能描述: 控件联动
 *
 */
public class Capproval2EditFormPlugiun extends AbstractFormPlugin {
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if("jrx_oppositentry".equals(name)){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            DynamicObject jrx_csno = (DynamicObject)this.getModel().getValue("jrx_csno");
            if (jrx_csno != null && "03".equals(jrx_csno.get("number"))) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // Each added row's own index is used, so every row in a multi-row add is set.
                    int row = rowDataEntity.getRowIndex();
                    this.getModel().setValue("jrx_jczltype", "bd_supplier", row);
                }
                return;
            }
        }
    }
}
