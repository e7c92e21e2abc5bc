/*
 * After the operation's transaction, copies project data from every approved asset certificate
 * onto the asset cards that point to it. Approved certificates (billstatus C) and all asset cards
 * are loaded on their own, apart from the operation's entities. They are matched by comparing the
 * card's jrx_assetscertificate text with the certificate's billno, and every loaded card is saved
 * in one batch at the end. onPreparePropertys only widens the fields loaded for the operation's
 * own entities.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssetscertificateOpBatch extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        QFilter qFilter = new QFilter("billstatus", "=", "C");

        DynamicObject[] billObjs = BusinessDataServiceHelper.load("jrx_assetscertificate", "billno,jrx_countryproject,jrx_detail,jrx_projectnumber", qFilter.toArray());
        // A null filter loads every asset card, so the nested loop compares each approved
        // certificate with each card.
        DynamicObject[] billcard = BusinessDataServiceHelper.load("jrx_assetscards", "jrx_assetscertificate,jrx_countryproject,jrx_investmentid,jrx_investmentidname,jrx_scientificresearcid,jrx_scientificresearch", null);
        for (DynamicObject billobj : billObjs) {
            String projectNumber = billobj.get("jrx_countryproject").toString();
            String billno = billobj.get("billno").toString();
            for (DynamicObject dynamicObject : billcard) {
                String assetno = dynamicObject.get("jrx_assetscertificate").toString();
                // Matching is plain string equality, so a card whose certificate value differs
                // from the billno in any way, such as extra spaces, is not updated.
                if (billno.equals(assetno)) {
                    DynamicObjectCollection detail = billobj.getDynamicObjectCollection("jrx_detail");
                    // Every detail row writes to the same card fields, so with several rows the
                    // last one for each field group wins. For example, rows T01 then R02 leave the
                    // investment fields from T01 and the research fields from R02.
                    for (DynamicObject de : detail) {
                        dynamicObject.set("jrx_countryproject", projectNumber);
                        DynamicObject dynamicObject2 = de.getDynamicObject("jrx_projectnumber");
                        if (dynamicObject2 != null) {
                            String project = dynamicObject2.get("number").toString();
                            // The first character of the project number routes the row: a number
                            // starting with "T" fills the investment id and name, and anything
                            // else fills the scientific research id and name. An empty number
                            // makes substring throw.
                            String projectHead = project.substring(0, 1);
                            if ("T".equals(projectHead)) {
                                dynamicObject.set("jrx_investmentid", de.get("jrx_projectnumber"));
                                dynamicObject.set("jrx_investmentidname", de.get("jrx_projectnumber.name"));
                            } else {
                                dynamicObject.set("jrx_scientificresearcid", de.get("jrx_projectnumber"));
                                dynamicObject.set("jrx_scientificresearch", de.get("jrx_projectnumber.name"));
                            }
                        }

                    }
                }
            }
        }
        // All loaded cards are saved, including those that matched no certificate.
        SaveServiceHelper.save(billcard);
        super.afterExecuteOperationTransaction(e);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_detail");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_category");
        fieldKeys.add("jrx_development");
        fieldKeys.add("jrx_model");
        fieldKeys.add("jrx_category");
        fieldKeys.add("jrx_unit");
        fieldKeys.add("jrx_ent_propertyuse");
        fieldKeys.add("jrx_place");
        fieldKeys.add("jrx_tmanufacturer");
        fieldKeys.add("jrx_applyorg");
        fieldKeys.add("jrx_countryproject");
        fieldKeys.add("jrx_projectnumber");
        fieldKeys.add("jrx_projectname");
        fieldKeys.add("jrx_investmentid");
        fieldKeys.add("jrx_investmentidname");
        fieldKeys.add("jrx_scientificresearcid");
        fieldKeys.add("jrx_scientificresearch");
    }
}
