/*
 * Rebuilds the project entries of every jrx_contractrelevance record when the upproject operation
 * finishes on the list. For each record, the header numbers jrx_renumberhead and jrx_asnumberhead
 * are each looked up in jrx_contractinfo, and the matching contract's projects are copied into
 * jrx_reproject or jrx_asproject. A contract whose category number is 02 contributes one row per
 * project in its jrx_coninfoproject entry; any other contract contributes its single
 * jrx_projectno. Each record is saved on its own through the save operation, so the loop runs two
 * lookups and one save per record.
 */
package com.torvilix.cbc.contract.formplugin.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractRelevanceListFormPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // Only the upproject operation starts the rebuild; any other operation key leaves the
        // records untouched.
        if("upproject".equals(key)){
            String selects = "id,jrx_renumberhead,jrx_reproject,jrx_reprono,jrx_reprojectname," +
                    "jrx_asnumberhead,jrx_asproject,jrx_asprono,jrx_asprojectname";
            // A null filter loads every jrx_contractrelevance record, not only the rows selected
            // in the list, with just the fields needed for both entries.
            DynamicObject[] contractrelevance = BusinessDataServiceHelper.load("jrx_contractrelevance",selects,null);
            for (DynamicObject con : contractrelevance) {
                // The header number is matched against the contract's number field; when no
                // contract matches, loadSingle yields null and jrx_reproject is left as it was.
                QFilter filter = new QFilter("number", "=", con.get("jrx_renumberhead"));
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "jrx_csort,jrx_projectno,jrx_coninfoproject,jrx_projectnumber",
                        filter.toArray());
                if (contractinfo != null) {
                    // Existing rows of the entry are removed before the new rows are added.
                    DynamicObjectCollection reproject = con.getDynamicObjectCollection("jrx_reproject");
                    reproject.clear();
                    // The 02 category decides the source: with 02, projects come from the
                    // contract's project entry, otherwise from its single header project. A
                    // contract with no category goes to the else branch.
                    if (contractinfo.getDynamicObject("jrx_csort") != null && contractinfo.getDynamicObject("jrx_csort").get("number").equals("02")) {
                        DynamicObjectCollection coninfoproject = contractinfo.getDynamicObjectCollection("jrx_coninfoproject");
                        for (DynamicObject conin : coninfoproject) {
                            // Entry rows without a project are skipped, so the rebuilt entry can
                            // have fewer rows than the contract's entry, or none.
                            if (conin.getDynamicObject("jrx_projectnumber")!=null){
                                DynamicObject addNew = reproject.addNew();
                                addNew.set("jrx_reprono", conin.getDynamicObject("jrx_projectnumber").get("number"));
                                addNew.set("jrx_reprojectname", conin.getDynamicObject("jrx_projectnumber").get("name"));
                            }
                        }
                    } else {
                        if (contractinfo.getDynamicObject("jrx_projectno")!=null){
                            DynamicObject addNew = reproject.addNew();
                            addNew.set("jrx_reprono", contractinfo.getDynamicObject("jrx_projectno").get("number"));
                            addNew.set("jrx_reprojectname", contractinfo.getDynamicObject("jrx_projectno").get("name"));
                        }
                    }
                }
                // Same lookup and rebuild for the second number, writing into jrx_asproject with
                // its own field names; the two halves are independent, so one can change while the
                // other stays as it was.
                QFilter filter2 = new QFilter("number", "=", con.get("jrx_asnumberhead"));
                DynamicObject contractinfo2 = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "jrx_csort,jrx_projectno,jrx_coninfoproject,jrx_projectnumber",
                        filter2.toArray());
                if (contractinfo2 != null) {
                    DynamicObjectCollection asproject = con.getDynamicObjectCollection("jrx_asproject");
                    asproject.clear();
                     if (contractinfo2.getDynamicObject("jrx_csort")!=null && contractinfo2.getDynamicObject("jrx_csort").get("number").equals("02")) {
                        DynamicObjectCollection coninfoproject1 = contractinfo2.getDynamicObjectCollection("jrx_coninfoproject");
                        for (DynamicObject conin : coninfoproject1) {
                            if (conin.getDynamicObject("jrx_projectnumber")!=null){
                                DynamicObject addNew = asproject.addNew();
                                addNew.set("jrx_asprono", conin.getDynamicObject("jrx_projectnumber").get("number"));
                                addNew.set("jrx_asprojectname", conin.getDynamicObject("jrx_projectnumber").get("name"));
                            }
                        }
                    } else {
                        if (contractinfo2.getDynamicObject("jrx_projectno")!=null){
                            DynamicObject addNew = asproject.addNew();
                            addNew.set("jrx_asprono", contractinfo2.getDynamicObject("jrx_projectno").get("number"));
                            addNew.set("jrx_asprojectname", contractinfo2.getDynamicObject("jrx_projectno").get("name"));
                        }
                    }
                }
                // The record is saved even when neither contract was found, in which case both
                // entries are unchanged.
                SaveServiceHelper.saveOperate("save","jrx_contractrelevance",new DynamicObject[]{con},null);
            }

        }
    }
}
