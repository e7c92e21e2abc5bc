/*
 * Drives the research-item edit form from two basedata lookups. The first lookup finds
 * jrx_researchproject rows whose jrx_prono equals the chosen record's number. It copies their
 * header fields and rebuilds the jrx_checkresult entry from each project's jrx_expectedresult
 * rows. Clearing that lookup empties the header fields and the entry. The second lookup copies
 * only jrx_participation from the matching project.
 */
package com.torvilix.cbc.projectacceptance.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResearchitemEditFormplugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit rsno = (BasedataEdit) this.getControl("");
        rsno.addAfterF7SelectListener(event -> {
            DynamicObject rs = (DynamicObject) this.getModel().getValue("");
            if (rs != null) {
                String kyNo = rs.getString("number");
                QFilter filter = new QFilter("jrx_prono", "=", kyNo);
                // The dotted names also load the jrx_expectedresult sub-rows with their type,
                // count and content, which the entry rebuild reads below.
                DynamicObject[] data = BusinessDataServiceHelper.load("jrx_researchproject", "id,jrx_name,jrx_abbreviation,jrx_fundsource,jrx_rprincipal,jrx_priphone,jrx_orgprincipal,org,jrx_createorg,jrx_prostarting,jrx_proending,jrx_projectcycle,jrx_researchbudget,jrx_sleffunded,jrx_targetindex," +
                        "jrx_expectedresult," +
                        "jrx_expectedresult.id," +
                        "jrx_expectedresult.jrx_ertype," +
                        "jrx_expectedresult.jrx_ernum," +
                        "jrx_expectedresult.jrx_ercontent", filter.toArray());
                // The entry is emptied before the loop, so choosing again replaces the rows
                // instead of adding to them. If several projects match, rows from all of them are
                // kept, while the header fields show the last one.
                this.getModel().deleteEntryData("jrx_checkresult");
                for (DynamicObject da : data) {
                    this.getModel().setValue("jrx_itemname", da.get(""));
                    this.getModel().setValue("jrx_itemabbreviation", da.get("jrx_abbreviation"));
                    this.getModel().setValue("jrx_applyfunds", da.get("jrx_fundsource"));
                    this.getModel().setValue("jrx_projectmanager", da.get("jrx_rprincipal"));
                    this.getModel().setValue("jrx_dptmanager", da.get("jrx_orgprincipal"));
                    // When a project has no creating org, org keeps whatever value it already had.
                    if (da.getDynamicObject("jrx_createorg") != null) {
                        this.getModel().setValue("org", da.getDynamicObject("jrx_createorg").get(""));
                    }
                    this.getModel().setValue("jrx_startdate", da.get("jrx_prostarting"));
                    this.getModel().setValue("jrx_enddate", da.get("jrx_proending"));
                    this.getModel().setValue("jrx_projectcycle", da.get("jrx_projectcycle"));
                    this.getModel().setValue("jrx_projectbudget", da.getBigDecimal("jrx_researchbudget"));
                    this.getModel().setValue("jrx_selffinancing", da.getBigDecimal("jrx_sleffunded"));
                    // The total budget is taken from the project's jrx_targetindex.
                    this.getModel().setValue("jrx_totalbudget", da.get("jrx_targetindex"));
                    DynamicObjectCollection dc = da.getDynamicObjectCollection("jrx_expectedresult");
                    for (DynamicObject dcc : dc) {
                        // createNewEntryRow returns the new row's index, and the row-level
                        // setValue calls use it. After the clear above, two expected results fill
                        // rows 0 and 1.
                        int index = this.getModel().createNewEntryRow("jrx_checkresult");
                        this.getModel().setValue("jrx_crtype", dcc.get("jrx_ertype"), index);
                        this.getModel().setValue("jrx_amount", dcc.get("jrx_ernum"), index);
                        this.getModel().setValue("jrx_resultcontent", dcc.get("jrx_ercontent"), index);
                    }

                }
            } else {
                // jrx_managertel is cleared here, although the match branch does not set it.
                this.getModel().setValue("jrx_itemname", null);
                this.getModel().setValue("jrx_itemabbreviation", null);
                this.getModel().setValue("jrx_applyfunds", null);
                this.getModel().setValue("jrx_projectmanager", null);
                this.getModel().setValue("jrx_managertel", null);
                this.getModel().setValue("jrx_dptmanager", null);
                this.getModel().setValue("org", null);
                this.getModel().setValue("jrx_startdate", null);
                this.getModel().setValue("jrx_enddate", null);
                this.getModel().setValue("jrx_projectcycle", null);
                this.getModel().setValue("jrx_projectbudget", null);
                this.getModel().setValue("jrx_selffinancing", null);
                this.getModel().setValue("jrx_totalbudget", null);
                this.getModel().deleteEntryData("jrx_checkresult");
            }

        });

        BasedataEdit pro = (BasedataEdit) this.getControl("");
        pro.addAfterF7SelectListener(event -> {
            DynamicObject project = (DynamicObject) this.getModel().getValue("");
            if (project != null) {
                QFilter filter = new QFilter("jrx_prono", "=", project.get("number"));
                // queryOne returns a single plain row. If nothing matches, or the lookup is
                // cleared, jrx_participation keeps its old value.
                DynamicObject researchproject = QueryServiceHelper.queryOne("jrx_researchproject", "id,jrx_participation", filter.toArray());
                if (researchproject != null) {
                    this.getModel().setValue("jrx_participation", researchproject.get("jrx_participation"));
                }
            }
        });
        super.registerListener(e);
    }
}
