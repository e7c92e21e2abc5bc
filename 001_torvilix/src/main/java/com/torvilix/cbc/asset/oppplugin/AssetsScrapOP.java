/*
 * Checks and follows up asset scrap bills: a bill whose rows mix intangible and fixed assets
 * cannot be submitted, and after the transaction each row's referenced asset card is updated.
 * Submit sets the card to status code 5 and copies the bill's scrap date. Unsubmit and unaudit set
 * the card status from the row's jrx_assettype and clear its scrap date. Audit stamps the bill
 * with the current user and date, and sets each card to status code 6 with the current date.
 * onPreparePropertys lists the fields that both hooks read.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
资产报废插件
 */
public class AssetsScrapOP extends AbstractOperationServicePlugIn {
    /**
     * Registers one validator that only acts on the submit key; any other operation key passes
     * through it with no messages.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] entities = getDataEntities();
                //区分按钮
                if ("submit".equals(key)) {
                    for(ExtendedDataEntity extendedDataEntity : entities){
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        //获取资产报废单资产分录
                        DynamicObjectCollection jrx_assetretirements = dataEntity.getDynamicObjectCollection("jrx_assetretirements");
                        // Each bill is checked on its own, so the flags restart for every bill.
                        // Rows whose category is neither of the two values set no flag, and a bill
                        // with no rows passes.
                        boolean hasIntangible = false;  // 是否有无形资产
                        boolean hasFixed = false;       // 是否有固定资产
                        for (DynamicObject retirement: jrx_assetretirements) {
                            //行资产类别
                            String jrx_categorys = retirement.getString("jrx_categorys");
                            // Categories are trimmed before comparison, so a row reading " 无形资产 "
                            // still counts; that row plus one 固定资产 row makes both flags true.
                            if ("无形资产".equals(jrx_categorys.trim())) {
                                hasIntangible = true;
                            }else if("固定资产".equals(jrx_categorys.trim())){
                                hasFixed=true;
                            }
                        }
                        // The error is attached to this bill only, so other bills in the same
                        // batch can still be submitted.
                        if(hasIntangible&&hasFixed){
                            addErrorMessage(extendedDataEntity,"同时存在无形资产和固定资产不允许提交！");
                        }
                    }
                }
            }
        });
    }

    /**
     * The submit, unsubmit/unaudit and audit branches test distinct keys, so at most one of them
     * runs per call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 区分按钮
        // ①提交
        if ("submit".equals(operationKey)){
            //获取本次操作修改的数据
            DynamicObject[] bills = e.getDataEntities();
            for(DynamicObject bill:bills){
                DynamicObjectCollection retirements = bill.getDynamicObjectCollection("jrx_assetretirements");
                //遍历报废单
                retirements.forEach(a->{
                    // Rows with no asset reference are skipped; every other row loads its card by
                    // primary key and saves it on its own, one save per row.
                    if(a.getDynamicObject("jrx_assetsnumber")!=null){
                        //将对应资产状态更新为待报废
                        String aid = a.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        DynamicObject asset= BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        asset.set("jrx_enable","5");
                        // The card's scrap date is only overwritten when the bill carries one, so
                        // an empty bill date leaves the card's earlier value in place.
                        if(bill.get("jrx_scrapdate")!=null) {
                            asset.set("jrx_scrapdate",bill.get("jrx_scrapdate"));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                });
            }
        }
        // ②反提交 + 反审核
        if("unsubmit".equals(operationKey)||"unaudit".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for(DynamicObject bill:bills){
                DynamicObjectCollection retirements = bill.getDynamicObjectCollection("jrx_assetretirements");
                retirements.forEach(a->{
                    if(a.getDynamicObject("jrx_assetsnumber")!=null){
                        String aid = a.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        //将资产状态复位
                        DynamicObject asset= BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        // When the row's jrx_assettype is empty the card keeps its current status
                        // code, but its scrap date is still cleared.
                        if(a.get("jrx_assettype")!=null) {
                            asset.set("jrx_enable",a.get("jrx_assettype"));
                        }
                        asset.set("jrx_scrapdate",null);
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                });
            }
        }
        // ③审核(最底)
        if("audit".equals(operationKey)){
            //获取本次操作修改的数据
            DynamicObject[] bills = e.getDataEntities();
            //获取报废人员
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            for(DynamicObject bill:bills){
                bill.set("jrx_handler",user);
                bill.set("jrx_scrapdate",new Date());
                DynamicObjectCollection retirements = bill.getDynamicObjectCollection("jrx_assetretirements");
                retirements.forEach(a->{
                    if(a.getDynamicObject("jrx_assetsnumber")!=null){//将对应资产状态更新为已报废
                        String aid = a.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                        DynamicObject asset= BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                        asset.set("jrx_enable","6");
                        asset.set("jrx_scrapdate",new Date());
                        SaveServiceHelper.save(new DynamicObject[]{asset});
                    }
                });
            }
            // The handler and scrap date set above exist only on the in-memory bills; this single
            // save writes them for the whole batch.
            SaveServiceHelper.save(bills);
            return;
        }
    }

    /**
     * Adds the bill and row fields read by the validator and the transaction hook, so they are
     * loaded on the entities the platform hands to this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("jrx_assetretirements");
        fieldKeys.add("jrx_assetsnumber");
        fieldKeys.add("jrx_scrapdate");
        fieldKeys.add("jrx_assettype");
        fieldKeys.add("jrx_handler");
        fieldKeys.add("jrx_categorys");
    }
}
