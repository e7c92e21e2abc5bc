/*
 * Operation plugin for contract information bills that picks its work by operation key. Inside the
 * transaction end hook, save copies contract date, sign date and contract number to the
 * jrx_capproval bill with the same contract number. The other keys edit the operated bills, or,
 * for payment, build payment rows for every contract. After the transaction, save also copies two
 * attachment panels to that approval. onPreparePropertys loads the fields these branches read from
 * the operated bills.
 */
package com.torvilix.cbc.contract.oppplugin;

import com.torvilix.att.AttachmentUntil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CapprovaInfoOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each key runs exactly one branch. Every branch writes its changes with SaveServiceHelper
        // itself instead of relying on the operation's own save.
        if (operationKey.equals("save")){
            for(DynamicObject each : dataEntities){
                Object number = each.get("number");
                if(number != null){
                    // The contract number links the bill to the approval's jrx_cno, and a null
                    // number skips the bill.
                    QFilter qFilter = new QFilter("jrx_cno", "=", number);

                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(
                            "jrx_capproval",
                            "id,jrx_ctrdate,jrx_signdate,jrx_ctrnum",
                            qFilter.toArray());
                    QFilter qtFilter = new QFilter("number", "=", number);

                    DynamicObject loadSingles = BusinessDataServiceHelper.loadSingle(
                            "jrx_contractinfo",
                            "id,jrx_ctrdate,jrx_signdate,jrx_ctrnum",
                            qtFilter.toArray());
                    // Values are copied only when both the approval and the contract record are
                    // found. The contract is re-read from storage by number before copying.
                    if(loadSingle != null && loadSingles != null){
                        loadSingle.getPkValue();
                        loadSingle.set("jrx_ctrdate",loadSingles.get("jrx_ctrdate"));
                        loadSingle.set("jrx_signdate",loadSingles.get("jrx_signdate"));
                        loadSingle.set("jrx_ctrnum",loadSingles.get("jrx_ctrnum"));
                        SaveServiceHelper.save(new DynamicObject[]{loadSingle});

                    }
                }
            }
        }
        // 合同税率删除
        else if("deletetaxrate".equals(operationKey)){
            for(DynamicObject each : dataEntities){
                DynamicObjectCollection dynamicObjectCollection = each.getDynamicObjectCollection("jrx_contracttax");
                // Only the first tax row is removed on each run, and a bill with no tax rows is
                // not saved.
                if(dynamicObjectCollection.size()>0){
                    dynamicObjectCollection.remove(0);
                    SaveServiceHelper.save(new DynamicObject[]{each});
                }
            }
        }
        //比例换算（除以100）
        else if("ratio".equals(operationKey)){
            DynamicObject[] capdata = e.getDataEntities();
            for(DynamicObject data : capdata){
                if(data.getBigDecimal("jrx_aprate")!=null){
                    // The rate is divided by 100 on every run of this operation, so 13 becomes
                    // 0.13 and running it again gives 0.0013. Dividing by 100 always terminates,
                    // so the exact divide cannot throw.
                    data.set("jrx_aprate", data.getBigDecimal("jrx_aprate").divide(new BigDecimal(100)));
                    SaveServiceHelper.save(new DynamicObject[]{data});
                }
            }

        }
        //对方单位分录--按客户市场类型回填对方分类
        else if("bazaar".equals(operationKey)){
            DynamicObject[] capdata = e.getDataEntities();
            for(DynamicObject data : capdata){
                DynamicObjectCollection oppositentry = data.getDynamicObjectCollection("jrx_oppositentry");
                for(DynamicObject oppo:oppositentry){
                    // Only rows whose basic-data type is bd_customer and that reference an item
                    // are looked up by that item's id. The customer's market type becomes the
                    // counterparty class.
                    if("bd_customer".equals(oppo.get("jrx_jczltype"))&&oppo.get("jrx_itemclassfield")!=null){
                        QFilter qFilter = new QFilter("id","=",oppo.get("jrx_itemclassfield.id"));
                        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_customer", "id,jrx_markettype", qFilter.toArray());
                        if(queryOne!=null){
                            oppo.set("jrx_dffenlei",queryOne.get("jrx_markettype"));
                            // The whole bill is saved once per updated row, so a bill with two
                            // customer rows is saved twice.
                            SaveServiceHelper.save(new DynamicObject[]{data});
                        }
                    }
                }
            }

        }
        //清空已识别情况
        else if("cleanidentified".equals(operationKey)){
            for(DynamicObject data : dataEntities){
                // Every operated bill gets its identified amount reset to 0 and its date cleared,
                // and all bills are saved in one batch after the loop.
                data.set("jrx_tcmsum",0);
                data.set("jrx_tcmdate",null);
            }
            SaveServiceHelper.save(dataEntities);
        }
        //项目更新
        else if("projectupdate".equals(operationKey)){
            for (DynamicObject data : dataEntities){
                DynamicObject project = data.getDynamicObject("jrx_projectno");
                if(project != null){
                    DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("jrx_coninfoproject");
                    // Each run appends a row holding the header project, so running it twice gives
                    // two rows for the same project. Bills without a project get no row but are
                    // still saved.
                    DynamicObject d = dynamicObjectCollection.addNew();
                    d.set("jrx_projectnumber",project);
                }
            }
            SaveServiceHelper.save(dataEntities);
        }
        //对方单位分录多于一行时删除最后一行
        else if("adverseclean".equals(operationKey)){
            for(DynamicObject data :dataEntities){
                DynamicObjectCollection oppositentry = data.getDynamicObjectCollection("jrx_oppositentry");
                // Only the last row is removed, and only when there is more than one, so a bill
                // keeps at least one counterparty row.
                if(oppositentry.size()>1){
                    oppositentry.remove((oppositentry.size()-1));
                }
            }
            SaveServiceHelper.save(dataEntities);
        }
        //生成付款/回款信息
        else if("payment".equals(operationKey)){
            // Unlike the other branches, this ignores the operated bills and works on every
            // jrx_contractinfo record.
            updataPayment();
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(operationKey.equals("save")){
            for(DynamicObject each : dataEntities){
                // The approval is looked up again by contract number. queryOne returns a plain
                // row, which is used here only for its id.
                QFilter qFilter = new QFilter("jrx_cno", "=", each.get("number"));
                DynamicObject ApprovalLoadSingle = QueryServiceHelper.queryOne(
                        "jrx_capproval",
                        "id,billno",
                        qFilter.toArray());
                if (ApprovalLoadSingle != null){
                    // Attachments from two contract panels go to two approval panels:
                    // jrx_attachmentpanelap goes to attachmentpanel and jrx_contractqdj goes to
                    // jrx_tosigna. An empty panel is skipped.
                    List<Map<String, Object >> attachment = AttachmentServiceHelper.getAttachments("jrx_contractinfo", each.getPkValue(), "jrx_attachmentpanelap");
                    if (attachment.size()>0){
                        AttachmentUntil.uploadTargetAttachments("jrx_capproval",ApprovalLoadSingle.get("id"),"attachmentpanel",attachment);
                    }
                    List<Map<String, Object >> attachment1 = AttachmentServiceHelper.getAttachments("jrx_contractinfo", each.getPkValue(), "jrx_contractqdj");
                    if (attachment1.size()>0){
                        AttachmentUntil.uploadTargetAttachments("jrx_capproval",ApprovalLoadSingle.get("id"),"jrx_tosigna",attachment1);
                    }
                }
            }
        }
    }
    /**
     * Loads each contract by id. A contract that has no payment rows yet gets one row for each
     * positive stage amount from fieldMap, filled as a payment for category 02 and as returned
     * money for other categories. Every contract is saved, whether or not rows were added.
     */
    private void updataPayment(){
        DynamicObjectCollection query = QueryServiceHelper.query("jrx_contractinfo", "id", null);
        for(DynamicObject contract :query){
            DynamicObject d = BusinessDataServiceHelper.loadSingle(contract.get("id"),"jrx_contractinfo");
            DynamicObject jrx_csort = d.getDynamicObject("jrx_csort");

            DynamicObjectCollection jrx_paymentinfo = d.getDynamicObjectCollection("jrx_paymentinfo");
            DynamicObjectCollection jrx_contracttax = d.getDynamicObjectCollection("jrx_contracttax");
            // The map is rebuilt for each contract. HashMap iteration order, not the stage letter,
            // decides the order in which rows are appended.
            Map<String, String> map =fieldMap();
            Set<String> matchingStrategies = map.keySet();
            // Contracts that already have payment rows are left as they are, so running this again
            // does not duplicate rows.
            if(jrx_paymentinfo.size()<1){
                for (String key:matchingStrategies) {
                    BigDecimal keybigdeciaml = d.getBigDecimal(key);
                    // Only a strictly positive stage amount adds a row, and category 03, 04 or
                    // none adds no row.
                    if(keybigdeciaml!=null&&keybigdeciaml.compareTo(new BigDecimal(BigInteger.ZERO))==1&&jrx_csort!=null&&!"03".equals(jrx_csort.get("number"))&&!"04".equals(jrx_csort.get("number"))){
                        DynamicObject j = jrx_paymentinfo.addNew();
                        // The outer test already guarantees jrx_csort is not null and not 03 or
                        // 04. So category 02 makes a payment row and every other category makes a
                        // returned-money row.
                        if(jrx_csort!=null&&"02".equals(jrx_csort.get("number"))){
                            j.set("jrx_paymentmoneytax",d.getBigDecimal(key));
                            // Net amount, tax and tax rate are filled only when exactly one tax
                            // row has a positive rate. Otherwise the row holds just the gross
                            // amount.
                            if(jrx_contracttax.size()==1){
                                DynamicObject  pe =jrx_contracttax.get(0);
                                if(pe.getDynamicObject("jrx_taxrate")!=null&&pe.getBigDecimal("jrx_taxrate.taxrate").compareTo(new BigDecimal(BigInteger.ZERO))==1){
                                    // The percentage is divided by 100 exactly, so 13 becomes
                                    // 0.13 and 6.5 becomes 0.065. For example, 1130 at 13% gives a
                                    // net of 1000.00 and tax of 130.00.
                                    BigDecimal a = pe.getBigDecimal("jrx_taxrate.taxrate").divide(new BigDecimal(100));
                                    j.set("jrx_paymenttaxrate",pe.getDynamicObject("jrx_taxrate"));
                                    j.set("jrx_paymentmoney",keybigdeciaml.divide(a.add(new BigDecimal(1)),2,RoundingMode.HALF_UP));
                                    // Tax is the gross minus the rounded net, so net plus tax
                                    // always equals the gross exactly.
                                    j.set("jrx_taxes",keybigdeciaml.subtract(keybigdeciaml.divide(a.add(new BigDecimal(1)),2,RoundingMode.HALF_UP)));
                                }
                            }
                            j.set("jrx_paymentstage",map.get(key));
                            if (d.getBigDecimal("jrx_cstax")!=null&&d.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO))==1){
                                // The ratio is the stage amount divided by the contract's taxed
                                // total, rounded to two places: 300 of 1000 gives 0.30. A missing
                                // or non-positive total leaves the ratio empty.
                                j.set("jrx_paymentratio",keybigdeciaml.divide(d.getBigDecimal("jrx_cstax"),2,RoundingMode.HALF_UP));
                            }
                            j.set("jrx_timeofpayment","无");
                        }else if(jrx_csort!=null&&!"02".equals(jrx_csort.get("number"))&&!"03".equals(jrx_csort.get("number"))&&!"04".equals(jrx_csort.get("number"))){
                            j.set("jrx_returnedmoneytax",d.getBigDecimal(key));
                            if(jrx_contracttax.size()==1){
                                    DynamicObject  pe =jrx_contracttax.get(0);
                                    if(pe.getDynamicObject("jrx_taxrate")!=null&&pe.getBigDecimal("jrx_taxrate.taxrate").compareTo(new BigDecimal(BigInteger.ZERO))==1){
                                        BigDecimal a = pe.getBigDecimal("jrx_taxrate.taxrate").divide(new BigDecimal(100));
                                       j.set("jrx_paymenttaxrate",pe.getDynamicObject("jrx_taxrate"));
                                       // This is the same split as the payment branch, written to
                                       // the returned-money fields. For example, 1060 at 6% gives
                                       // 1000.00 net and 60.00 tax.
                                       j.set("jrx_returnedmoney",keybigdeciaml.divide(a.add(new BigDecimal(1)),2,RoundingMode.HALF_UP));
                                       j.set("jrx_taxes",keybigdeciaml.subtract(keybigdeciaml.divide(a.add(new BigDecimal(1)),2,RoundingMode.HALF_UP)));
                                    }
                                }
                            j.set("jrx_returnedstage",map.get(key));
                            if (d.getBigDecimal("jrx_cstax")!=null&&d.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO))==1){
                                j.set("jrx_returnedratio",keybigdeciaml.divide(d.getBigDecimal("jrx_cstax"),2,RoundingMode.HALF_UP));
                            }

                            j.set("jrx_timeofreturned","无");
                            // Category 01 also sets payment days to 0, while the other
                            // returned-money categories leave it unset.
                            if("01".equals(jrx_csort.get("number"))){
                                j.set("jrx_paymentdays",0);
                            }
                        }
                    }
                }
            }
            // The contract is saved even when no row was added.
            SaveServiceHelper.save(new DynamicObject[]{d});
        }
    }
    /**
     * Maps each of the seven stage amount fields to the stage letter written into its payment row,
     * with jrx_other going to G.
     */
    private Map<String,String> fieldMap(){
        Map<String,String> map = new HashMap<>();
        map.put("jrx_first","A");
        map.put("jrx_second","B");
        map.put("jrx_third","C");
        map.put("jrx_fourth","D");
        map.put("jrx_fifth","E");
        map.put("jrx_sixth","F");
        map.put("jrx_other","G");
        return map;
    }

    /**
     * 添加预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The framework loads these fields for the operated bills, so the save, tax, rate,
        // counterparty, identified and project branches can read and change them on the data
        // entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_ctrdate");
        fieldKeys.add("jrx_signdate");
        fieldKeys.add("jrx_ctrnum");
        fieldKeys.add("jrx_contracttax");
        fieldKeys.add("jrx_taxrate");
        fieldKeys.add("jrx_sumtax");
        fieldKeys.add("jrx_sumnotax");
        fieldKeys.add("jrx_remarks");
        fieldKeys.add("jrx_aprate");
        fieldKeys.add("jrx_oppositentry");
        fieldKeys.add("jrx_jczltype");
        fieldKeys.add("jrx_itemclassfield");
        fieldKeys.add("jrx_dffenlei");
        fieldKeys.add("jrx_tcmsum");
        fieldKeys.add("jrx_tcmdate");
        fieldKeys.add("jrx_projectno");
        fieldKeys.add("jrx_coninfoproject");
        fieldKeys.add("jrx_projectnumber");
    }
}
