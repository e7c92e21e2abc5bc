/*
 * Fills the entry grid of a new bill with one row per contract approval record whose contract
 * class number is 02 and whose counterparty entry type is bd_supplier. For each record it copies
 * header fields and reads the first tax-rate and project rows from the fully loaded record. It
 * then finds the sourcing bill whose billno equals the record's jrx_selectway and copies supplier,
 * score and purchase details chosen by that bill's find type. Budget comes from the sourcing
 * bill's asset amounts when jrx_basort is E, otherwise from summing the referenced purchase
 * requests, which also supply deal-notice numbers and bid names. The two private methods supply
 * the comma-separated field lists that the queries select.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurchasecontractFormEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both conditions must hold: contract class number 02, and a counterparty entry typed
        // bd_supplier; the second condition filters on an entry field, so it matches per
        // counterparty row.
        QFilter filter = new QFilter("jrx_csno.number", QCP.equals,"02").and(new QFilter("jrx_oppositentry.jrx_jczltype", QCP.equals,"bd_supplier"));
        // The query returns flat rows, and entry fields such as jrx_oppositentry.jrx_tongcode are
        // read straight from each row; nothing here merges rows, so every returned row creates its
        // own grid row.
        DynamicObjectCollection capproval = QueryServiceHelper.query("jrx_capproval", fields(), filter.toArray());
        for (DynamicObject cap : capproval) {
            // createNewEntryRow returns the new row's index, and every setValue below passes that
            // index so all values land on the same row.
            int row=this.getModel().createNewEntryRow("jrx_entryentity");
            this.getModel().setValue("jrx_capproval",cap.get("billno"),row);
            // The flat query gives no entry collections, so the record is loaded in full by id to
            // reach jrx_contracttax and jrx_conentproject; only the first row of each is used.
            DynamicObject jrx_capproval = BusinessDataServiceHelper.loadSingle(cap.getLong("id"), "jrx_capproval");
            DynamicObjectCollection jrx_contracttax = jrx_capproval.getDynamicObjectCollection("jrx_contracttax");
            // An empty tax entry leaves jrx_taxrate unset on the row rather than failing on
            // get(0).
            if (jrx_contracttax.size()>0){
                this.getModel().setValue("jrx_taxrate",jrx_contracttax.get(0).get("jrx_taxrate"),row);
            }
            this.getModel().setValue("jrx_cno",cap.get("jrx_cno"),row);
            this.getModel().setValue("jrx_csno",cap.get("jrx_csno"),row);
            this.getModel().setValue("jrx_contractname",cap.get("jrx_cname"),row);
            this.getModel().setValue("jrx_sdate",cap.get("jrx_sdate"),row);
            this.getModel().setValue("jrx_edate",cap.get("jrx_edate"),row);
            this.getModel().setValue("jrx_tongcode",cap.get("jrx_oppositentry.jrx_tongcode"),row);
            this.getModel().setValue("jrx_signdate",cap.get("jrx_signdate"),row);
            this.getModel().setValue("jrx_department",cap.get("jrx_department"),row);
            this.getModel().setValue("jrx_performerorg",cap.get("jrx_performerorg"),row);
            this.getModel().setValue("jrx_cstax",cap.get("jrx_cstax"),row);
            this.getModel().setValue("jrx_suppliernumber",cap.get("jrx_oppositentry.jrx_suppliernumber"),row);
            this.getModel().setValue("jrx_performer",cap.get("jrx_performer"),row);
            DynamicObjectCollection jrx_conentproject = jrx_capproval.getDynamicObjectCollection("jrx_conentproject");
            if(jrx_conentproject.size()>0){
                this.getModel().setValue("jrx_pnum",jrx_conentproject.get(0).get("jrx_projectnumber"),row);
            }
            this.getModel().setValue("jrx_cstax",cap.get("jrx_cstax"),row);
            //查询寻源
            QFilter filter2 = new QFilter("billno", QCP.equals, cap.get("jrx_selectway"));
            // queryOne yields a single row or null. Because jrx_materialentity.jrx_materialname is
            // selected, the material name copied later comes from whichever material row is
            // returned.
            DynamicObject purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill",purfindsourcebillfields(),filter2.toArray());
            if (purfindsourcebill!=null){
                this.getModel().setValue("jrx_purfindsourcebill",purfindsourcebill.get("id"),row);
                this.getModel().setValue("jrx_purreq",purfindsourcebill.get("jrx_purreq"),row);
                this.getModel().setValue("jrx_pooledprocurement",purfindsourcebill.get("jrx_pooledprocurement"),row);
                this.getModel().setValue("jrx_typeofpurchase",purfindsourcebill.get("jrx_typeofpurchase"),row);
                this.getModel().setValue("jrx_ismodelpur",purfindsourcebill.get("jrx_ismodelpur"),row);
                // jrx_framepurchasing holds a reference id, and 0 means none. The second lookup
                // turns that id into the referenced sourcing bill's billno, which is what the row
                // stores.
                if (purfindsourcebill.getLong("jrx_framepurchasing")!=0){
                    QFilter filter3 = new QFilter("id", QCP.equals, purfindsourcebill.getLong("jrx_framepurchasing"));
                    DynamicObject jrx_purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill","billno",filter3.toArray());
                    if (jrx_purfindsourcebill!=null){
                        this.getModel().setValue("jrx_framepurchasing",jrx_purfindsourcebill.get("billno"),row);
                    }
                }
                // Find types A, B and C map different source columns into the same row fields:
                // result, vendor code, full name, brand and bid text. Only C also copies technical
                // score, business score and bid time. Any other find type leaves these fields
                // unset.
                if("A".equals(purfindsourcebill.get("jrx_findtype"))){
                    this.getModel().setValue("jrx_result",purfindsourcebill.get("jrx_pricesupselect"),row);
                    this.getModel().setValue("jrx_vendorpf",purfindsourcebill.get("jrx_pj_vendorpf"),row);
                    this.getModel().setValue("jrx_fullname",purfindsourcebill.get("jrx_pj_fullname"),row);
                    this.getModel().setValue("jrx_brand",purfindsourcebill.get("jrx_pj_brand"),row);
                    this.getModel().setValue("jrx_bidtext",purfindsourcebill.get("jrx_pricesupreason"),row);
                }else if("B".equals(purfindsourcebill.get("jrx_findtype"))){
                    this.getModel().setValue("jrx_result",purfindsourcebill.get("jrx_sparesupselect"),row);
                    this.getModel().setValue("jrx_vendorpf",purfindsourcebill.get("jrx_df_vendorpf"),row);
                    this.getModel().setValue("jrx_fullname",purfindsourcebill.get("jrx_df_fullname"),row);
                    this.getModel().setValue("jrx_brand",purfindsourcebill.get("jrx_df_brand"),row);
                    this.getModel().setValue("jrx_bidtext",purfindsourcebill.get("jrx_pricesupreason"),row);
                }else if ("C".equals(purfindsourcebill.get("jrx_findtype"))){
                    this.getModel().setValue("jrx_result",purfindsourcebill.get("jrx_bidsupselect"),row);
                    this.getModel().setValue("jrx_vendorpf",purfindsourcebill.get("jrx_pb_vendorp"),row);
                    this.getModel().setValue("jrx_fullname",purfindsourcebill.get("jrx_pb_fullname"),row);
                    this.getModel().setValue("jrx_brand",purfindsourcebill.get("jrx_pb_brand"),row);

                    this.getModel().setValue("jrx_bidtext",purfindsourcebill.get("jrx_pricesupreason"),row);
                    this.getModel().setValue("jrx_bidtlscore",purfindsourcebill.get("jrx_bidtlscore"),row);
                    this.getModel().setValue("jrx_bidbusiscore",purfindsourcebill.get("jrx_bidbusiscore"),row);

                    this.getModel().setValue("jrx_bidtime",purfindsourcebill.get("jrx_datefield"),row);
                }
                this.getModel().setValue("jrx_userfield",purfindsourcebill.get("creator"),row);
                this.getModel().setValue("jrx_applicantdepartment",purfindsourcebill.get("org"),row);
                this.getModel().setValue("jrx_isoutbid",purfindsourcebill.get("jrx_isoutbid"),row);
                this.getModel().setValue("jrx_material",purfindsourcebill.get("jrx_materialentity.jrx_materialname"),row);

                // For purchase type C, the asset class comes from the asset purchase request named
                // by the first comma-separated piece of jrx_purchasenum; for example, "PR1,PR2"
                // uses PR1. split always returns at least one element, so the lookup runs even for
                // an empty string and then simply matches nothing.
                if("C".equals(purfindsourcebill.get("jrx_purtype"))){
                    String[] split = cap.getString("jrx_purchasenum").split(",");
                    if (split.length>0){
                        QFilter filter3 = new QFilter("billno", QCP.equals, split[0]);
                        DynamicObject jrx_assetpurreqbill = QueryServiceHelper.queryOne("jrx_assetpurreqbill", "billno,jrx_assetpurreqentry,jrx_assetpurreqentry.jrx_assetclass", filter3.toArray());
                        if (jrx_assetpurreqbill!=null){
                            this.getModel().setValue("jrx_assetclass",jrx_assetpurreqbill.get("jrx_assetpurreqentry.jrx_assetclass"),row);
                        }
                    }
                }
            }
            // For jrx_basort E, the budget is the sum of jrx_amount over the sourcing bill's asset
            // entry rows; for example, rows of 100 and 250.5 give 350.5. The continue then skips
            // the purchase-request budget and the deal-notice fields for this row.
            if("E".equals(cap.get("jrx_basort"))){
                QFilter filter3 = new QFilter("billno", QCP.equals, cap.get("jrx_selectway"));
                // loadSingle is used here, not a flat query, so the asset entry comes back as a
                // collection that can be iterated.
                DynamicObject purfindsource = BusinessDataServiceHelper.loadSingle("jrx_purfindsourcebill", "id,jrx_assetentry,jrx_assetentry.jrx_amount", filter3.toArray());
                if(purfindsourcebill!=null){
                    DynamicObjectCollection assetentry = purfindsource.getDynamicObjectCollection("jrx_assetentry");
                    BigDecimal sum = new BigDecimal(BigInteger.ZERO);
                    for (DynamicObject ass : assetentry) {
                        sum=sum.add(ass.getBigDecimal("jrx_amount"));
                    }
                    this.getModel().setValue("jrx_budget",sum,row);
                }
                continue;
            }
            // Each comma-separated piece is treated as a purchase request billno. Pieces are not
            // trimmed, so "PR1, PR2" looks up " PR2" with its leading space.
            String[] split = cap.getString("jrx_purchasenum").split(",");
            BigDecimal sum = new BigDecimal(BigInteger.ZERO);
            // only the first purchase request found fills the detail fields
            boolean is = true;
            for (String sp : split) {
                //预算金额
                QFilter filter3 = new QFilter("billno",QCP.equals,sp);
                // loadSingle returns null when no bill matches; such a piece adds nothing to the
                // sum and cannot become the detail source.
                DynamicObject purreqbill = BusinessDataServiceHelper.loadSingle("jrx_purreqbill","id,jrx_thistotaltaxsum,jrx_procurement,jrx_typeofservice,jrx_servicesdetails,jrx_materialtype,jrx_software,jrx_hardware,jrx_serverentity,jrx_reqservertxt" ,filter3.toArray());
                if(purreqbill!=null){
                    // The budget is the total of jrx_thistotaltaxsum over the requests found; for
                    // example, PR1 at 1000 and PR2 at 500 give 1500.
                    sum =sum.add( purreqbill.getBigDecimal("jrx_thistotaltaxsum"));
                    if (is){
                        //采购品目
                        this.getModel().setValue("jrx_procurement",purreqbill.get("jrx_procurement"),row);
                        //服务分类名称
                        this.getModel().setValue("jrx_typeofservice",purreqbill.get("jrx_typeofservice"),row);
                        //服务事项
                        this.getModel().setValue("jrx_servicesdetails",purreqbill.get("jrx_servicesdetails"),row);
                        //物料分类名称
                        this.getModel().setValue("jrx_materialtype",purreqbill.get("jrx_materialtype"),row);
                        //软件名称
                        this.getModel().setValue("jrx_software",purreqbill.get("jrx_software"),row);
                        //硬件名称
                        this.getModel().setValue("jrx_hardware",purreqbill.get("jrx_hardware"),row);
                        // Only the first service entry row's description is copied; an empty
                        // collection leaves jrx_reqservertxt unset.
                        DynamicObjectCollection jrx_serverentity = purreqbill.getDynamicObjectCollection("jrx_serverentity");
                        //需求描述
                        if (jrx_serverentity.size()>0){
                            this.getModel().setValue("jrx_reqservertxt",jrx_serverentity.get(0).get("jrx_reqservertxt"),row);
                        }
                        is = false;
                    }
                }
                // The row's budget is rewritten on every pass, so after the loop it holds the
                // total across all pieces.
                this.getModel().setValue("jrx_budget",sum,row);
            }
            //成交通知书编号
            String purfileno = "";
            //中标项目名称
            String jrxBidname = "";
            // QCP.in matches purchase file bills whose jrx_purreq equals any piece of the split
            // array.
            QFilter filter3 = new QFilter("jrx_purreq", QCP.in, split);
            DynamicObjectCollection jrxPurfilebill = QueryServiceHelper.query("jrx_purfilebill", "billno,jrx_bidname,jrx_purfileno", filter3.toArray());
            for (DynamicObject purfilebill : jrxPurfilebill) {
                // Values are joined with no separator, in query order; for example, N1 and N2
                // become "N1N2". With no matching bill, both fields are set to empty strings.
                purfileno+=purfilebill.getString("jrx_purfileno");
                jrxBidname+=purfilebill.getString("jrx_bidname");
            }
            this.getModel().setValue("jrx_purfilebill",purfileno,row);
            this.getModel().setValue("jrx_bidname",jrxBidname,row);
        }

    }

    /**
     * Builds the comma-separated select list for the sourcing-bill query; the last field has no
     * trailing comma. Any key read from the sourcing row in afterCreateNewData must appear here,
     * or the get call has no such property.
     */
    private String purfindsourcebillfields() {
        StringBuffer sb = new StringBuffer();
        sb.append("id,")
                .append("creator,")
                .append("jrx_pooledprocurement,")//归集采购
                .append("jrx_purreq,")
                .append("jrx_typeofpurchase,")//采购类型
                .append("jrx_ismodelpur,")//是否框架集采物料
                .append("jrx_framepurchasing,")//框架采购名称
                .append("jrx_isoutbid,")//是否外委中标
                .append("org,")
                .append("jrx_purtype,")
                .append("jrx_materialentity,")
                .append("jrx_materialentity.jrx_materialname," )//物料名称
                .append("jrx_findtype," )
                .append("jrx_pricesupselect," )//比价供应商
                .append("jrx_pj_vendorpf," )
                .append("jrx_pj_fullname," )//全称
                .append("jrx_pj_brand," )//品牌
                .append("jrx_sparesupselect," )//遴选供应商
                .append("jrx_df_vendorpf," )//供应商编码
                .append("jrx_df_fullname," )//供应商全称
                .append("jrx_df_brand," )//品牌
                .append("jrx_bidsupselect," )
                .append("jrx_pb_vendorp," )//供应商编码
                .append("jrx_pb_fullname," )//供应商全称
                .append("jrx_bidtext," )//中标理由
                .append("jrx_bidtlscore," )//技术分
                .append("jrx_bidbusiscore," )//商务分
                .append("jrx_datefield," )//定标时间
                .append("jrx_pb_brand," )//品牌
                .append("jrx_pricesupreason" )
        ;
        return sb.toString();
    }

    /**
     * Builds the select list for the contract approval query. Every key that afterCreateNewData
     * reads through cap.get or cap.getString has to be listed here, including the dotted
     * counterparty entry fields.
     */
    private String fields() {
        StringBuffer sb = new StringBuffer();
        sb.append("billno,")
                .append("id,")
                .append("jrx_cno,")
                .append("jrx_performerorg,")
                .append("jrx_csno,")//合同大类
                .append("jrx_cstax,")
                .append("jrx_cname,")
                .append("jrx_signdate,")
                .append("jrx_department,")
                .append("jrx_oppositentry.jrx_suppliernumber,")
                .append("jrx_oppositentry.jrx_tongcode,")
                .append("jrx_performer,")
                .append("jrx_selectway,")
                .append("jrx_basort,")
                .append("jrx_sdate,")
                .append("jrx_edate,")
                .append("jrx_purchasenum,")
                .append("billstatus,")
                .append("jrx_pnum")
        ;
        return sb.toString();
    }
}
