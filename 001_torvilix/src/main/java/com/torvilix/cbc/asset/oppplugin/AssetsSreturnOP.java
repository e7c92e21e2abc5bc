/*
 * Handles the asset return bill after its operation transaction. On audit, each detail row's asset
 * card, found by its asset number, gets a new use-record entry and is reset to status code 4 with
 * no current user or department. The header's asset is treated the same way only when no detail
 * row already resolves to it, and a claim bill named in jrx_usenumber is flagged as returned. On
 * the updata operation, a bill with no detail rows gets one row copied from its header.
 * onPreparePropertys lists the fields these steps read.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
资产退还插件
 */
public class AssetsSreturnOP extends AbstractOperationServicePlugIn {
    /**
     * Only the audit and updata keys do any work; any other key falls through with no effect.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        //区分按钮
        // 审核
        if ("audit".equals(operationKey)){
            //获取本次操作修改的数据
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill:bills){
                // 更新明细表
                updatacontent(bill);
                // updatacontent has already saved the bill once per detail row; the return date is
                // stamped after that, so this save is what writes it.
                bill.set("jrx_returndate",new Date());
                // 保存单据
                SaveServiceHelper.save(new DynamicObject[]{bill});
                //日志填充
                if(bill.getDynamicObject("jrx_assetsnumber")!=null && !inDetails(bill)){
                    // Reached only when the header names an asset and no detail row resolves to
                    // the same card, so a card already handled by updatacontent does not get a
                    // second use record or status change.
                    String aid = bill.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                    DynamicObject asset= BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                    // The new use record takes the card's current user and department as the
                    // previous holder before they are cleared below, and the bill's undertaker
                    // name as the new one.
                    DynamicObject addNew = asset.getDynamicObjectCollection("jrx_userecord").addNew();
                    addNew.set("jrx_usechangedate",new Date());
                    if(asset.get("jrx_currentuser")!=null) {
                        addNew.set("jrx_usename",asset.get("jrx_currentuser"));
                    }
                    if(asset.get("jrx_userdepartment")!=null) {
                        addNew.set("jrx_omgdepartment",asset.get("jrx_userdepartment"));
                    }
                    if(bill.get("jrx_undertaker")!=null) {
                        addNew.set("jrx_username",bill.getDynamicObject("jrx_undertaker").getString("name"));
                    }
                    if(bill.get("jrx_department")!=null) {
                        addNew.set("jrx_orgdepartment",bill.get("jrx_department"));
                    }
                    addNew.set("jrx_usetype", "3");
                    if(bill.get("billno")!=null) {
                        addNew.set("jrx_usebillnumber",bill.get("billno"));
                    }
                    //对应资产状态更新为待领用
                    asset.set("jrx_enable", "4"); ///待领用
                    asset.set("jrx_currentuser", null);
                    asset.set("jrx_userdepartment", null);
                    if(bill.get("jrx_changedate")!=null) {
                        asset.set("jrx_changedate",bill.get("jrx_changedate"));
                    }
                    if(bill.get("jrx_changecontent")!=null) {
                        asset.set("jrx_changecontent", bill.get("jrx_changecontent"));
                    }
                    // Administrator is set unconditionally, so an empty undertaker clears it.
                    asset.set("jrx_administrator",bill.get("jrx_undertaker"));
                    SaveServiceHelper.save(new DynamicObject[]{asset});
                }
                // 联查 领用借用单 标注退还字段 为 已退还
                if(bill.get("jrx_usenumber")!=null && bill.getString("jrx_usenumber").length()>0) {
                    // The claim bill is matched by the bill number held in jrx_usenumber, loading
                    // only three fields; if none matches, nothing is changed.
                    QFilter filter_billno = new QFilter("billno", "=", bill.getString("jrx_usenumber"));
                    DynamicObject assetsclaim = BusinessDataServiceHelper.loadSingle("jrx_assetsclaim","billno,jrx_isreturn,jrx_istransfer",new QFilter[] {filter_billno});
                    if(assetsclaim!=null) {
                        assetsclaim.set("jrx_isreturn",true); //领用借用单确认归还
                        SaveServiceHelper.save(new DynamicObject[]{assetsclaim});
                    }
                }
            }
            return;
        }
        // The updata key only seeds detail rows and touches no asset cards.
        if ("updata".equals(operationKey)){
            //获取本次操作修改的数据
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data:dataEntities){
                updatathis(data);
            }
            return;
        }
    }

    /**
     * Seeds the detail grid from the header when it is empty. A bill that already has at least one
     * row is left unchanged and is not saved, so repeating the operation adds no duplicates.
     */
    private void updatathis(DynamicObject data) {
        DynamicObjectCollection jrx_returndetails = data.getDynamicObjectCollection("jrx_returndetails");
        if(jrx_returndetails.size()<1) {
            DynamicObject addNew = jrx_returndetails.addNew();
            addNew.set("jrx_asset",data.get("jrx_assetsnumber.jrx_aseetnumber"));
            addNew.set("jrx_assetname",data.get("jrx_assetsnumber.name"));
            addNew.set("jrx_modelent", data.get("jrx_model"));
            addNew.set("jrx_returneeent", data.get("jrx_returnee"));
            addNew.set("jrx_orgfent", data.get("jrx_department"));
            addNew.set("jrx_undertakerent", data.get("jrx_undertaker"));
            addNew.set("jrx_disposeent", data.get("jrx_dispose"));
            addNew.set("jrx_purchasedateent", data.get("jrx_purchasedate"));
            addNew.set("jrx_returndateent", data.get("jrx_returndate"));
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }

    /**
     * For each detail row, stamps the return date and finds the card whose jrx_aseetnumber equals
     * the row's jrx_asset. It then writes a use record, resets the card and saves it, and then
     * saves the bill.
     */
    private void updatacontent(DynamicObject data) {
        DynamicObjectCollection jrx_returndetails = data.getDynamicObjectCollection("jrx_returndetails");
        for (DynamicObject returndetails:jrx_returndetails){
            returndetails.set("jrx_returndateent",new Date());

            // queryOne returns only the id; the card is then loaded in full with loadSingle,
            // because its jrx_userecord entries must be appended to and saved.
            QFilter filter = new QFilter("jrx_aseetnumber","=",returndetails.get("jrx_asset"));
            DynamicObject jrx_assetscards = QueryServiceHelper.queryOne("jrx_assetscards", "id", filter.toArray());
            // With no matching card, the row keeps only its new return date.
            if(jrx_assetscards!=null) {
                DynamicObject assetscards = BusinessDataServiceHelper.loadSingle(jrx_assetscards.get("id"), "jrx_assetscards");
                DynamicObject addNew = assetscards.getDynamicObjectCollection("jrx_userecord").addNew();
                addNew.set("jrx_usechangedate", new Date());
                if (assetscards.get("jrx_currentuser") != null) {
                    addNew.set("jrx_usename", assetscards.get("jrx_currentuser"));
                }
                if (assetscards.get("jrx_userdepartment") != null) {
                    addNew.set("jrx_omgdepartment", assetscards.get("jrx_userdepartment"));
                }
                // Unlike the header path in endOperationTransaction, the new holder and department
                // come from the row, so each returned asset can name its own undertaker.
                if (returndetails.get("jrx_undertakerent") != null) {
                    addNew.set("jrx_username", returndetails.getDynamicObject("jrx_undertakerent").getString("name"));
                }
                if (returndetails.get("jrx_orgfent") != null) {
                    addNew.set("jrx_orgdepartment", returndetails.get("jrx_orgfent"));
                }
                addNew.set("jrx_usetype", "3");
                if (data.get("billno") != null) {
                    addNew.set("jrx_usebillnumber", data.get("billno"));
                }
                //对应资产状态更新为待领用
                assetscards.set("jrx_enable", "4"); ///待领用
                assetscards.set("jrx_currentuser", null);
                assetscards.set("jrx_userdepartment", null);
                if (data.get("jrx_changedate") != null) {
                    assetscards.set("jrx_changedate", data.get("jrx_changedate"));
                }
                if (data.get("jrx_changecontent") != null) {
                    assetscards.set("jrx_changecontent", data.get("jrx_changecontent"));
                }
                assetscards.set("jrx_administrator", returndetails.get("jrx_undertakerent"));
                SaveServiceHelper.save(new DynamicObject[]{assetscards});
            }
            // The bill is saved once per row, inside the loop; with no detail rows it is not saved
            // here at all.
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }


    /**
     * Tells whether the header's asset is also one of the detail rows' cards. It resolves each
     * row's asset number to a card id and compares that id, as a string, with the header
     * reference's primary key. It stops at the first match and returns false for an empty grid.
     */
    private boolean inDetails(DynamicObject bill) {
        String aid = bill.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
        for (DynamicObject row : bill.getDynamicObjectCollection("jrx_returndetails")) {
            QFilter filter = new QFilter("jrx_aseetnumber","=",row.get("jrx_asset"));
            DynamicObject card = QueryServiceHelper.queryOne("jrx_assetscards", "id", filter.toArray());
            if (card != null && aid.equals(String.valueOf(card.get("id")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declares the header fields and the jrx_returndetails row fields used above, so they are
     * present on the bills passed to this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("jrx_assetsnumber");
        fieldKeys.add("jrx_returnee");
        fieldKeys.add("jrx_department");
        fieldKeys.add("jrx_changedate");
        fieldKeys.add("jrx_changecontent");
        fieldKeys.add("jrx_returndate");
        fieldKeys.add("jrx_usenumber");
        fieldKeys.add("jrx_undertaker");
        fieldKeys.add("jrx_model");
        fieldKeys.add("jrx_purchasedate");
        fieldKeys.add("jrx_dispose");
        fieldKeys.add("jrx_returndetails");
        fieldKeys.add("jrx_asset");
        fieldKeys.add("jrx_assetname");
        fieldKeys.add("jrx_modelent");
        fieldKeys.add("jrx_returneeent");
        fieldKeys.add("jrx_orgfent");
        fieldKeys.add("jrx_undertakerent");
        fieldKeys.add("jrx_disposeent");
        fieldKeys.add("jrx_purchasedateent");
        fieldKeys.add("jrx_returndateent");
    }
}
