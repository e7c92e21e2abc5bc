/*
 * Mirrors each jrx_assetsrepairs entry of a repair bill onto the jrx_assetscards record it links
 * to, across three operations. Submit sets the card's jrx_enable to 3 and appends a
 * jrx_repairrecord row that carries the bill number. Unsubmit restores the status from the entry
 * and deletes that bill's rows with direct SQL. Audit sets the status and the repair result on the
 * rows whose bill number matches, and stamps the current user as executor on every entry. The bill
 * number is the only link between a card's repair rows and the bill.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 服务名称：固定资产维修单审核操作
 */
public class AssetsRepairOP extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // The three checks are separate ifs, but any operation key matches at most one of them.
        if("submit".equals(operationKey)){
            // 获取操作的单据
            DynamicObject[] dyos = e.getDataEntities();
            for (DynamicObject dynamicObject : dyos){
                DynamicObjectCollection jrx_assetsrepairs = dynamicObject.getDynamicObjectCollection("jrx_assetsrepairs");
                // Entries without a linked card are skipped. Each linked card is loaded and saved
                // on its own, so two entries pointing at one card append two rows and save that
                // card twice.
                jrx_assetsrepairs.forEach(repair ->{
                    //设置关联资产字段
                    if (repair.getDynamicObject("jrx_assetsnumber") != null){
                        String aid = repair.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        // Submit sets status 3 unconditionally and keeps no copy of the card's
                        // earlier status; unsubmit restores it from the entry's jrx_assettype
                        // instead.
                        asset.set("jrx_enable","3");
                        //关联了资产之后往维修记录分录中添加数据
                        DynamicObject addNew = asset.getDynamicObjectCollection("jrx_repairrecord").addNew();

                        //往维修记录分录赋值
                        if (dynamicObject.get("jrx_applytime") != null){
                            addNew.set("jrx_repairdate",dynamicObject.get("jrx_applytime"));
                        }
                        if (dynamicObject.get("jrx_applicant") != null){
                            addNew.set("jrx_applicant",dynamicObject.get("jrx_applicant"));
                        }
                        if (repair.get("jrx_repair") != null){
                            addNew.set("jrx_repaircontent",repair.get("jrx_repair"));
                        }
                        //jrx_repairbillnumber
                        if (dynamicObject.get("billno") != null){
                            // Unsubmit deletes by this stored bill number and audit matches on it,
                            // so a bill without a number leaves a row that neither step can find
                            // later.
                            addNew.set("jrx_repairbillnumber",dynamicObject.get("billno"));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                });
            }

        }
        if("unsubmit".equals(operationKey)){
            // 获取操作的单据
            DynamicObject[] dyos = e.getDataEntities();
            for (DynamicObject dynamicObject : dyos){
                DynamicObjectCollection jrx_assetsrepairs = dynamicObject.getDynamicObjectCollection("jrx_assetsrepairs");
                jrx_assetsrepairs.forEach(repair ->{
                    //设置关联资产字段
                    if (repair.getDynamicObject("jrx_assetsnumber") != null){
                        String aid = repair.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        //关联资产-资产状态回滚
                        if (repair.get("jrx_assettype") != null){
                            // With no jrx_assettype on the entry, the card keeps its current
                            // status, which is 3 if nothing has changed it since submit.
                            asset.set("jrx_enable",repair.get("jrx_assettype"));
                        }
                        //删除维修记录分录关联数据
                        if (dynamicObject.get("billno") != null){
                            // 获取数据路由
                            String dbRouteKey = dynamicObject.getDataEntityType().getDBRouteKey();
                            // 路由分库
                            DBRoute rot = new DBRoute(dbRouteKey);
                            // 通过资产卡片分录的fid进行删除
                            DB.execute(rot,"delete from tk_jrx_repairrecord where fid=? and fk_jrx_repairbillnumber=?",new Object[]{asset.getPkValue().toString(),dynamicObject.getString("billno")});
                        }
                        // The delete above matched the card's primary key as fid together with the
                        // bill number, and ran on the database route of the repair bill's entity
                        // type. This save persists the restored status.
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                });
            }

        }
        if("audit".equals(operationKey)){
            // 获取操作的单据
            DynamicObject[] dyos = e.getDataEntities();
            // 获取当前登录人
            long id = RequestContext.get().getCurrUserId();
            // Loaded once per call, so every entry of every bill in the batch gets the same
            // executor.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(id,"bos_user");
            for (DynamicObject dynamicObject : dyos){
                //根据单据编号修改关联资产维修记录中的维修结果
                DynamicObjectCollection jrx_assetsrepairs = dynamicObject.getDynamicObjectCollection("jrx_assetsrepairs");
                // The executor is set on every entry, whether or not it links a card, and reaches
                // the database through the bill save after this loop.
                jrx_assetsrepairs.forEach(repair ->{
                    //设置关联资产字段
                    if (repair.getDynamicObject("jrx_assetsnumber") != null){
                        String aid = repair.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        // Audit reads the new status from jrx_assettypes, while unsubmit reads
                        // jrx_assettype. A null here leaves the status as submit set it.
                        if (repair.get("jrx_assettypes") != null){
                            asset.set("jrx_enable",repair.get("jrx_assettypes"));
                        }
                        //往关联资产卡片维修记录，维修后结果分录中维修结果里面写数据
                        if (dynamicObject.get("billno") != null){
                            // Only rows whose jrx_repairbillnumber equals this bill's number get
                            // the result, so rows left by other repair bills keep theirs. Example:
                            // for a card with rows from bills R1 and R2, auditing R2 updates only
                            // the R2 row.
                            DynamicObjectCollection coll = asset.getDynamicObjectCollection("jrx_repairrecord");
                            coll.forEach(record ->{
                                //给每个维修结果赋值
                                if(record.get("jrx_repairbillnumber") != null){
                                    if (dynamicObject.getString("billno").equals(record.getString("jrx_repairbillnumber"))){
                                        //维修结果 jrx_repairresult
                                        record.set("jrx_repairresult",repair.get("jrx_repairldresult"));
                                    }
                                }
                            });
                        }
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                    //维修分录维修人赋值
                    repair.set("jrx_executor",user);
                });
                //操作完成后保存数据
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }

        }
    }
    /**
     * Lists the header and jrx_assetsrepairs fields that the three branches read or write, so the
     * operation loads them on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List fieldKeys = e.getFieldKeys() ;
        fieldKeys .add("billno");
        // 维修记录分录
        fieldKeys.add("jrx_assetsrepairs");
        //关联固定资产jrx_assetsnumber
        fieldKeys.add("jrx_assetsnumber");
        //维修记录申请日期
        fieldKeys.add("jrx_applytime");
        //维修记录申请人
        fieldKeys.add("jrx_applicant");
        // 维修记录-维修内容
        fieldKeys.add("jrx_repair");
        //维修结果 jrx_repairldresult
        fieldKeys.add("jrx_repairldresult");
        //维修后状态JRX_ASSETTYPE
        fieldKeys.add("jrx_assettype");
        //jrx_executor
        fieldKeys.add("jrx_executor");
        //维修后状态jrx_assettypes
        fieldKeys.add("jrx_assettypes");
    }
}
