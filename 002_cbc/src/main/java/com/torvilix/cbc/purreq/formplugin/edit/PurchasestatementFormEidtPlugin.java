/*
 * Fills a new statement bill's entry grid with one row per purchase request bill, then enriches
 * the rows in two further passes. The first pass copies request fields and the request's current
 * workflow participant. The second finds a sourcing bill whose jrx_purreq contains the row's
 * request number and copies its method, winning supplier, amount and approver. The third looks up
 * a contract approval by the row's contract number and copies its tax and approver. The later
 * passes read values back from the model by row index, so they depend on the first pass having
 * created and filled the rows.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.BizProcessStatus;

public class PurchasestatementFormEidtPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //根据采购申请生成分录数据
        DynamicObjectCollection purreqbill = QueryServiceHelper.query("jrx_purreqbill", "id,billno,creator,jrx_purtype,jrx_thistotaltaxsum,jrx_contract,jrx_serverentity.jrx_reqservertxt,jrx_materialentity.jrx_materialname", null);
        Set<String> addedIds = new HashSet<>();
        for (DynamicObject pur : purreqbill) {
            // HashSet.add returns false for an id already seen, so each bill yields exactly one
            // grid row, built from its first returned row.
            if (!addedIds.add(pur.getString("id"))) {
                continue;
            }
            int row = this.getModel().createNewEntryRow("jrx_entryentity");
            this.getModel().setValue("jrx_purchaseno",pur.get("billno"),row);
            this.getModel().setValue("jrx_proposer",pur.get("creator"),row);
            this.getModel().setValue("jrx_purtype",pur.get("jrx_purtype"),row);
            this.getModel().setValue("jrx_reqservertxt",pur.get("jrx_serverentity.jrx_reqservertxt"),row);
            this.getModel().setValue("jrx_materialname",pur.get("jrx_materialentity.jrx_materialname"),row);
            this.getModel().setValue("jrx_thistotaltaxsum",pur.get("jrx_thistotaltaxsum"),row);
            //合同编号
            this.getModel().setValue("jrx_capproval",pur.get("jrx_contract"),row);
            // The status map is keyed by bill id. A null list gets a fixed literal, and otherwise
            // only the first status's participant is shown.
            Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{pur.getString("id")});
            List<BizProcessStatus> list = bizProcessStatus.get(pur.getString("id"));
            if (list!=null){
                this.getModel().setValue("jrx_approver",list.get(0).getParticipantName(),row);
            }else {
                this.getModel().setValue("jrx_approver","\u5bb8\u63d2\ue178\u93cd\ufffd",row);
            }
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            //采购寻源
            Object purchaseno = this.getModel().getValue("jrx_purchaseno", i);
            // The like pattern with % on both sides matches any sourcing bill whose jrx_purreq
            // contains the request number. For example, PR1 matches "PR1,PR2" and also "PR10", and
            // queryOne keeps just one result.
            QFilter filter=new QFilter("jrx_purreq",QCP.like,"%"+purchaseno+"%");
            DynamicObject purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill", "id,billno,jrx_purway,jrx_findtype,jrx_pricesupselect,jrx_sparesupselect,jrx_bidsupselect,jrx_findamountsum", filter.toArray());
            if (purfindsourcebill!=null){
                //采购寻源
                this.getModel().setValue("jrx_purfindsourcebill",purfindsourcebill.get("billno"),i);
                Object findtype = purfindsourcebill.get("jrx_findtype");
                //采购方式
                this.getModel().setValue("jrx_purway",purfindsourcebill.get("jrx_purway"),i);
                // The find type picks which supplier column fills jrx_pricesupselect; other types
                // leave it unset while method and amount are still copied.
                if ("A".equals(findtype)){
                    //中标供应商全称
                    this.getModel().setValue("jrx_pricesupselect",purfindsourcebill.get("jrx_pricesupselect"),i);
                }else if ("B".equals(findtype)){
                    //中标供应商全称
                    this.getModel().setValue("jrx_pricesupselect",purfindsourcebill.get("jrx_sparesupselect"),i);
                }else if("C".equals(findtype)){
                    //中标供应商全称
                    this.getModel().setValue("jrx_pricesupselect",purfindsourcebill.get("jrx_bidsupselect"),i);
                }
                //中标金额
                this.getModel().setValue("jrx_findamountsum",purfindsourcebill.get("jrx_findamountsum"),i);
                Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{purfindsourcebill.getString("id")});
                List<BizProcessStatus> list = bizProcessStatus.get(purfindsourcebill.getString("id"));
                if (list!=null){
                    //审批人
                    this.getModel().setValue("jrx_sourceapprover",list.get(0).getParticipantName(),i);
                }else {
                    //审批人
                    this.getModel().setValue("jrx_sourceapprover","\u5bb8\u63d2\ue178\u93cd\ufffd",i);
                }
            }
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            //合同拟定
            Object contract = this.getModel().getValue("jrx_capproval", i);
            // Rows with an empty contract number are skipped, so no lookup is made for requests
            // without a contract.
            if (StringUtils.isEmpty(contract.toString())){
                continue;
            }
            // The row's jrx_capproval holds the request's jrx_contract value, which is matched
            // here against the contract approval's jrx_cno, not its billno.
            QFilter filter=new QFilter("jrx_cno",QCP.equals,contract);
            DynamicObject capproval = QueryServiceHelper.queryOne("jrx_capproval", "id,jrx_cstax", filter.toArray());
            if (capproval!=null){
                //合同税率
                this.getModel().setValue("jrx_cstax",capproval.get("jrx_cstax"),i);
                Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{capproval.getString("id")});
                List<BizProcessStatus> list = bizProcessStatus.get(capproval.getString("id"));
                if (list!=null){
                    //合同审批人
                    this.getModel().setValue("jrx_contractapprover",list.get(0).getParticipantName(),i);
                }else {
                    //合同审批人
                    this.getModel().setValue("jrx_contractapprover","\u5bb8\u63d2\ue178\u93cd\ufffd",i);
                }
            }
        }
    }
}
