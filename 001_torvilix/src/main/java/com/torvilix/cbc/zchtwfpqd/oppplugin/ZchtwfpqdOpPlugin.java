/*
 * Checks and applies how a bill's project cost rows ("entryentity") are split across income
 * contracts and projects, working as an operation plugin in the framework's operation pipeline.
 * onPreparePropertys adds the header and row fields that the later steps read, so the entities
 * handed to the validator and to the transaction step carry them. The validator added in
 * onAddValidators blocks submit or save when row sums break limits taken from other records, which
 * it queries afresh for each row. When an audit reaches the end of its transaction,
 * endOperationTransaction copies each row's cost and tax rate onto the matching project rows of
 * contract-info records and saves those records.
 */
package com.torvilix.cbc.zchtwfpqd.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no fields. Every step works only on its event arguments and on records it queries or
 * loads, so nothing is shared between calls.
 */
public class ZchtwfpqdOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The key names the running operation. Only audit leads to the write-back; any other key
        // does nothing after the base call.
        String key = e.getOperationKey();
        if(key.equals("audit")){ //回写合同信息的项目成本
            DynamicObject[] capdata = e.getDataEntities();
            for (DynamicObject data : capdata) {
                String zccno = data.getString("jrx_zccno");//主成本合同编号
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");//分配信息

                QFilter qFilter = new QFilter("number", "=", zccno);
                // Contract-info records are found by number equal to the bill's jrx_zccno and
                // loaded with only id. If several match, each is updated; if none match, nothing
                // is written for this bill.
                DynamicObject[] zchtxxbills = BusinessDataServiceHelper.load("jrx_contractinfo", "id", qFilter.toArray());
                if(zchtxxbills != null && zchtxxbills.length > 0){
                    for (DynamicObject zchtxxbill : zchtxxbills) {
                        // Each match is reloaded in full by id, so its jrx_coninfoproject rows are
                        // present and the whole record can be saved back.
                        DynamicObject updatedata = BusinessDataServiceHelper.loadSingle(zchtxxbill.getString("id"), "jrx_contractinfo");
                        DynamicObjectCollection conentproject = updatedata.getDynamicObjectCollection("jrx_coninfoproject");

                        // Rows are matched by sequence: a bill row's jrx_htspdseq names the seq of
                        // the target project row, and if two bill rows name the same seq, the
                        // later row's values win.
                        for (DynamicObject entry : entryentity) {
                            Long htspdseq = entry.getLong("jrx_htspdseq");
                            for (DynamicObject conent : conentproject) {
                                // The Long is unboxed for the == test, so the values compare by
                                // number. For example, a bill row with jrx_htspdseq 2 overwrites
                                // the three fields of project row seq 2.
                                if(conent.getLong("seq") == htspdseq){
                                    conent.set("jrx_xmcbhs", entry.get("jrx_xmcbhs"));//项目成本（含税）/元
                                    conent.set("jrx_xmcbws", entry.get("jrx_xmcbws"));//项目成本（无税）/元
                                    conent.set("jrx_sl", entry.get("jrx_sl"));//税率
                                }
                            }
                        }
                        // The record is saved even when no project row matched, in which case it
                        // is written back unchanged.
                        SaveServiceHelper.save(new DynamicObject[]{updatedata});
                    }
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers one anonymous validator for both submit and save. The branch depends on the
        // operation key, and any other key adds no messages.
        e.addValidator(new AbstractValidator() {//校验
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] data =getDataEntities();
                // Submit runs five checks per bill in this order: required row fields,
                // income-contract total, project budget, header total, then outsource and purchase
                // limits. Messages from the first three add up; a header mismatch skips the last
                // check.
                if("submit".equals(key)){
                    for (ExtendedDataEntity ex:data){
                        DynamicObject dataEntity = ex.getDataEntity();
                        DynamicObjectCollection xmxxentryColl = dataEntity.getDynamicObjectCollection("entryentity");//分配信息
                        if(xmxxentryColl.size() > 0){
                            for (DynamicObject each : xmxxentryColl) {
                                    Object xmcbhs = each.get("jrx_xmcbhs");//项目成本（含税）
                                    Object wbwg = each.get("jrx_wbwg");//外包/外购
                                    DynamicObject sl = each.getDynamicObject("jrx_sl");//税率
                                    Object selectsrht = each.get("jrx_selectsrht");//收入合同
                                    // Each row missing any of the four fields gets its own message
                                    // naming its seq, and checking goes on, so the later sums
                                    // still read these rows.
                                    if(wbwg == null||sl == null||xmcbhs == null||selectsrht == null){
                                        addErrorMessage(ex, "项目成本信息下, "+ "第"+ each.getInt("seq") + "行分录, 收入合同编号必填 , 项目成本(含税/元) , 外包外购 , 税率必填" + "  , 请填写  ！");
                                    }
                            }
                        }


                        DynamicObjectCollection xmxxentry = dataEntity.getDynamicObjectCollection("entryentity");//分配信息
                        for (int i = 0; i < xmxxentry.size(); i++) {
                            // This check runs once per row that names a contract, so a contract
                            // picked on several rows is summed again for each of them and can
                            // produce one message per such row. Bills without a billno skip it.
                            if(xmxxentry.get(i).get("jrx_selectsrht") != null && dataEntity.get("billno") != null){//选择收入合同不为空
                                String srhth = xmxxentry.get(i).getString("jrx_selectsrht");//选择收入合同
                                String billno = dataEntity.getString("billno");//当前单据编号
                                // Other bills are found by a billno that differs from this one and
                                // a row naming the same contract, with no status filter; all the
                                // jrx_xmcbhs values returned are added.
                                QFilter[] Filters = {new QFilter("billno", "!=", billno).and(new QFilter("entryentity.jrx_selectsrht", "=", srhth))};
                                DynamicObjectCollection sjkxmcbresults = QueryServiceHelper.query("jrx_zchtwfpqd", "entryentity.jrx_xmcbhs as jrx_xmcbhs", Filters);//其他单据已关联的项目成本（含税）/元
                                double sjkxmcbhsje = 0.00;
                                if(sjkxmcbresults.size() > 0){
                                    sjkxmcbhsje = sjkxmcbresults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum(); //已关联项目成本（含税）/元
                                }
                                double dqxmcbhsje = 0.00;
                                // This bill's own rows for the same contract are summed from the
                                // entity in memory, with contract values compared
                                // case-insensitively, because the query above excludes this bill.
                                dqxmcbhsje = xmxxentry.stream().filter(a->a.getString("jrx_selectsrht").equalsIgnoreCase(srhth)).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum(); //当前单据项目成本（含税）/元


                                //合同总金额（含税）
                                QFilter[] htxxFilters = {new QFilter("jrx_cno", "=", srhth)};
                                DynamicObjectCollection htxxresults = QueryServiceHelper.query("jrx_capproval", "jrx_cstax", htxxFilters);
                                double srhthtzje = 0.00;
                                if(htxxresults.size() > 0){
                                    // Only the first jrx_capproval row whose jrx_cno equals the
                                    // contract is used. With none, the total stays 0, so any
                                    // positive cost for that contract fails.
                                    srhthtzje = Double.parseDouble(htxxresults.get(0).getString("jrx_cstax")); //合同金额(含税)
                                }
                                //判断 已关联的项目成本（含税）/元  +  当前项目成本（含税）/元   <= 合同总金额（含税）/元
                                if((sjkxmcbhsje + dqxmcbhsje) > srhthtzje){
                                    // For example, other bills hold 300 for the contract and this
                                    // bill's rows for it hold 200 and 100: 300 + 300 = 600 exceeds
                                    // a total of 500, so each of those two rows gets a message.
                                    addErrorMessage(ex, "项目成本信息下, "+ "第"+ xmxxentry.get(i).getInt("seq") + "行分录, "+ srhth +"合同号的项目成本(含税/元)合计值加当前项目成本(含税/元)值的和不可大于合同总金额(含税)!");
                                }
                            }
                        }

                        //同项目的项目成本（无税）合计不可大于项目立项中收入类科目的预算合计（无税）
                        for (int i = 0; i < xmxxentry.size(); i++) {
                            // Rows without a project are skipped. For the others, the jrx_xmcbws
                            // of every row with the same project id is summed, with ids compared
                            // as strings.
                            if(xmxxentry.get(i).getDynamicObject("jrx_projectnumber") != null){//项目编码
                                Long xmid = xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getLong("id");//项目编码
                                double xmcbwsje = 0.00;
                                xmcbwsje = xmxxentry.stream().filter(a->((DynamicObject) a.get("jrx_projectnumber")).getString("id").equalsIgnoreCase(xmid.toString())).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbws"))).sum();
                                QFilter xmbhFilterzsr = new QFilter("jrx_projectno", "=", xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getString("number"));
                                QFilter statusFilterzsr = new QFilter("billstatus", "=", "C");
                                QFilter isNewzsr = new QFilter("jrx_newest", "=", true);
                                // The budget comes from jrx_projectapproval records with that
                                // project number, status C and jrx_newest true, counting only
                                // budget rows whose subject type is 1. Their jrx_total values are
                                // added, giving 0 if none match.
                                QFilter kmlx = new QFilter("jrx_projectbudget.jrx_subject.jrx_type", "=", "1");
                                QFilter[] srFilterszsr = {xmbhFilterzsr.and(statusFilterzsr).and(isNewzsr).and(kmlx)};
                                DynamicObjectCollection srlxmlxResults = QueryServiceHelper.query("jrx_projectapproval", "jrx_projectbudget.jrx_total as jrx_salescost", srFilterszsr);//项目预算合计（无税）
                                double xmlxxssrysje = 0.00;
                                xmlxxssrysje = srlxmlxResults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_salescost"))).sum();
                                // As in the contract check, each row of the same project reports
                                // an over-budget total. For example, two rows of 60 and 50 against
                                // a budget of 100 produce two messages.
                                if(xmcbwsje > xmlxxssrysje){
                                    addErrorMessage(ex, "项目成本信息下, 第"+ xmxxentry.get(i).getInt("seq") + "行分录,相同项目的项目成本(无税/元)金额总和不可大于(项目立项-项目预算)下科目类型为收入类的合计(无税/元)!");
                                }
                            }
                        }

                        //判断项目成本（含税）合计必须等于表头项目成本待分配金额（含税）
                        double xmcbhshj = 0.00;
                        // The sum covers every row and must equal the header jrx_xmcbdfpje exactly
                        // as doubles. For example, rows of 400 and 600 match a header of 1000,
                        // while rows of 400 and 500 do not.
                        xmcbhshj = xmxxentry.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum();
                        double xmcbdfphsje = 0.00;
                        xmcbdfphsje = Double.parseDouble(dataEntity.getString("jrx_xmcbdfpje"));
                        if(xmcbhshj != xmcbdfphsje){
                            addErrorMessage(ex, "项目成本信息下,项目成本(含税/元)字段合计值不等于表头项目成本待分配金额(含税/元), 请检查!");
                            // The rest of this bill is not checked; the next bill in the batch is.
                            continue;
                        }

                        // The sums here also span all rows of the row's project, so the first row
                        // of a project that is over its limit is the one reported.
                        for (int i = 0; i < xmxxentry.size(); i++) {
                            if(xmxxentry.get(i).getDynamicObject("jrx_projectnumber") != null && xmxxentry.get(i).get("jrx_wbwg") != null){//项目编码 //外包外购
                                Long xmid = xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getLong("id");//项目编码
                                ////同项目外包部分累计成本（含税）不可大于（项目信息档案)外包成本(实际成本部分)
                                double xmcbhswbje = 0.00;
                                // Both sums compare jrx_wbwg case-insensitively with the literal
                                // values 外包 and 外购; rows with any other value count toward neither
                                // sum.
                                xmcbhswbje = xmxxentry.stream().filter(a->((DynamicObject) a.get("jrx_projectnumber")).getString("id").equalsIgnoreCase(xmid.toString())).filter(a->a.getString("jrx_wbwg").equalsIgnoreCase("外包")).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum();
                                //外购成本（含税）
                                double xmcbhswgje = 0.00;
                                xmcbhswgje = xmxxentry.stream().filter(a->((DynamicObject) a.get("jrx_projectnumber")).getString("id").equalsIgnoreCase(xmid.toString())).filter(a->a.getString("jrx_wbwg").equalsIgnoreCase("外购")).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum();

                                QFilter xmidFilter = new QFilter("id", "=", xmid);
                                QFilter[] Filters = {xmidFilter};
                                // The lookup is by id, so summing jrx_epiboly and
                                // jrx_commoditycost yields that one record's values. If the id is
                                // not found, both limits are 0 and any positive sum fails.
                                DynamicObjectCollection xmxxdaresults = QueryServiceHelper.query("jrx_projectinfo", "jrx_epiboly,jrx_commoditycost", Filters);
                                double xmxxwbcb = 0.00;
                                xmxxwbcb = xmxxdaresults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_epiboly"))).sum(); //外包成本（实际成本部分）/元
                                ////同项目外采部分累计成本（含税）不可大于（项目信息档案)商品成本(实际采购部分)
                                double xmxxwgcb = 0.00;
                                xmxxwgcb = xmxxdaresults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_commoditycost"))).sum(); //商品成本（实际采购部分）/元

                                if(xmcbhswbje > xmxxwbcb){
                                    addErrorMessage(ex, "项目成本信息下, "+ "第"+ xmxxentry.get(i).getInt("seq") + "行分录,项目编号等于" +xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getString("number")+ "且外包外购等于外包的项目成本(含税/元)金额总和不可大于(项目信息档案)下外包成本金额!");
                                    // Leaving the row loop stops checking this bill's remaining
                                    // rows, so at most one limit message is reported per bill;
                                    // later bills in the batch are still checked.
                                    break;
                                }
                                // For example, project rows of 外包 80 and 外购 50 against limits of
                                // 100 and 40: the outsource test passes, while 50 > 40 adds this
                                // message and ends the row loop.
                                if(xmcbhswgje > xmxxwgcb){
                                    addErrorMessage(ex, "项目成本信息下, 第"+ xmxxentry.get(i).getInt("seq") + "行分录,项目编号等于" +xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getString("number")+ "且外包外购等于外购的项目成本(含税/元)金额总和不可大于(项目信息档案)下商品成本(含外购材料)金额!");
                                    break;
                                }
                            }
                        }

                    }
                }
                // Save applies only the outsource and purchase limits. Because of the else, at
                // most one of the two messages is added for a bill before its row loop is left.
                if("save".equals(key)){
                    for (ExtendedDataEntity ex:data){
                        DynamicObject dataEntity = ex.getDataEntity();

                        DynamicObjectCollection xmxxentry = dataEntity.getDynamicObjectCollection("entryentity");//分配信息
                        // A bill that passes save may still fail the required-field, contract,
                        // budget or header checks when it is submitted.
                        for (int i = 0; i < xmxxentry.size(); i++) {
                            if(xmxxentry.get(i).getDynamicObject("jrx_projectnumber") != null && xmxxentry.get(i).get("jrx_wbwg") != null){//项目编码 //外包外购
                                Long xmid = xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getLong("id");//项目编码
                                ////同项目外包部分累计成本（含税）不可大于（项目信息档案)外包成本(实际成本部分)
                                double xmcbhswbje = 0.00;
                                xmcbhswbje = xmxxentry.stream().filter(a->((DynamicObject) a.get("jrx_projectnumber")).getString("id").equalsIgnoreCase(xmid.toString())).filter(a->a.getString("jrx_wbwg").equalsIgnoreCase("外包")).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum();
                                //外购成本（含税）
                                double xmcbhswgje = 0.00;
                                xmcbhswgje = xmxxentry.stream().filter(a->((DynamicObject) a.get("jrx_projectnumber")).getString("id").equalsIgnoreCase(xmid.toString())).filter(a->a.getString("jrx_wbwg").equalsIgnoreCase("外购")).mapToDouble(a->Double.parseDouble(a.getString("jrx_xmcbhs"))).sum();

                                QFilter xmidFilter = new QFilter("id", "=", xmid);
                                QFilter[] Filters = {xmidFilter};
                                DynamicObjectCollection xmxxdaresults = QueryServiceHelper.query("jrx_projectinfo", "jrx_epiboly,jrx_commoditycost", Filters);//外包成本（实际成本部分）/元
                                double xmxxwbcb = 0.00;
                                xmxxwbcb = xmxxdaresults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_epiboly"))).sum(); //外包成本（实际成本部分）/元
                                ////同项目外采部分累计成本（含税）不可大于（项目信息档案)商品成本(实际采购部分)
                                double xmxxwgcb = 0.00;
                                xmxxwgcb = xmxxdaresults.stream().mapToDouble(a->Double.parseDouble(a.getString("jrx_commoditycost"))).sum(); //商品成本（实际采购部分）/元

                                if(xmcbhswbje > xmxxwbcb){
                                    addErrorMessage(ex, "项目成本信息下, "+ "第"+ xmxxentry.get(i).getInt("seq") + "行分录,项目编号等于" +xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getString("number")+ "且外包外购等于外包的项目成本(含税/元)金额总和不可大于(项目信息档案)下外包成本金额!");
                                    break;
                                }
                                else if(xmcbhswgje > xmxxwgcb){
                                    addErrorMessage(ex, "项目成本信息下, 第"+ xmxxentry.get(i).getInt("seq") + "行分录,项目编号等于" +xmxxentry.get(i).getDynamicObject("jrx_projectnumber").getString("number")+ "且外包外购等于外购的项目成本(含税/元)金额总和不可大于(项目信息档案)下商品成本(含外购材料)金额!");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads the entryentity rows, billno and jrx_xmcbdfpje, and the audit step
        // reads jrx_zccno and each row's cost, tax rate and jrx_htspdseq, so these keys must be
        // listed for those values to be present on the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.jrx_selectsrht");
        fieldKeys.add("entryentity.jrx_xmcbhs");
        fieldKeys.add("entryentity.jrx_sl");
        fieldKeys.add("entryentity.jrx_wbwg");
        fieldKeys.add("entryentity.jrx_htspdseq");
        fieldKeys.add("entryentity.jrx_projectnumber");
        fieldKeys.add("entryentity.jrx_selectsrhtid");
        fieldKeys.add("entryentity.jrx_xmcbws");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_zccno");
        fieldKeys.add("jrx_zccname");
        fieldKeys.add("jrx_cstax");
        fieldKeys.add("jrx_moneytaxrate");
        fieldKeys.add("jrx_xmcbdfpje");
        fieldKeys.add("jrx_xmcbyfpje");
        fieldKeys.add("jrx_syxmcbdfpje");
        fieldKeys.add("creator");
    }

}
