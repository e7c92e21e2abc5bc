/*
 * Runs the side effects of the contract approval bill (jrx_capproval) for its save, submit, audit,
 * unaudit, ratio and payment operations, and each platform hook branches on the operation key. On
 * submit, a validator checks entries, amounts and linked purchase requests, and
 * beginOperationTransaction keeps or regenerates the contract number. On audit, the validator
 * replaces the matching contract info record with one pushed from the bill.
 * endOperationTransaction then adds the bill's amounts and tax rows to its project and flags the
 * purchase requests it names, and afterExecuteOperationTransaction updates purchase request
 * status, the customer's first date and the supplier's contract list. Unaudit deletes the pushed
 * contract info and takes the amounts back off the project; hooks that read the event entities
 * without reloading depend on onPreparePropertys listing their fields.
 */
package com.torvilix.cbc.contract.oppplugin;

import com.torvilix.att.AttachmentUntil;
import com.torvilix.cbd.common.util.BOTPHelper;
import com.torvilix.cbd.common.util.CBDUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Operation service plugin. One instance serves several operation keys, so every hook tests the
 * key first, and an operation that matches no branch passes through unchanged.
 */
public class CapprovalOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Runs inside the operation's transaction. Audit and unaudit reload each bill and its project
     * and move the project's running totals in opposite directions. Save pushes dates onto an
     * existing contract info record, ratio rescales jrx_aprate, and payment builds payment rows
     * across all approval bills.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();

        // Audit first copies each bill's contract data into its project, then flags the purchase
        // requests the bill names.
        if (key.equals("audit")) {

            DynamicObject[] capdata = e.getDataEntities();
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject cap : capdata) {
                // The bill is reloaded in full because the event entity only carries the fields
                // listed in onPreparePropertys, while this branch also reads fields such as
                // jrx_csnotax and jrx_cname.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(cap.getPkValue(), "jrx_capproval");
                DynamicObject pnum = data.getDynamicObject("jrx_pnum");
                // A bill with no project is skipped, so it changes no project and adds nothing to
                // the batch saved after the loop.
                if (pnum != null) {
                    DynamicObject datainfo = BusinessDataServiceHelper.loadSingle(data.getDynamicObject("jrx_pnum").getPkValue(), "jrx_projectinfo");
                    DynamicObject jrxCsno = data.getDynamicObject("jrx_csno");
                    if (jrxCsno != null) {
                        // The final acceptance date is copied only for contract category 01; for
                        // other categories the project's jrx_finaldate keeps its value.
                        if ("01".equals(jrxCsno.get("number"))) {
                            datainfo.set("jrx_finaldate", data.get("jrx_finalacceptance"));
                        }
                    }
                    datainfo.set("jrx_capnumber", data.get("jrx_cno"));
                    datainfo.set("jrx_capname", data.get("jrx_cname"));
                    datainfo.set("jrx_signdate", data.getDate("jrx_signdate"));
                    datainfo.set("jrx_edate", data.getDate("jrx_edate"));
                    datainfo.set("jrx_ctrdate", data.getDate("jrx_ctrdate"));
                    datainfo.set("jrx_csname", data.getDynamicObject("jrx_csno").getPkValue());
                    datainfo.set("jrx_phase", "签约完成");
                    // The project totals build up across every audited bill of the project. An
                    // empty total starts at this bill's amount; otherwise the amount is added, so
                    // a project at 1000 with a bill of 250 becomes 1250. The unaudit branch
                    // subtracts the same amounts.
                    if (datainfo.getBigDecimal("jrx_procstax") == null) {
                        datainfo.set("jrx_procstax", data.get("jrx_cstax"));
                    } else {
                        datainfo.set("jrx_procstax", datainfo.getBigDecimal("jrx_procstax").add(data.getBigDecimal("jrx_cstax")));
                    }
                    if (datainfo.getBigDecimal("jrx_procsnotax") == null) {
                        datainfo.set("jrx_procsnotax", data.get("jrx_csnotax"));
                    } else {
                        datainfo.set("jrx_procsnotax", datainfo.getBigDecimal("jrx_procsnotax").add(data.getBigDecimal("jrx_csnotax")));
                    }
                    // The contract info record is found by a number equal to the bill's contract
                    // number. Its status A, B or C picks one of three fixed performance texts, and
                    // any other status leaves jrx_perform as it was.
                    QFilter filter = new QFilter("number", "=", data.get("jrx_cno"));
                    DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_contractinfo", "id,status", filter.toArray());
                    if (queryOne.get("status").equals("A")) {
                        datainfo.set("jrx_perform", "执行中");
                    } else if (queryOne.get("status").equals("B")) {
                        datainfo.set("jrx_perform", "履行结束");
                    } else if (queryOne.get("status").equals("C")) {
                        datainfo.set("jrx_perform", "合同作废");
                    }

                    // The project class is read through the dotted path on the reloaded bill, and
                    // A, B and C map to three fixed type texts; any other class leaves jrx_captype
                    // unchanged.
                    if (data.get("jrx_pnum.jrx_class").equals("A")) {
                        datainfo.set("jrx_captype", "收入类");
                    } else if (data.get("jrx_pnum.jrx_class").equals("B")) {
                        datainfo.set("jrx_captype", "研发类");
                    } else if (data.get("jrx_pnum.jrx_class").equals("C")) {
                        datainfo.set("jrx_captype", "投资类");
                    }

                    // Each tax row of the bill is appended to the project's contract entry with
                    // the rate's primary key and both amounts. Rows are never merged, so a project
                    // audited through two bills holds the rows of both.
                    DynamicObjectCollection cont = data.getDynamicObjectCollection("jrx_contracttax");
                    DynamicObjectCollection infocont = datainfo.getDynamicObjectCollection("jrx_contract");
                    for (DynamicObject con : cont) {
                        DynamicObject addNew = infocont.addNew();
                        addNew.set("jrx_taxrate", con.getDynamicObject("jrx_taxrate").getPkValue());
                        addNew.set("jrx_sumtax", con.getBigDecimal("jrx_sumtax"));
                        addNew.set("jrx_sumnotax", con.getBigDecimal("jrx_sumnotax"));

                    }
                    list.add(datainfo);

                }
            }
            // All changed projects are saved in one call after the loop; when no bill had a
            // project the batch is empty and nothing is written.
            DynamicObject[] updates = list.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(updates);

            // This loop reads the event entities directly, which works because jrx_purchasenum and
            // jrx_cno are in the prepared field list. The field holds request numbers separated by
            // commas, so "PR1,PR2" gives two lookups. Each request found by number is marked
            // approved and given this bill's contract number, and a number that matches no request
            // is passed over.
            for (DynamicObject data : capdata) {
                String purreq = data.getString("jrx_purchasenum");
                String[] split = purreq.split(",");
                for (String sp : split) {
                    QFilter qFilter = new QFilter("billno", "=", sp);
                    DynamicObject[] purreqbill = BusinessDataServiceHelper.load("jrx_purreqbill", "jrx_approve,jrx_contract", qFilter.toArray());
                    if (purreqbill != null && purreqbill.length > 0) {
                        for (DynamicObject pu : purreqbill) {
                            pu.set("jrx_approve", true);
                            pu.set("jrx_contract", data.get("jrx_cno"));
                        }
                        SaveServiceHelper.save(purreqbill);
                    }
                }
            }
        }
        if (key.equals("unaudit")) {
            // The amounts and tax rows that this bill's audit added to its project are taken off
            // again, so a later audit adds them once.
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject cap : e.getDataEntities()) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(cap.getPkValue(), "jrx_capproval");
                if (data.getDynamicObject("jrx_pnum") != null) {
                    DynamicObject datainfo = BusinessDataServiceHelper.loadSingle(data.getDynamicObject("jrx_pnum").getPkValue(), "jrx_projectinfo");
                    // Subtracting reverses the audit's addition, so a project at 1250 with a bill
                    // amount of 250 returns to 1000.
                    datainfo.set("jrx_procstax", datainfo.getBigDecimal("jrx_procstax").subtract(data.getBigDecimal("jrx_cstax")));
                    datainfo.set("jrx_procsnotax", datainfo.getBigDecimal("jrx_procsnotax").subtract(data.getBigDecimal("jrx_csnotax")));
                    DynamicObjectCollection infocont = datainfo.getDynamicObjectCollection("jrx_contract");
                    for (DynamicObject con : data.getDynamicObjectCollection("jrx_contracttax")) {
                        // For each of the bill's tax rows, the first project row whose gross and
                        // net amounts compare equal is removed, and at most one project row goes
                        // per bill row. compareTo ignores scale, so 100.0 matches 100.00. The rate
                        // is not compared, so a row with the same two amounts that came from
                        // another bill can be the one removed.
                        infocont.stream().filter(row -> row.getBigDecimal("jrx_sumtax").compareTo(con.getBigDecimal("jrx_sumtax")) == 0
                                && row.getBigDecimal("jrx_sumnotax").compareTo(con.getBigDecimal("jrx_sumnotax")) == 0).findFirst().ifPresent(infocont::remove);
                    }
                    list.add(datainfo);
                }
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
        // Save copies the performance date, signing date and service contract number onto the
        // contract info record whose number equals jrx_cno. A bill with no number, or whose number
        // has no record yet, changes nothing.
        if (key.equals("save")) {
            DynamicObject[] capdata = e.getDataEntities();
            for (DynamicObject capprovaleach : capdata) {
                Object cno = capprovaleach.get("jrx_cno");
                if (cno != null) {
                    QFilter qFilter = new QFilter("number", "=", cno);
                    DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "id,jrx_ctrdate,jrx_signdate,jrx_ctrnum", qFilter.toArray());
                    if (contractinfo != null) {
                        contractinfo.set("jrx_ctrdate", capprovaleach.get("jrx_ctrdate"));
                        contractinfo.set("jrx_signdate", capprovaleach.get("jrx_signdate"));
                        contractinfo.set("jrx_ctrnum", capprovaleach.get("jrx_ctrnum"));
                        SaveServiceHelper.save(new DynamicObject[]{contractinfo});
                    }
                }
            }
        }

        // Ratio turns a percentage in jrx_aprate into a fraction, so 30 becomes 0.3. Dividing by
        // 100 always terminates, so the unscaled divide cannot throw. The value is saved at once,
        // and running the operation again divides once more, turning 0.3 into 0.003.
        if ("ratio".equals(key)) {
            DynamicObject[] capdata = e.getDataEntities();
            for (DynamicObject data : capdata) {
                if (data.getBigDecimal("jrx_aprate") != null) {
                    data.set("jrx_aprate", data.getBigDecimal("jrx_aprate").divide(new BigDecimal(100)));
                    SaveServiceHelper.save(new DynamicObject[]{data});
                }
            }
        }


        // Payment does not use the bills in the operation: updataPayment walks every approval bill
        // that the query returns.
        if ("payment".equals(key)) {
            updataPayment();
        }


    }

    /**
     * Adds payment rows to each approval bill that has none yet, one row for each positive stage
     * amount. Bills that already have rows are loaded and saved back unchanged. Category 02 fills
     * the payment-side fields, every other category except 03 and 04 fills the returned-side
     * fields, and categories 03 and 04, or an empty category, get no rows.
     */
    private void updataPayment() {
        DynamicObjectCollection jrx_capproval = QueryServiceHelper.query("jrx_capproval", "id", null);
        for (DynamicObject capproval : jrx_capproval) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(capproval.get("id"), "jrx_capproval");
            DynamicObject jrx_csort = data.getDynamicObject("jrx_csno");
            DynamicObjectCollection jrx_paymentinfo = data.getDynamicObjectCollection("jrx_payment");
            DynamicObjectCollection jrx_contracttax = data.getDynamicObjectCollection("jrx_contracttax");
            // The stage map is a HashMap, so stages are visited, and their rows appended, in hash
            // order rather than from A to G.
            Map<String, String> fieldMap = fieldMap();
            Set<String> keySet = fieldMap.keySet();
            if (jrx_paymentinfo.size() < 1) {
                for (String key : keySet) {
                    BigDecimal keybigdeciaml = data.getBigDecimal(key);
                    // compareTo(...) == 1 means strictly positive. A stage amount that is zero,
                    // negative or empty adds no row, nor does category 03, 04 or none.
                    if (keybigdeciaml != null && keybigdeciaml.compareTo(new BigDecimal(BigInteger.ZERO)) == 1 && jrx_csort != null && !"03".equals(jrx_csort.get("number")) && !"04".equals(jrx_csort.get("number"))) {
                        DynamicObject addNew = jrx_paymentinfo.addNew();
                        if (jrx_csort != null && "02".equals(jrx_csort.get("number"))) {
                            addNew.set("jrx_paymentmoneytax", data.getBigDecimal(key));
                            // The net and tax split is set only when the bill has exactly one tax
                            // row and its rate is positive. With no rows, several rows or a zero
                            // rate, the row keeps only its gross amount, stage, ratio and time.
                            if (jrx_contracttax.size() == 1) {
                                DynamicObject contracttax = jrx_contracttax.get(0);
                                if (contracttax.getDynamicObject("jrx_taxrate") != null && contracttax.getBigDecimal("jrx_taxrate.taxrate").compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
                                    // The tax rate is stored as a percentage and divided by 100
                                    // exactly. For example, 13 becomes 0.13 and 6.5 becomes 0.065.
                                    BigDecimal taxrate = contracttax.getBigDecimal("jrx_taxrate.taxrate").divide(new BigDecimal(100));
                                    addNew.set("jrx_paymenttaxrate", contracttax.getDynamicObject("jrx_taxrate"));
                                    // The net amount is the gross divided by one plus the rate,
                                    // rounded half up to two decimals. At 13 percent, 1130 gives
                                    // 1000.00; at 6 percent, 100 gives 94.34.
                                    addNew.set("jrx_paymentmoney", keybigdeciaml.divide(taxrate.add(new BigDecimal(1)), 2, RoundingMode.HALF_UP));
                                    // The tax is taken as the difference rather than computed from
                                    // the rate, so net plus tax always equals the gross: 100 minus
                                    // 94.34 gives 5.66.
                                    addNew.set("jrx_taxes", keybigdeciaml.subtract(keybigdeciaml.divide(taxrate.add(new BigDecimal(1)), 2, RoundingMode.HALF_UP)));
                                }
                            }
                            addNew.set("jrx_paymentstage", fieldMap.get(key));
                            if (data.getBigDecimal("jrx_cstax") != null && data.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
                                // The ratio is the stage amount over the bill's gross total,
                                // rounded half up to two decimals, so 300 of 1000 gives 0.30. The
                                // text shows that same rounded value as a whole percent, "30%", so
                                // 1 of 3 shows "33%". Without a positive total, both ratio fields
                                // stay empty.
                                addNew.set("jrx_paymentratio", keybigdeciaml.divide(data.getBigDecimal("jrx_cstax"), 2, RoundingMode.HALF_UP));
                                DecimalFormat df = new DecimalFormat("0%");
                                addNew.set("jrx_paymentratiotext", df.format(keybigdeciaml.divide(data.getBigDecimal("jrx_cstax"), 2, RoundingMode.HALF_UP)));
                            }
                            addNew.set("jrx_timeofpayment", "无");
                        } else if (jrx_csort != null && !"02".equals(jrx_csort.get("number")) && !"03".equals(jrx_csort.get("number")) && !"04".equals(jrx_csort.get("number"))) {
                            // This branch is reached for every category other than 02, because the
                            // enclosing test already excluded 03, 04 and an empty category. It
                            // mirrors the payment branch on the returned-side fields.
                            addNew.set("jrx_returnedmoneytax", data.getBigDecimal(key));
                            if (jrx_contracttax.size() == 1) {
                                DynamicObject contracttax = jrx_contracttax.get(0);
                                if (contracttax.getDynamicObject("jrx_taxrate") != null && contracttax.getBigDecimal("jrx_taxrate.taxrate").compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
                                    BigDecimal taxrate = contracttax.getBigDecimal("jrx_taxrate.taxrate").divide(new BigDecimal(100));
                                    addNew.set("jrx_paymenttaxrate", contracttax.getDynamicObject("jrx_taxrate"));
                                    addNew.set("jrx_returnedmoney", keybigdeciaml.divide(taxrate.add(new BigDecimal(1)), 2, RoundingMode.HALF_UP));
                                    addNew.set("jrx_taxes", keybigdeciaml.subtract(keybigdeciaml.divide(taxrate.add(new BigDecimal(1)), 2, RoundingMode.HALF_UP)));
                                }
                            }
                            addNew.set("jrx_returnedstage", fieldMap.get(key));
                            if (data.getBigDecimal("jrx_cstax") != null && data.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
                                addNew.set("jrx_returnedratio", keybigdeciaml.divide(data.getBigDecimal("jrx_cstax"), 2, RoundingMode.HALF_UP));
                                DecimalFormat df = new DecimalFormat("0%");
                                addNew.set("jrx_returnedratiotext", df.format(keybigdeciaml.divide(data.getBigDecimal("jrx_cstax"), 2, RoundingMode.HALF_UP)));
                            }
                            addNew.set("jrx_timeofreturned", "无");
                            // Category 01 rows get zero payment days, a value the submit validator
                            // accepts because ObjectUtils.isEmpty never treats a number as empty.
                            if ("01".equals(jrx_csort.get("number"))) {
                                addNew.set("jrx_paymentdays", 0);
                            }
                        }
                        // The clearing form is the means-of-payment record whose name equals the
                        // fixed text written to the time field. It is looked up again for each new
                        // row, and when no such record exists the row has no clearing form.
                        QFilter filter = new QFilter("name", "=", "无");
                        DynamicObject jrx_meansofpayments = BusinessDataServiceHelper.loadSingle("jrx_meansofpayments", "id", filter.toArray());
                        if (jrx_meansofpayments != null) {
                            DynamicObjectCollection jrx_clearingform = addNew.getDynamicObjectCollection("jrx_clearingform");
                            DynamicObject addNew2 = jrx_clearingform.addNew();
                            addNew2.set("fbasedataId", jrx_meansofpayments);
                        }
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }

    /**
     * Maps the seven stage amount fields on the bill to the stage letters A to G written into
     * jrx_paymentstage or jrx_returnedstage; a new map is built on each call.
     */
    private Map<String, String> fieldMap() {
        Map<String, String> map = new HashMap<>();
        map.put("jrx_first", "A");
        map.put("jrx_second", "B");
        map.put("jrx_third", "C");
        map.put("jrx_fourth", "D");
        map.put("jrx_fifth", "E");
        map.put("jrx_sixth", "F");
        map.put("jrx_other", "G");

        return map;
    }

    /**
     * Runs at the start of the operation's transaction. Submit checks that a kept contract number
     * still has the expected prefix and the right suffix, and generates a new number otherwise;
     * audit stamps the current time as the signing date.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        if ("submit".equals(key)) {
            for (DynamicObject obj : data) {
                String cno = obj.getString("jrx_cno");
                String usechapter = obj.getString("jrx_usechapter");
                // Only an existing number is checked here; an empty one goes straight to
                // generation below.
                if (!StringUtils.isEmpty(cno)) {
                    DynamicObject csno = obj.getDynamicObject("jrx_csno");
                    DynamicObject org = obj.getDynamicObject("jrx_department");
                    if (csno == null || org == null) { // 防空处理
                        // Throwing stops the whole operation for every bill in the batch, unlike
                        // the validator's per-bill messages.
                        throw new KDBizException("合同分类编码或签订部门(承办部门)为空！");
                    }

                    //判断合同编码规则是否匹配，不匹配则重新生成合同号
                    String conNum = "XXGS-" + csno.getString("number") + "-" + org.getString("number") + "-" + CBDUtils.sDate.format(new Date());
                    String substring = "";
                    // A number shorter than the prefix cannot match and is regenerated. The length
                    // test also ensures a kept number is longer than three characters before the
                    // suffix checks below take its last three.
                    if(cno.length() >= conNum.length()){
                        substring = cno.substring(0, conNum.length());
                    }
                    //判断是否已带"-GH"后缀，保证只追加一次
                    if(!substring.equals(conNum)){
                        // Clearing only the local copy is enough, because the generation block
                        // below tests it and overwrites jrx_cno on the bill.
                        cno = null;
                    } else if (!StringUtils.isEmpty(usechapter) && usechapter.contains("C")) { // 如果是柜号多个公章，则编码后加-GH
                        if (!"-GH".equals(cno.substring(cno.length() - 3, cno.length()))) {
                            obj.set("jrx_cno", cno + "-GH");
                        }
                    } else {
                        // When a stamp choice is set but does not contain C, a trailing -GH is
                        // stripped, so XXGS-…-GH goes back to XXGS-…. With no stamp choice, the
                        // number is kept as it is.
                        if (!StringUtils.isEmpty(usechapter) && !usechapter.contains("C")) {
                            if ("-GH".equals(cno.substring(cno.length() - 3, cno.length()))) {
                                obj.set("jrx_cno", cno.substring(0, cno.length() - 3));
                            }
                        }
                    }
                }

                // Generation runs for an empty number and for one rejected above. The code rule
                // service numbers a fresh, unsaved contract-number object that carries the
                // department, category and project class, so the rule can branch on them, under
                // the department's organisation id.
                if (cno == null || cno.length() == 0) {
                    DynamicObject csno = obj.getDynamicObject("jrx_csno");
                    DynamicObject org = obj.getDynamicObject("jrx_department");
                    String entityId = "jrx_contractnumber";
                    DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(entityId);
                    dataInfo.set("jrx_orgfield", org);
                    dataInfo.set("jrx_csort", csno);
                    if (obj.getDynamicObject("jrx_pnum") != null) {
                        dataInfo.set("jrx_projecttype", obj.getDynamicObject("jrx_pnum").get("jrx_class"));
                    }
                    String orgId = org.getPkValue().toString();
                    String newNum = CodeRuleServiceHelper.getNumber(entityId, dataInfo, orgId);
                    //根据所属项目的类型，在编码规则生成的编号后拼接特定字符
                    if (csno != null && "02".equals(csno.get("number"))) {
                        DynamicObjectCollection conentproject = obj.getDynamicObjectCollection("jrx_conentproject");
                        if(conentproject.size() > 0) {
                            DynamicObject projectnumber = conentproject.get(0).getDynamicObject("jrx_projectnumber");
                            if(projectnumber != null && "B".equals(projectnumber.get("jrx_class"))){
                                newNum += "K";
                            }
                            else if(projectnumber != null && "C".equals(projectnumber.get("jrx_class"))) {
                                newNum += "T";
                            }
                        }
                    }
                    else if(csno != null) {
                        DynamicObject pnum = obj.getDynamicObject("jrx_pnum");
                        if(pnum == null){

                        }else if("B".equals(pnum.get("jrx_class"))){
                            newNum += "K";
                        }else if("C".equals(pnum.get("jrx_class"))){
                            newNum += "T";
                        }
                    }
                    //柜号多个公章的编号策略
                    if (!StringUtils.isEmpty(usechapter) && usechapter.contains("C")) {
                        // The -GH suffix goes last, after any K or T, which matches the
                        // last-three-characters test used when a kept number is checked again on a
                        // later submit.
                        newNum += "-GH";
                    }
                    obj.set("jrx_cno", newNum);
                }
            }
        }
        if ("audit".equals(key)) {
            for (DynamicObject dynamicObject : data) {
                // The signing date is overwritten with the current time whatever was entered. It
                // is saved here so that the reload in endOperationTransaction copies this value to
                // the project.
                dynamicObject.set("jrx_signdate", new Date());

            }
            SaveServiceHelper.save(data);
        }


    }

    /**
     * Registers one validator that branches on the operation key. Submit records per-bill errors
     * without stopping at the first one. Audit and unaudit do their contract info writes here, so
     * a failure is reported against the bill it belongs to.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] data = getDataEntities();
                //提交
                if ("submit".equals(key)) {
                    for (ExtendedDataEntity ex : data) {
                        DynamicObject dataEntity = ex.getDataEntity();
                        // Each bill needs at least one counterparty row; this error does not skip
                        // the checks that follow.
                        DynamicObjectCollection oppositentry = dataEntity.getDynamicObjectCollection("jrx_oppositentry");
                        if (oppositentry.size() < 1) {
                            this.addErrorMessage(ex, "合同信息分录必须填写一行！");
                        }
                        // number is the contract category code and decides which of the checks
                        // below apply.
                        DynamicObject conNumb = dataEntity.getDynamicObject("jrx_csno");
                        Object number = conNumb.get("number");
                        DynamicObjectCollection conentproject = dataEntity.getDynamicObjectCollection("jrx_conentproject");
                        // continue skips the remaining checks for this bill only. Later bills in
                        // the same batch are still checked.
                        if (conentproject.size() <= 0 && "02".equals(number)) {
                            this.addErrorMessage(ex, "项目信息分录必须填写一行！");
                            continue;
                        }
                        // Categories 01 and 02 need at least one tax row; without one, the
                        // remaining checks are skipped for this bill.
                        if (number.equals("01") || number.equals("02")) {
                            DynamicObjectCollection contracttax = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (contracttax.size() <= 0) {
                                this.addErrorMessage(ex, "合同税率信息必须填写一行！");
                                continue;
                            }
                        }
                        DynamicObjectCollection jrx_payment = dataEntity.getDynamicObjectCollection("jrx_payment");
                        // Every category except 03 and 04 needs at least one payment row; a bill
                        // without one is reported and skips the rest of its checks.
                        if (jrx_payment.size() <= 0 && !"03".equals(number) && !"04".equals(number)) {
                            this.addErrorMessage(ex, "支付信息必须填写一行！");
                            continue;
                        } else {
                            // Categories other than 02, 03 and 04 are checked on the returned-side
                            // fields here, and category 02 is checked on the payment-side fields
                            // below.
                            if (jrx_payment.size() > 0 && !"02".equals(number) && !"03".equals(number) && !"04".equals(number)) {
                                BigDecimal grossamount = new BigDecimal(BigInteger.ZERO);
                                for (DynamicObject payment : jrx_payment) {
                                    Object jrx_returnedstage = payment.get("jrx_returnedstage");
                                    Object jrx_returnedratiotext = payment.get("jrx_returnedratiotext");
                                    Object jrx_paymenttaxrate = payment.get("jrx_paymenttaxrate");
                                    Object jrx_timeofreturned = payment.get("jrx_timeofreturned");
                                    Object jrx_paymentdays = payment.get("jrx_paymentdays");
                                    Object jrx_clearingform = payment.get("jrx_clearingform");
                                    Object jrx_returnedmoneytax = payment.get("jrx_returnedmoneytax");
                                    // ObjectUtils.isEmpty treats null, empty text and empty
                                    // collections as missing but never a number, so payment days
                                    // of 0 pass. Each incomplete row is reported with its own seq.
                                    if (ObjectUtils.isEmpty(jrx_returnedstage) || ObjectUtils.isEmpty(jrx_returnedratiotext) || ObjectUtils.isEmpty(jrx_paymenttaxrate) || ObjectUtils.isEmpty(jrx_timeofreturned) || ObjectUtils.isEmpty(jrx_paymentdays) || ObjectUtils.isEmpty(jrx_returnedmoneytax)) {
                                        this.addErrorMessage(ex, "第" + payment.getInt("seq") + "行支付信息, 回款阶段  , 回款比例（%）, 税率, 回款时间, 账期（自然日）, 回款金额（含税）必填  , 请填写  ！");
                                    }
                                    if (payment.getBigDecimal("jrx_returnedmoneytax") != null) {
                                        // Rows without an amount add nothing to the sum rather
                                        // than failing it.
                                        grossamount = grossamount.add(payment.getBigDecimal("jrx_returnedmoneytax"));
                                    }
                                }
                                // The summed row amounts must equal the bill's gross total by
                                // value, so 300 plus 700 against 1000.00 passes and 300 plus 600
                                // fails. When the bill has no total, the sum is not checked.
                                if (dataEntity.getBigDecimal("jrx_cstax") != null && grossamount.compareTo(dataEntity.getBigDecimal("jrx_cstax")) != 0) {
                                    this.addErrorMessage(ex, "回款金额总额和合同总金额（含税）不相等！");
                                }
                            }

                            if (jrx_payment.size() > 0 && "02".equals(number)) {
                                BigDecimal grossamount = new BigDecimal(BigInteger.ZERO);
                                for (DynamicObject payment : jrx_payment) {
                                    Object jrx_paymentstage = payment.get("jrx_paymentstage");
                                    Object jrx_paymentratiotext = payment.get("jrx_paymentratiotext");
                                    Object jrx_paymenttaxrate = payment.get("jrx_paymenttaxrate");
                                    Object jrx_timeofpayment = payment.get("jrx_timeofpayment");
                                    Object jrx_clearingform = payment.get("jrx_clearingform");
                                    Object jrx_paymentmoneytax = payment.get("jrx_paymentmoneytax");
                                    if (ObjectUtils.isEmpty(jrx_paymentstage) || ObjectUtils.isEmpty(jrx_paymentratiotext) || ObjectUtils.isEmpty(jrx_paymenttaxrate) || ObjectUtils.isEmpty(jrx_timeofpayment) || ObjectUtils.isEmpty(jrx_paymentmoneytax)) {
                                        this.addErrorMessage(ex, "第" + payment.getInt("seq") + "行支付信息, 付款阶段  , 付款比例（%）, 税率, 付款时间, 付款金额（含税）必填  , 请填写  ！");
                                    }
                                    if (payment.getBigDecimal("jrx_paymentmoneytax") != null) {
                                        grossamount = grossamount.add(payment.getBigDecimal("jrx_paymentmoneytax"));
                                    }
                                }
                                if (dataEntity.getBigDecimal("jrx_cstax") != null && grossamount.compareTo(dataEntity.getBigDecimal("jrx_cstax")) != 0) {
                                    this.addErrorMessage(ex, "付款金额总额和合同总金额（含税）不相等！");
                                }
                            }

                        }
                        // For category 01, a warranty end or final acceptance date after the
                        // contract end date is added with addMessage rather than as an error,
                        // while a missing final acceptance date is an error.
                        if (number.equals("01")) {
                            Date wedate = (Date) dataEntity.get("jrx_wedate");
                            Date edate = (Date) dataEntity.get("jrx_edate");
                            if (wedate != null && edate != null) {
                                if (wedate.after(edate)) {
                                    this.addMessage(ex, "质保金结束日期不允许大于合同约定结束时间");
                                }
                            }
                            Date finaldate = (Date) dataEntity.get("jrx_finalacceptance");
                            if (finaldate != null && edate != null) {
                                if (finaldate.after(edate)) {
                                    this.addMessage(ex, "验收日期应小于或等于结束日期");
                                }
                            }
                            if(dataEntity.getDate("jrx_finalacceptance") == null){
                                this.addErrorMessage(ex, "终验日期必录！");
                            }
                            // The related-entry amounts may add up to the contract total but not
                            // more: 1000 against 1000 passes and 1200 against 1000 fails.
                            BigDecimal summoney = new BigDecimal(0);
                            BigDecimal contmoney = dataEntity.getBigDecimal("jrx_cstax");
                            DynamicObjectCollection relevanceentry = dataEntity.getDynamicObjectCollection("jrx_relevanceentry");
                            for (DynamicObject each : relevanceentry) {
                                summoney = summoney.add(each.getBigDecimal("jrx_glmoney"));
                            }
                            if (summoney.compareTo(contmoney) == 1) {
                                this.addErrorMessage(ex, "分录金额合计大于合同总金额（含税） ！");
                            }
                            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (entryColl.size() > 0) {
                                // count is the row's one-based position and is used in the message
                                // in place of the row's seq.
                                int count = 0;
                                for (DynamicObject each : entryColl) {
                                    count++;
                                    Object budgetproject = each.get("jrx_budgetproject");
                                    Object sumtax = each.get("jrx_sumtax");
                                    DynamicObject taxrate = each.getDynamicObject("jrx_taxrate");
                                    if (sumtax == null || taxrate == null) {
                                        this.addErrorMessage(ex, "第" + count + "行分录, 含税金额  , 税率必填  , 请填写  ！");
                                    }
                                }
                            }

                        }
                        if (number.equals("02")) {
                            Date wedate = (Date) dataEntity.get("jrx_wedate");
                            Date edate = (Date) dataEntity.get("jrx_edate");
                            if (wedate != null && edate != null) {
                                if (wedate.after(edate)) {
                                    this.addMessage(ex, "质保金结束日期不允许大于合同约定结束时间");
                                }
                            }

                            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (entryColl.size() > 0) {
                                int count = 0;
                                for (DynamicObject each : entryColl) {
                                    count++;
                                    Object csorts = each.get("jrx_csorts");
                                    Object sumtax = each.get("jrx_sumtax");
                                    DynamicObject taxrate = each.getDynamicObject("jrx_taxrate");
                                    if (sumtax == null || taxrate == null) {
                                        this.addErrorMessage(ex, "第" + count + "行分录, 含税金额  , 税率必填  , 请填写  ！");
                                    }
                                }
                            }

                            // For category 02, each purchase request number on the bill must
                            // belong to one of the projects in the project entry. Ordinary
                            // requests are checked unless the purchase type is E, which checks
                            // asset purchase requests instead. When the stamp choice contains C,
                            // the check is skipped.
                            String purchasenum = dataEntity.getString("jrx_purchasenum");
                            String basort = dataEntity.getString("jrx_basort");
                            String[] split;
                            List<String> proid = new ArrayList<>();
                            for (DynamicObject pro : conentproject) {
                                if (pro.getDynamicObject("jrx_projectnumber") != null) {
                                    // Project ids are collected as strings so they can be compared
                                    // with the project id text that the request query returns.
                                    proid.add(pro.getDynamicObject("jrx_projectnumber").getString("id"));
                                }
                            }
                            String usechapter = dataEntity.getString("jrx_usechapter");  //公章
                            //判断采购申请单是否与明细分录项目一致
                            if (purchasenum != null && !"E".equals(basort) && usechapter.contains("C") == false) { //采购申请单和记录采购类型
                                split = purchasenum.split(",");
                                // A request number passes when any row of its request bill names a
                                // listed project. For PR1,PR2 where only PR1 matches, the error
                                // names PR2 alone. A number that finds no bill also fails, because
                                // is stays true.
                                for (String sp : split) {
                                    boolean is = true;
                                    QFilter filter = new QFilter("billno", "=", sp);
                                    DynamicObjectCollection purreqbill = QueryServiceHelper.query("jrx_purreqbill", "billno,jrx_projectentry.jrx_projectinfo", filter.toArray());
                                    for (DynamicObject purr : purreqbill) {
                                        if (proid.contains(purr.getString("jrx_projectentry.jrx_projectinfo"))) {
                                            is = false; //循环找到对应 就不提示 但是下一个又不匹配则出现
                                        }
                                    }
                                    if (is) {
                                        this.addErrorMessage(ex, "采购申请单" + sp + "与项目编号不匹配！");
                                    }
                                }
                            } else if (purchasenum != null && "E".equals(basort) && usechapter.contains("C") == false) { //采购申请单和记录采购类型
                                split = purchasenum.split(",");
                                for (String sp : split) {
                                    boolean is = true;
                                    QFilter filter = new QFilter("billno", "=", sp);
                                    DynamicObjectCollection assetpurreqbill = QueryServiceHelper.query("jrx_assetpurreqbill", "billno,jrx_project", filter.toArray());
                                    for (DynamicObject ass : assetpurreqbill) {
                                        if (proid.contains(ass.getString("jrx_project"))) {
                                            is = false; //循环找到对应 就不提示 但是下一个又不匹配则出现
                                        }
                                    }
                                    if (is) {
                                        this.addErrorMessage(ex, "固定采购申请单" + sp + "与项目编号不匹配！");
                                    }
                                }
                            }

                        }
                        if (number.equals("03")) {
                        }
                        // Categories 05, 06 and 07 apply the same test: every tax row needs a net
                        // amount, a gross amount and a rate, and each incomplete row is reported
                        // by its position.
                        if (number.equals("05")) {
                            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (entryColl.size() > 0) {
                                int count = 0;
                                for (DynamicObject each : entryColl) {
                                    count++;
                                    Object sumnotax = each.get("jrx_sumnotax");
                                    Object sumtax = each.get("jrx_sumtax");
                                    DynamicObject taxrate = each.getDynamicObject("jrx_taxrate");
                                    if (sumnotax == null || sumtax == null || taxrate == null) {
                                        this.addErrorMessage(ex, "第" + count + "行分录,  不含税金额 , 含税金额  , 税率必填  , 请填写  ！");
                                    }
                                }
                            }

                        }
                        if (number.equals("06")) {


                            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (entryColl.size() > 0) {
                                int count = 0;
                                for (DynamicObject each : entryColl) {
                                    count++;
                                    Object sumnotax = each.get("jrx_sumnotax");
                                    Object sumtax = each.get("jrx_sumtax");
                                    DynamicObject taxrate = each.getDynamicObject("jrx_taxrate");
                                    if (sumnotax == null || sumtax == null || taxrate == null) {
                                        this.addErrorMessage(ex, "第" + count + "行分录,  不含税金额 , 含税金额  , 税率必填  , 请填写  ！");
                                    }
                                }
                            }

                        }
                        if (number.equals("07")) {
                            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("jrx_contracttax");
                            if (entryColl.size() > 0) {
                                int count = 0;
                                for (DynamicObject each : entryColl) {
                                    count++;
                                    Object sumnotax = each.get("jrx_sumnotax");
                                    Object sumtax = each.get("jrx_sumtax");
                                    DynamicObject taxrate = each.getDynamicObject("jrx_taxrate");
                                    if (sumnotax == null || sumtax == null || taxrate == null) {
                                        this.addErrorMessage(ex, "第" + count + "行分录,  不含税金额 , 含税金额  , 税率必填  , 请填写  ！");
                                    }
                                }
                            }
                        }
                        // When the category's jrx_iesort is A, the bill's jrx_sumcheck flag must
                        // be true; the validator reads only the flag and adds nothing up itself.
                        DynamicObject csno = dataEntity.getDynamicObject("jrx_csno");
                        if (csno != null) {
                            String string = csno.getString("jrx_iesort");
                            if ("A".equals(string)) {
                                if (!dataEntity.getBoolean("jrx_sumcheck")) {
                                    this.addErrorMessage(ex, "合同总金额（含税）” 与 “（软件开发费+运行维护费+技术服务费+软硬件购置费+税金）” 不相等，请重新维护金额。");
                                }
                            }
                        }
                    }
                } else if ("audit".equals(key)) {
                    // The current user is loaded once per validation and recorded as the modifier
                    // on every change-log row below.
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
                    for (ExtendedDataEntity ex : data) {
                        DynamicObject dataEntity = ex.getDataEntity();
                        Object cno = dataEntity.get("jrx_cno");
                        String conid = null;
                        String connumber = null;
                        // An existing contract info record with the same number is deleted before
                        // the push. Its id and jrx_cano are kept so the new record can take over
                        // that id and carry the old jrx_cano forward.
                        if (cno != null) {
                            QFilter qFilter = new QFilter("number", "=", cno);
                            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_contractinfo", "id,jrx_cano", qFilter.toArray());
                            if (load.length > 0) {
                                conid = load[0].getString("id");
                                connumber = load[0].getString("jrx_cano");

                                QFilter qFilter2 = new QFilter("number","=",cno);
                                DeleteServiceHelper.delete("jrx_contractinfo", qFilter2.toArray());

                            }
                        }

                        // The contract info object comes from BOTPHelper.push for this bill's
                        // entity and id; the sets below fill in or override its fields before it
                        // is saved.
                        DynamicObject push = BOTPHelper.push(dataEntity.getDataEntityType().getName(), "jrx_contractinfo", dataEntity.getLong("id"));
                        if (!StringUtils.isEmpty(conid)) {
                            // Reusing the deleted record's id keeps references to that id pointing
                            // at the re-created contract.
                            push.set("id", conid);
                        }
                        if (!StringUtils.isEmpty(connumber)) {
                            // The old jrx_cano is appended after a comma, so a pushed A2 and an
                            // old A1 give A2,A1, and each re-audit lengthens the list.
                            push.set("jrx_cano", push.get("jrx_cano") + "," + connumber);
                        }
                        DynamicObject addNew = push.getDynamicObjectCollection("jrx_cchange").addNew();
                        addNew.set("jrx_explanation", "合同审批同步生成合同信息");
                        addNew.set("jrx_mdate", new Date());
                        addNew.set("jrx_modifier", loadSingle);
                        //判断盖章是否存在，有则数据生成以盖章时间为主
                        Date stampdate = dataEntity.getDate("jrx_stampdate");
                        if(stampdate != null){
                            push.set("createtime", stampdate);
                        }else{
                            Date date = new Date();
                            push.set("createtime", date);
                        }

                        //签订日期和签约日期对应
                        if (push.getDate("jrx_signdate") != null) {
                            // Signing and performance dates are copied only when the pushed object
                            // already has a value for them; an empty pushed date stays empty.
                            push.set("jrx_signdate", dataEntity.get("jrx_signdate"));
                        }
                        //履行时间对应
                        if (push.getDate("jrx_ctrdate") != null) {
                            push.set("jrx_ctrdate", dataEntity.get("jrx_ctrdate"));
                        }
                        //服务合同号
                        push.set("jrx_ctrnum", dataEntity.get("jrx_ctrnum"));
                        long userId = UserServiceHelper.getCurrentUserId();
                        push.set("creator", userId);
                        push.set("jrx_placeofperformance", dataEntity.get("jrx_placeofperformance"));
                        push.set("jrx_currency",dataEntity.get("jrx_currency"));
                        push.set("jrx_typeofprocurement",dataEntity.get("jrx_typeofprocurement"));
                        push.set("jrx_procurement",dataEntity.get("jrx_procurement"));
                        push.set("jrx_purchaseclassify",dataEntity.get("jrx_purchaseclassify"));
                        push.set("jrx_exclusive",dataEntity.get("jrx_exclusive"));
                        push.set("jrx_agency",dataEntity.get("jrx_agency"));
                        push.set("jrx_centralized",dataEntity.get("jrx_centralized"));
                        // Saving through the save operation runs the contract info's own
                        // validation. On failure, the first validation error, or the general
                        // message when there is none, is attached to this bill and its remaining
                        // steps are skipped.
                        OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "jrx_contractinfo", new DynamicObject[]{push}, null);
                        if (!saveOperate.isSuccess()) {
                            String string = saveOperate.getValidateResult().getValidateErrors().isEmpty() ? saveOperate.getMessage() : saveOperate.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString();
                            this.addErrorMessage(ex, "审核失败对应合同信息出错：" + string);
                            continue;
                        }
                        // The number is set after the save operation and written again with a
                        // plain save, so the contract info ends up numbered exactly as the bill's
                        // jrx_cno, whatever the save operation assigned.
                        push.set("number", dataEntity.get("jrx_cno"));
                        SaveServiceHelper.save(new DynamicObject[]{push});

                        //中标附件同步到合同信息
                        List<Map<String, Object>> jrx_bidwinning = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "jrx_bidwinning");
                        if(jrx_bidwinning.size() > 0){
                            AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", push.getPkValue(), "jrx_bidwinning", jrx_bidwinning);
                        }


                        //更新发票未开具金额  项目信息表
                        if (push.get("jrx_projectno") != null) {
                            // Only a contract with a project updates that project: the uninvoiced
                            // amount becomes the contract gross less the project's accumulated
                            // amount, so 1000 less 400 gives 600. The two attachment copies below
                            // also run only in this case.
                            DynamicObject projectinfo = BusinessDataServiceHelper.loadSingle(push.getDynamicObject("jrx_projectno").getPkValue(), "jrx_projectinfo");
                            projectinfo.set("jrx_uninvoiceamount", push.getBigDecimal("jrx_cstax").subtract(projectinfo.getBigDecimal("jrx_accumulatedmoney")));
                            SaveServiceHelper.save(new DynamicObject[]{projectinfo});

                            //合同审批单附件同步到合同附件框
                            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "attachmentpanel");

                            if (attachments.size() > 0) {
                                List<Map<String, Object>> attachmentsdown = new ArrayList<>();
                                // Each attachment's url is decoded and cut down to its stored file
                                // path, and lastModified is cleared before upload. If decoding
                                // throws, the stack trace is printed and that attachment keeps its
                                // original url.
                                attachments.forEach(attach -> {
                                    try {
                                        attach.put("lastModified", null);
                                        attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                });

                                AttachmentServiceHelper.upload("jrx_contractinfo", push.getPkValue(), "jrx_attachmentpanelap", attachments);
                            }

                            //拟签文本附件同步到合同信息上
                            List<Map<String, Object>> attachmentqd = AttachmentServiceHelper.getAttachments("jrx_capproval", dataEntity.getPkValue(), "jrx_tosigna");
                            if (attachmentqd.size() > 0) {

                                attachmentqd.forEach(attach -> {
                                    try {
                                        attach.put("lastModified", null);
                                        attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                });

                            }
                            // The draft-text upload runs even when the list is empty.
                            AttachmentServiceHelper.upload("jrx_contractinfo", push.getPkValue(), "jrx_contractqdj", attachmentqd);
                        }

                    }

                } else if ("unaudit".equals(key)) {
                    ExtendedDataEntity[] data1 = data;
                    for (ExtendedDataEntity ex : data1) {
                        DynamicObject dataEntity = ex.getDataEntity();

                        // BOTPHelper.findTargetBills maps target entity names to ids for this
                        // bill. Only the contract info targets are deleted, and they go through
                        // the delete operation so its own checks run.
                        Map<String, HashSet<Long>> findTargetBills = BOTPHelper.findTargetBills(dataEntity.getDataEntityType().getName(), new Long[]{dataEntity.getLong("id")});
                        if (findTargetBills.containsKey("jrx_contractinfo")) {
                            HashSet<Long> hashSet = findTargetBills.get("jrx_contractinfo");
                            OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "jrx_contractinfo", hashSet.toArray(), OperateOption.create());
                            // When reading the first validation error fails, for example because
                            // the list is empty, the message is attached with no detail.
                            if (!executeOperate.isSuccess()) {
                                try {
                                    String string = executeOperate.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString();
                                    this.addErrorMessage(ex, "反审核失败对应合同信息出错：" + string);
                                } catch (Exception e2) {
                                    this.addErrorMessage(ex, "反审核失败对应合同信息出错：");
                                }
                            }
                        }
                    }

                }
            }

        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * Runs after the transaction. Audit marks the linked purchase request's execution status as C,
     * updates the counterparty customer's first date and links the contract to supplier
     * counterparties. Save copies attachments to the matching contract info, and both save and
     * submit try to bring in bid attachments.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        if ("audit".equals(key)) {
            //审核后更新对应采购申请的执行状态

            for (int i = 0; i < data.length; i++) {
                DynamicObject contract = data[i];
                // The bill is reloaded to read jrx_bano, a reference to one purchase request; a
                // bill without one is skipped.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(contract.get("id"), "jrx_capproval");
                Object value = obj.get("jrx_bano");
                if (value != null) {
                    DynamicObject jrx_bano = (DynamicObject) value;
                    DynamicObject purinfo = BusinessDataServiceHelper.loadSingle(jrx_bano.get("id"), "jrx_purreqbill");
                    purinfo.set("jrx_executestatus", "C");
                    SaveServiceHelper.save(new DynamicObject[]{purinfo});
                }

            }


            //根据签约日期更新对应客户的jrx_firstdate
            for (DynamicObject cap : data) {
                // The customer is found by a name equal to the trimmed counterparty name. The
                // candidate date is the bill's signing date, or the current time when it has none.
                String opname = (String) cap.get("jrx_opname");
                QFilter qFilter = new QFilter("name", "=", opname.trim());
                DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "jrx_firstdate", qFilter.toArray());
                Date date = new Date();
                if (cap.getDate("jrx_signdate") != null) {
                    date = cap.getDate("jrx_signdate");
                }
                int date1 = date.getDate();
                // When the customer has a first date and CBDUtils.dateCompareTo(date, firstdate)
                // returns true, the candidate replaces that date directly.
                if (customer != null && customer.getDate("jrx_firstdate") != null && CBDUtils.dateCompareTo(date, customer.getDate("jrx_firstdate"))) {
                    customer.set("jrx_firstdate", date);
                    SaveServiceHelper.save(new DynamicObject[]{customer});
                } else if (customer != null) {

                    // Otherwise the customer has no first date or the comparison was false. When
                    // more than one audited approval bill has the same counterparty name, they are
                    // scanned, and the candidate is replaced by each signing date for which
                    // dateCompareTo(signdate, candidate) returns true. The result is written even
                    // if unchanged.
                    QFilter qFilters = new QFilter("jrx_opname", "=", opname.trim());
                    qFilters.and("billstatus", "=", "C");
                    DynamicObjectCollection query = QueryServiceHelper.query("jrx_capproval", "billno,jrx_signdate", qFilters.toArray());
                    if (query.size() > 1) {
                        for (DynamicObject dynamicObject : query) {
                            if (dynamicObject.getDate("jrx_signdate") != null && CBDUtils.dateCompareTo(dynamicObject.getDate("jrx_signdate"), date)) {
                                date = dynamicObject.getDate("jrx_signdate");
                            }
                        }
                    }
                    customer.set("jrx_firstdate", date);
                    SaveServiceHelper.save(new DynamicObject[]{customer});
                }
                // Supplier links are updated for every audited bill, whether or not a customer was
                // found.
                UpdataSupplier(cap);
            }
        }
        if (key.equals("save")) {
            // For save, the bill's id is fetched again by bill number. The approval-panel and
            // draft-text attachments are copied to the contract info with the same contract
            // number. If either record is missing the copy is skipped, but bidwinning still runs.
            for (DynamicObject each : data) {
                Object cno = each.get("jrx_cno");
                QFilter qFilter = new QFilter("number", "=", cno);
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "id", qFilter.toArray());
                QFilter qFilter2 = new QFilter("billno", "=", each.get("billno"));
                DynamicObject capproval = BusinessDataServiceHelper.loadSingle("jrx_capproval", "id", qFilter2.toArray());
                if (capproval != null && contractinfo != null) {
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_capproval", capproval.get("id"), "attachmentpanel");
                    if (attachments.size() > 0) {
                        AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", contractinfo.get("id"), "jrx_attachmentpanelap", attachments);
                    }
                    List<Map<String, Object>> attachments2 = AttachmentServiceHelper.getAttachments("jrx_capproval", capproval.get("id"), "jrx_tosigna");
                    if (attachments2.size() > 0) {
                        AttachmentUntil.uploadTargetAttachments("jrx_contractinfo", contractinfo.get("id"), "jrx_contractqdj", attachments2);
                    }
                }
                bidwinning(each);
            }
        }
        if ("submit".equals(key)) {
            for (DynamicObject each : data) {
                bidwinning(each);
            }
        }

    }

    /**
     * Lists the fields loaded into the event entities. Hooks that read e.getDataEntities() without
     * reloading depend on these names being listed: the ratio branch's jrx_aprate, the save
     * branch's dates and the customer update's jrx_opname.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_cno");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_wedate");
        fieldKeys.add("jrx_edate");
        fieldKeys.add("org");
        fieldKeys.add("jrx_csno");
        fieldKeys.add("jrx_sumcheck");
        fieldKeys.add("jrx_signdate");
        fieldKeys.add("jrx_bano");
        fieldKeys.add("jrx_contracttax");
        fieldKeys.add("jrx_opname");
        fieldKeys.add("jrx_csorts");
        fieldKeys.add("jrx_sumtax");
        fieldKeys.add("jrx_taxrate");
        fieldKeys.add("jrx_htel");
        fieldKeys.add("jrx_relevanceentry");
        fieldKeys.add("jrx_cstax");
        fieldKeys.add("jrx_glmoney");
        fieldKeys.add("jrx_budgetproject");
        fieldKeys.add("jrx_pnum");
        fieldKeys.add("jrx_cstax");
        fieldKeys.add("jrx_glmoney");
        fieldKeys.add("jrx_purchasenum");
        fieldKeys.add("jrx_selectway");
        fieldKeys.add("jrx_stampdate");
        fieldKeys.add("jrx_basort");
        fieldKeys.add("jrx_retrographybid");
        fieldKeys.add("jrx_ctrdate");
        fieldKeys.add("jrx_aprate");
        fieldKeys.add("jrx_ctrnum");
        fieldKeys.add("jrx_department");
        fieldKeys.add("jrx_conentproject.jrx_projectnumber");
        fieldKeys.add("jrx_usechapter");
        fieldKeys.add("jrx_payment");
        fieldKeys.add("jrx_paymentstage");
        fieldKeys.add("jrx_returnedstage");
        fieldKeys.add("jrx_paymentratiotext");
        fieldKeys.add("jrx_returnedratiotext");
        fieldKeys.add("jrx_paymenttaxrate");
        fieldKeys.add("jrx_timeofpayment");
        fieldKeys.add("jrx_timeofreturned");
        fieldKeys.add("jrx_paymentdays");
        fieldKeys.add("jrx_clearingform");
        fieldKeys.add("jrx_paymentmoneytax");
        fieldKeys.add("jrx_returnedmoneytax");
        fieldKeys.add("jrx_paymentmoney");
        fieldKeys.add("jrx_returnedmoney");
        fieldKeys.add("jrx_taxes");
        fieldKeys.add("jrx_finalacceptance");
        fieldKeys.add("jrx_oppositentry");
        fieldKeys.add("jrx_jczltype");
        fieldKeys.add("jrx_itemclassfield");
        fieldKeys.add("jrx_payment.seq");
        fieldKeys.add("jrx_contracttax.jrx_sumnotax");
        fieldKeys.add("jrx_placeofperformance");
        fieldKeys.add("jrx_currency");
        fieldKeys.add("jrx_typeofprocurement");
        fieldKeys.add("jrx_procurement");
        fieldKeys.add("jrx_purchaseclassify");
        fieldKeys.add("jrx_exclusive");
        fieldKeys.add("jrx_agency");
        fieldKeys.add("jrx_centralized");
    }

    /**
     * For each counterparty row of type bd_supplier that has a selected item, loads that
     * supplier's jrx_sup_contract collection, appends a row pointing at the contract info with the
     * bill's contract number, and saves the supplier. A row is appended on every call without
     * looking for one that already points at the same contract, and a missing supplier or contract
     * adds nothing.
     */
    private void UpdataSupplier(DynamicObject data) {
        DynamicObjectCollection jrx_oppositentry = data.getDynamicObjectCollection("jrx_oppositentry");
        for (DynamicObject oppositentry : jrx_oppositentry) {
            if ("bd_supplier".equals(oppositentry.get("jrx_jczltype"))) {
                //相对方为供应商时，将合同信息关联到该供应商
                if (!ObjectUtils.isEmpty(oppositentry.get("jrx_itemclassfield"))) {
                    // The supplier is found by the id of the item selected in jrx_itemclassfield.
                    QFilter filter = new QFilter("id", "=", oppositentry.get("jrx_itemclassfield.id"));
                    DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "jrx_sup_contract", filter.toArray());
                    if (bd_supplier != null) {
                        QFilter qFilter = new QFilter("number", "=", data.get("jrx_cno"));
                        DynamicObject jrx_contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "id", qFilter.toArray());
                        if (jrx_contractinfo != null) {
                            DynamicObjectCollection jrx_sup_contract = bd_supplier.getDynamicObjectCollection("jrx_sup_contract");
                            DynamicObject addNew = jrx_sup_contract.addNew();
                            addNew.set("fbasedataid", jrx_contractinfo);
                            SaveServiceHelper.save(new DynamicObject[]{bd_supplier});
                        }
                    }
                }
            }
        }
    }

    /**
     * 从寻源单带出竞价文件附件到中标附件
     *
     * @param data 合同审批单
     */
    private void bidwinning(DynamicObject data) {
        DynamicObject jrx_csno = data.getDynamicObject("jrx_csno");
        Object jrx_selectway = data.get("jrx_selectway");
        boolean jrx_retrographybid = data.getBoolean("jrx_retrographybid");

        //尚未回写中标附件时才带出
        if (!jrx_retrographybid) {
            //存在选取方式且合同分类编码为02
            if (!ObjectUtils.isEmpty(jrx_selectway)) {
                if (jrx_csno != null && "02".equals(jrx_csno.get("number"))) {
                    // jrx_selectway holds a sourcing bill number; that bill's jrx_atjiaatt
                    // attachments are copied into this bill's jrx_bidwinning field.
                    QFilter filter = new QFilter("billno", "=", jrx_selectway);
                    DynamicObject jrx_purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill", "id", filter.toArray());
                    if (jrx_purfindsourcebill != null) {
                        List<Map<String, Object>> jrx_atjiaatt = AttachmentServiceHelper.getAttachments("jrx_purfindsourcebill", jrx_purfindsourcebill.get("id"), "jrx_atjiaatt");
                        if(jrx_atjiaatt.size() > 0){
                            AttachmentUntil.uploadTargetAttachments("jrx_capproval", data.get("id"), "jrx_bidwinning", jrx_atjiaatt);
                            // The flag is set and saved only when something was copied. A sourcing
                            // bill without attachments is tried again on the next save or submit,
                            // while one already copied is not copied again.
                            data.set("jrx_retrographybid", true);
                            SaveServiceHelper.save(new DynamicObject[]{data});
                        }
                    }
                }
            }
        }
    }

    private void synCapprovalInfo(DynamicObject capproval){

    }

    public boolean isNumeric(String text)

    {

        // The pattern [0-9]* must match the whole text, so only ASCII digits pass: "123" is true,
        // while "12.3" and "-5" are false. The pattern is compiled on each call.
        Pattern pattern = Pattern.compile("[0-9]*");

        return pattern.matcher(text).matches();

    }

    /**
     * Takes the text after the first path= in an already decoded download url, decodes it a second
     * time and passes it to FilePathUtil.dealPath with attach. Because of the second decode, a
     * doubly encoded %252F ends up as a slash. StringUtils.substringAfter returns an empty string
     * when path= is absent.
     */
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        path = FilePathUtil.dealPath(path, "attach");
        return path;
    }
}
