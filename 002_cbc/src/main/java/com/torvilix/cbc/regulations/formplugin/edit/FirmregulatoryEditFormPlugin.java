/*
 * Fills the jrx_firmregulatoryent entry of a new bill from jrx_depregulatory records of the same
 * jrx_year whose billstatus is "C". Each plan detail row from the query becomes one new entry row,
 * with its regime number, name, category, duty org, duty, completion time and remark copied
 * across. When a row has a regime number, the matching jrx_message record supplies the reference
 * number and release date.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FirmregulatoryEditFormPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        // Adds nothing beyond the base registration.
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        firmregulatoryent();
    }

    /**
     * 反填单据体
     */
    private void firmregulatoryent() {
        IDataModel model = this.getModel();
        // Uses the jrx_year value present right after the new data is created.
        Object year = model.getValue("jrx_year");
        QFilter filter = new QFilter("jrx_year", "=", year);
        filter.and("billstatus","=","C");
        // Selecting entry fields makes the query return one row per plan detail entry, so a record
        // with three details yields three rows.
        String field = "id,jrx_plandetail.jrx_regimename," +
                "jrx_plandetail.jrx_category,jrx_plandetail.jrx_duty," +
                "jrx_plandetail.jrx_completiontime,jrx_plandetail.jrx_regimenumber," +
                "jrx_plandetail.jrx_remark,jrx_plandetail.jrx_dutyorg";
        DynamicObjectCollection depregulatory = QueryServiceHelper.query("jrx_depregulatory", field, filter.toArray());
        for (DynamicObject dep : depregulatory) {
            // Each query row appends its own new entry row, and the returned index targets the
            // setValue calls.
            int row = model.createNewEntryRow("jrx_firmregulatoryent");
            model.setValue("jrx_regimenumber",dep.get("jrx_plandetail.jrx_regimenumber"),row);
            model.setValue("jrx_regimename",dep.get("jrx_plandetail.jrx_regimename"),row);
            model.setValue("jrx_category",dep.get("jrx_plandetail.jrx_category"),row);
            model.setValue("jrx_dutyorg",dep.get("jrx_plandetail.jrx_dutyorg"),row);
            model.setValue("jrx_duty",dep.get("jrx_plandetail.jrx_duty"),row);
            model.setValue("jrx_completiontime",dep.get("jrx_plandetail.jrx_completiontime"),row);
            model.setValue("jrx_remark",dep.get("jrx_plandetail.jrx_remark"),row);
            // Rows without a regime number skip the message lookup and keep the reference number
            // and release date empty.
            if(!ObjectUtils.isEmpty(dep.get("jrx_plandetail.jrx_regimenumber"))){
                QFilter qFilter = new QFilter("jrx_regimenumber", "=", dep.get("jrx_plandetail.jrx_regimenumber"));
                // queryOne gives null when no message has this number, which the check below
                // handles.
                DynamicObject jrxMessage = QueryServiceHelper.queryOne("jrx_message", "id,jrx_referencenumber,jrx_releasedate", qFilter.toArray());
                if(jrxMessage!=null){
                    model.setValue("jrx_referencenumber", jrxMessage.get("jrx_referencenumber"),row);
                    model.setValue("jrx_releasedate", jrxMessage.get("jrx_releasedate"),row);
                }
            }
        }
    }
}
