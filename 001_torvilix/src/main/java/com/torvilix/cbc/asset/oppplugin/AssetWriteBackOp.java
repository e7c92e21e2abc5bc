/*
 * After an operation's transaction, copies holder data from each processed bill onto matching
 * jrx_assetscards records. onPreparePropertys requests the header and jrx_actualpurentry fields
 * that the write-back reads. afterExecuteOperationTransaction then walks every entry of every bill
 * and looks up one card whose jrx_assetpurreqbill equals the bill's billno and whose name equals
 * the entry's jrx_actualassetname. It saves that card. Entries with no matching card are skipped.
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
import kd.tmc.cim.common.util.StringUtils;

public class AssetWriteBackOp extends AbstractOperationServicePlugIn {
    /**
     * The write-back reads these fields from the data entities, so they must be listed here for
     * the operation to load them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_assetpurreqentry");
        fieldKeys.add("jrx_amount");
        fieldKeys.add("jrx_sumamount");
        fieldKeys.add("jrx_ishascard");
        fieldKeys.add("jrx_actualpurentry");
        fieldKeys.add("jrx_actualassetname");
        fieldKeys.add("jrx_actualmodel");
        fieldKeys.add("jrx_actualunit");
        fieldKeys.add("jrx_actualqty");
        fieldKeys.add("jrx_purmoney");
        fieldKeys.add("jrx_actualassetno");
        fieldKeys.add("jrx_serialnumber");
        fieldKeys.add("jrx_actualinvestment");
        fieldKeys.add("jrx_purtime");
        fieldKeys.add("jrx_supplier");
        fieldKeys.add("jrx_purcontract");
        fieldKeys.add("jrx_firstconfig");
        fieldKeys.add("jrx_actualassetclass");
        fieldKeys.add("jrx_countryproject");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_epibolyattcount");
        //采购用途
        fieldKeys.add("jrx_purusetype");
        //领用部门
        fieldKeys.add("jrx_applydept");
        // 当前使用人
        fieldKeys.add("jrx_user");
        // 保管人
        fieldKeys.add("jrx_applier");
    }

    /**
     * Each entry is matched and saved on its own, so a bill with three entries issues three
     * lookups and up to three separate card saves.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject object : objects) {
            String billno = object.getString("billno");
            DynamicObjectCollection actualpurentrys = object.getDynamicObjectCollection("jrx_actualpurentry");
            for (DynamicObject actualpurentry : actualpurentrys) {
                String user = actualpurentry.getString("jrx_user");
                String actualassetname = actualpurentry.getString("jrx_actualassetname");
                // 采购申请单内码=billno
                QFilter qFilter = new QFilter("jrx_assetpurreqbill", "=", billno);
                // 固定资产名称 =actualassetname
                QFilter f = new QFilter("name", "=", actualassetname);
                QFilter filter = qFilter.and(f);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_assetscards",filter.toArray());
                if(single != null){
                    // The current user comes from the entry and is written only when
                    // StringUtils.isNotEmpty accepts it. An empty value leaves the card's current
                    // user unchanged.
                    if(StringUtils.isNotEmpty(user)){
                        //当前使用人
                        single.set("jrx_currentuser",user);
                    }
                    // The administrator comes from the bill header, so every card matched for one
                    // bill receives the same jrx_applier. A null applier leaves the field as it
                    // was.
                    DynamicObject applier = object.getDynamicObject("jrx_applier");
                    if(applier != null){
                        single.set("jrx_administrator",applier);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{single});
                }
            }
        }
    }

}
