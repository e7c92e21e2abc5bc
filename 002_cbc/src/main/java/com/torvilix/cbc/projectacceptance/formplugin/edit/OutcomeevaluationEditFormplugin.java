/*
 * Fills the outcome-evaluation edit form with project data from two sources. When the form is
 * created, it reads an id array from the show parameter, loads those jrx_researchitem records and
 * copies fields from the first one into the model. It also adds a listener to a basedata lookup.
 * When the user makes a choice, the listener finds jrx_researchproject rows whose jrx_prono equals
 * the chosen record's number and copies their fields into the model. When the choice is cleared,
 * it empties the same fields. Both paths write to overlapping target fields, so whichever runs
 * last decides the values.
 */
package com.torvilix.cbc.projectacceptance.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OutcomeevaluationEditFormplugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The parameter is null when the form is opened without an id list, and then the new form
        // stays blank.
        JSONArray pksParam = (JSONArray) parameter.getCustomParam("");
        if (pksParam != null) {
            List<Long> pks = pksParam.toJavaList(Long.class);
            // The new object is only built to get the research-item entity type, which load needs
            // to read records by primary key.
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_researchitem");
            DynamicObject[] load = BusinessDataServiceHelper.load(pks.toArray(), newDynamicObject.getDynamicObjectType());
            // Only the first loaded record is used, and the apply date is set only when at least
            // one id matched.
            if (load != null && load.length > 0) {
                DynamicObject res = load[0];
                this.getModel().setValue("jrx_applydate", new Date());
                this.getModel().setValue("", res.getDynamicObject(""));
                this.getModel().setValue("jrx_itemname", res.get("jrx_itemname"));
                this.getModel().setValue("jrx_itemabbreviation", res.get("jrx_itemabbreviation"));
                this.getModel().setValue("jrx_applyfunds", res.get("jrx_applyfunds"));
                this.getModel().setValue("jrx_projectmanager", res.get("jrx_projectmanager"));
                this.getModel().setValue("jrx_dptmanager", res.get("jrx_dptmanager"));
                this.getModel().setValue("org", res.getDynamicObject("org"));
                // The target key differs from the source key: jrx_startdate is copied into
                // jrx_start.
                this.getModel().setValue("jrx_start", res.get("jrx_startdate"));
                this.getModel().setValue("", res.get("jrx_enddate"));
                this.getModel().setValue("jrx_projectcycle", res.get("jrx_projectcycle"));
                this.getModel().setValue("jrx_projectbudget", res.get("jrx_projectbudget"));
                this.getModel().setValue("jrx_selffinancing", res.get("jrx_selffinancing"));
            }
        }

        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit rsno = (BasedataEdit) this.getControl("");
        // Runs after the user confirms a choice in the F7 lookup.
        rsno.addAfterF7SelectListener(event -> {
            DynamicObject rs = (DynamicObject) this.getModel().getValue("");
            if (rs != null) {
                String kyNo = rs.getString("number");
                QFilter filter = new QFilter("jrx_prono", "=", kyNo);
                // Only the listed properties are loaded, so any other property read from these
                // rows is not available.
                DynamicObject[] data = BusinessDataServiceHelper.load("jrx_researchproject", "id,jrx_name,jrx_projectleader,jrx_abbreviation,jrx_fundsource,jrx_rprincipal,jrx_priphone,jrx_orgprincipal,org,jrx_prostarting,jrx_proending,jrx_projectcycle,jrx_researchbudget,jrx_sleffunded,jrx_targetindex", filter.toArray());
                // With no match, the fields keep their previous values. With several projects
                // sharing one number, each row overwrites the last, so the last row wins.
                for (DynamicObject da : data) {

                    this.getModel().setValue("jrx_itemname", da.get(""));
                    this.getModel().setValue("jrx_itemabbreviation", da.get("jrx_abbreviation"));
                    this.getModel().setValue("jrx_applyfunds", da.get("jrx_fundsource"));
                    // The project leader is a referenced user, and its name and phone are copied
                    // as plain values.
                    DynamicObject user = da.getDynamicObject("jrx_projectleader");
                    if (user != null) {
                        this.getModel().setValue("jrx_projectmanager", user.get("name"));
                        this.getModel().setValue("jrx_managertel", user.get("phone"));

                    } else {
                        this.getModel().setValue("jrx_projectmanager", null);
                        this.getModel().setValue("jrx_managertel", null);

                    }
                    this.getModel().setValue("jrx_dptmanager", da.get("jrx_orgprincipal"));
                    this.getModel().setValue("jrx_start", da.get("jrx_prostarting"));
                    this.getModel().setValue("", da.get("jrx_proending"));
                    this.getModel().setValue("jrx_projectcycle", da.get("jrx_projectcycle"));
                    this.getModel().setValue("jrx_projectbudget", da.getBigDecimal("jrx_researchbudget"));
                    this.getModel().setValue("jrx_selffinancing", da.getBigDecimal("jrx_sleffunded"));

                }
            } else {
                // Clears org as well, although the match branch above never sets it.
                this.getModel().setValue("jrx_itemname", null);
                this.getModel().setValue("jrx_itemabbreviation", null);
                this.getModel().setValue("jrx_applyfunds", null);
                this.getModel().setValue("jrx_projectmanager", null);
                this.getModel().setValue("jrx_managertel", null);

                this.getModel().setValue("jrx_dptmanager", null);
                this.getModel().setValue("org", null);
                this.getModel().setValue("jrx_start", null);
                this.getModel().setValue("", null);
                this.getModel().setValue("jrx_projectcycle", null);
                this.getModel().setValue("jrx_projectbudget", null);
                this.getModel().setValue("jrx_selffinancing", null);

            }

        });
        super.registerListener(e);
    }

}
