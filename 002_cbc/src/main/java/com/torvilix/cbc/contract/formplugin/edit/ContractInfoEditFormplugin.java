/*
 * Drives a contract edit form on the kd.bos form framework, with the form model as its only shared
 * state. When data is bound, the contract type's base-data attributes decide which panels show and
 * which field groups are cleared. For saved contracts, read-only entries are filled from audited
 * invoice applications, bill records, income items and purchase acceptance bills. Field changes
 * recompute tax totals, untaxed amounts and derived header values. Buttons, operations and F7
 * pickers open list forms, each tagged with an action id string, and closedCallBack writes the
 * user's choice back by matching that id. Hyperlinks in the filled entries open the source bill
 * read-only.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Also serves as the F7 and hyperlink listener for its own controls; registerListener attaches it,
 * so those callbacks only arrive after that registration has run.
 */
public class ContractInfoEditFormplugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener, HyperLinkClickListener {

    //分录
    private static String[] entryName = {"jrx_fieldsetpanelap3", "jrx_fieldsetpanelap4", "jrx_fieldsetpanelap2", "jrx_advconap"};
    //输入框
    private static String[] input = {"jrx_crangesort", "jrx_ccreditlevel", "jrx_ccreditsort", "jrx_sdcnotax", "jrx_omcnotax", "jrx_shcnotax", "jrx_tscnotax", "jrx_taxsum", "jrx_tcmsum", "jrx_tcmdate"};
    //输出框
    private static String[] out = {"jrx_basort", "jrx_bano", "jrx_csway", "jrx_cwno", "jrx_sno", "jrx_bsort", "jrx_aprate"};
    //合同审批单明细
    private static String[] capproval = {"jrx_first", "jrx_second", "jrx_third", "jrx_fourth", "jrx_fifth", "jrx_sixth", "jrx_other", "jrx_cstax", "jrx_csnotax", "jrx_taxsum", "jrx_warranty", "jrx_wsdate", "jrx_wedate"};
    //对方信息
    private static String[] information = {"jrx_tongcode", "jrx_dfnewname", "jrx_dflegalperson", "jrx_dflinkman", "jrx_dfphone", "jrx_dfaddress", "jrx_dfmailbox", "jrx_dffenlei", "jrx_kehutype", "jrx_clentcreditdj", "jrx_clentclass", "jrx_suppliernumber", "jrx_qiyehauxin"};


    /**
     * Order matters here: tabEntry first sets panel visibility and clears field groups for the
     * current contract type, then the change log gets a fresh row, then record fills the
     * related-bill entries.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tabEntry();


        // A new blank row is appended to the change log on every bind. Only this newest row stays
        // editable for explanation, modifier and date.
        getModel().createNewEntryRow("jrx_cchange");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_cchange");
        // Each row before the last is locked. With three rows after the append, rows 0 and 1 are
        // disabled and row 2 stays open; with only the new row, nothing is locked.
        if (entryEntity.size() > 1) {
            for (int i = 0; i < entryEntity.size() - 1; i++) {
                getView().setEnable(false, i, "jrx_explanation", "jrx_modifier", "jrx_mdate");
            }
        }
        // Type number "02" hides the project number and name and shows jrx_advconap1. Any other
        // type, including no type at all, does the reverse.
        DynamicObject csort = (DynamicObject) this.getModel().getValue("jrx_csort");

        if (csort != null && "02".equals(csort.getString("number"))) {
            getView().setVisible(false, "jrx_projectno", "jrx_projectname");
            getView().setVisible(true, "jrx_advconap1");
        } else {
            getView().setVisible(true, "jrx_projectno", "jrx_projectname");
            getView().setVisible(false, "jrx_advconap1");
        }
        // record runs after the visibility calls above, and it may also hide one of the two flex
        // panels depending on the type.
        this.record();

        // Type "05" shows jrx_fieldsetpanelap3 even when tabEntry hid it, and hides the four
        // untaxed component amounts.
        if (csort != null && "05".equals(csort.getString("number"))) {
            getView().setVisible(true, "jrx_fieldsetpanelap3");
            getView().setVisible(false, "jrx_sdcnotax", "jrx_omcnotax", "jrx_shcnotax", "jrx_tscnotax");
        }
        // Refreshes only the jrx_advconap2 container, so it reflects the model after the values
        // written above.
        getView().updateView("jrx_advconap2");
    }


    /**
     * Works only on a saved contract, meaning a non-zero id and a non-empty number. Sales type
     * "01" reads audited invoice applications by contract number. Purchase type "02" reads bill
     * records by contract id. Every type then reads audited income items and purchase acceptance
     * bills by id. Rows are added with createNewEntryRow and the entries are not emptied first.
     */
    private void record() {
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");    //合同id
        String number = (String) model.getValue("number");    //合同编号
        // A new, unsaved bill has id 0, so nothing is queried and no entry row is added.
        if (id != 0L && !StringUtils.isEmpty(number)) {
            DynamicObject csort = (DynamicObject) model.getValue("jrx_csort");    //合同类型
            BigDecimal cstax = (BigDecimal) model.getValue("jrx_cstax");    //价税合计
            if (csort != null && "01".equals(csort.get("number"))) {//销售合同
                getView().setVisible(false, "jrx_flexpanelap2");
                // The running tax-inclusive invoiced total starts at zero, so a contract with no
                // audited invoices gets 0 as its invoiced amount.
                BigDecimal invoiceamount = new BigDecimal(BigInteger.ZERO);    //已开票金额
                // Invoices are matched by the contract number text, not by id, and only those with
                // billstatus "C" are taken.
                QFilter filter = new QFilter("jrx_contractnubers", "=", number);
                filter.and("billstatus", "=", "C");
                //invoice:发票信息
                String field = "id,billno,jrx_textfield,jrx_datefield,jrx_invoicetype,jrx_entryentity.jrx_moneys" +
                        ",jrx_entryentity.jrx_pricefield,jrx_entryentity.jrx_noaxamount,jrx_entryentity." +
                        "jrx_decimalfield1,jrx_entryentity.jrx_taxs,jrx_entryentity.jrx_textfield1," +
                        "jrx_entryentity.jrx_productversion";
                // The field list mixes header fields with dotted jrx_entryentity fields. Each
                // returned row is turned into one jrx_invoiceapplyent row carrying both.
                DynamicObjectCollection invoiceapply = QueryServiceHelper.query("jrx_invoiceapply", field, filter.toArray());
                for (DynamicObject inv : invoiceapply) {
                    int row = model.createNewEntryRow("jrx_invoiceapplyent");    //给分录赋值

                    model.setValue("jrx_invoicenumber", inv.get("billno"), row);    //发票申请单号
                    model.setValue("jrx_unit", inv.get("jrx_textfield"), row);    //单位
                    model.setValue("jrx_invoicedate", inv.get("jrx_datefield"), row);    //开票日期
                    model.setValue("jrx_invoicetype", inv.get("jrx_invoicetype"), row);    //发票类型
                    model.setValue("jrx_moneys1", inv.get("jrx_entryentity.jrx_moneys"), row);    //含税单价
                    model.setValue("jrx_pricefield1", inv.get("jrx_entryentity.jrx_pricefield"), row);    //金额（含税）
                    model.setValue("jrx_noaxamount1", inv.get("jrx_entryentity.jrx_noaxamount"), row);    //未税金额
                    model.setValue("jrx_quantity1", inv.get("jrx_entryentity.jrx_decimalfield1"), row);    //数量
                    model.setValue("jrx_taxs1", inv.get("jrx_entryentity.jrx_taxs"), row);    //税率
                    model.setValue("jrx_content1", inv.get("jrx_entryentity.jrx_textfield1"), row);    //发票内容
                    model.setValue("jrx_productversion1", inv.get("jrx_entryentity.jrx_productversion"), row);    //产品版本
                    // Rows with a null tax-inclusive amount are skipped in the total. Amounts of
                    // 100.00, null and 50.00 add up to 150.00.
                    if (inv.getBigDecimal("jrx_entryentity.jrx_moneys") != null) {
                        invoiceamount = invoiceamount.add(inv.getBigDecimal("jrx_entryentity.jrx_moneys"));
                    }
                }

                // This is written even when the query returned nothing, in which case it is 0.
                model.setValue("jrx_invoiceamount", invoiceamount);    //已开票金额(含税)
                // The uninvoiced amount is derived only when the contract total exists. With a
                // total of 1000.00 and 150.00 invoiced, it is 850.00.
                if (cstax != null) {
                    model.setValue("jrx_notinvoiced", cstax.subtract(invoiceamount));    //未开票金额
                }
            } else if (csort != null && "02".equals(csort.get("number"))) {//采购合同

                // A purchase contract hides jrx_flexpanelap, while a sales contract hides
                // jrx_flexpanelap2 instead.
                getView().setVisible(false, "jrx_flexpanelap");
                BigDecimal checkcheck = new BigDecimal(BigInteger.ZERO);    //已验收金额
                //billinfo:票据信息
                QFilter filter = new QFilter("jrx_cno", "=", id);
                String field = "id,billno,jrx_bsum,jrx_bsdate,creator";
                // Bill records are loaded as full objects by contract id through jrx_cno. Unlike
                // the other lookups in record, no billstatus filter is applied.
                DynamicObject[] billinfo = BusinessDataServiceHelper.load("jrx_billinfo", field, filter.toArray());
                for (DynamicObject bil : billinfo) {
                    int row = model.createNewEntryRow("jrx_billinfoent");
                    model.setValue("jrx_billinfonumber", bil.get("billno"), row);    //票据编号
                    model.setValue("jrx_bsum", bil.get("jrx_bsum"), row);    //票据金额
                    model.setValue("jrx_bsdate", bil.get("jrx_bsdate"), row);    //申请日期
                    model.setValue("jrx_applicant", bil.get("creator"), row);    //申请人

                    // Attachment names from the source bill's attachmentpanel are joined, each
                    // with a leading comma. Files a.pdf and b.jpg give ",a.pdf,b.jpg", and no
                    // attachments give "".
                    List<Map<String, Object>> att = AttachmentServiceHelper.getAttachments("jrx_billinfo", bil.get("id"), "attachmentpanel");    //attname:票据扫描件
                    String attname = "";
                    for (Map<String, Object> map : att) {
                        attname += "," + map.get("name");
                    }
                    model.setValue("jrx_attname", attname, row);    //扫描件名称
                    // The accepted total adds the jrx_bsum of every loaded bill record, one by
                    // one.
                    checkcheck = checkcheck.add(bil.getBigDecimal("jrx_bsum"));
                }
                model.setValue("jrx_checkcheck", checkcheck);    //已验收金额(含税)
                // The unaccepted amount is the contract total minus the accepted total. For
                // example, 1000.00 minus 400.00 gives 600.00.
                if (cstax != null) {
                    model.setValue("jrx_notcheckcheck", cstax.subtract(checkcheck));    //未验收金额
                }
            }

            //财务验收单
            QFilter filter = new QFilter("jrx_contractno", "=", id);
            // This part runs for every saved contract whatever its type, and takes only income
            // items with billstatus "C" tied to this contract id.
            filter.and("billstatus", "=", "C");
            String field = "id,billno,jrx_acceptancephase,jrx_checkdate,jrx_cssum,jrx_ifstop";
            DynamicObject[] incomeitem = BusinessDataServiceHelper.load("jrx_incomeitem", field, filter.toArray());
            for (DynamicObject inc : incomeitem) {
                int row = model.createNewEntryRow("jrx_incomeitement");
                model.setValue("jrx_incomeitemnumber", inc.get("billno"), row);    //财务验收单编号
                model.setValue("jrx_acceptancephase", inc.get("jrx_acceptancephase"), row);    //验收阶段
                model.setValue("jrx_checkdate", inc.get("jrx_checkdate"), row);    //验收日期
                model.setValue("jrx_cssum", inc.get("jrx_cssum"), row);    //验收金额（含税）
                model.setValue("jrx_ifstop", inc.get("jrx_ifstop"), row);    //本次验收是否为最后一期验收

                // Uses the same comma-prefixed name join as the bill records, written here to
                // jrx_scanatt.
                List<Map<String, Object>> att = AttachmentServiceHelper.getAttachments("jrx_incomeitem", inc.get("id"), "attachmentpanel");    //attname:验收单扫描件
                String attname = "";
                for (Map<String, Object> map : att) {
                    attname += "," + map.get("name");
                }
                model.setValue("jrx_scanatt", attname, row);    //验收单扫描件
            }

            //验收单
            QFilter purfilter = new QFilter("jrx_contractinfo.id", "=", id);    //编号id
            // Purchase acceptance bills are matched through the id of their contract reference,
            // again limited to status "C".
            purfilter.and("billstatus", "=", "C");
            DynamicObjectCollection jrx_puracceptbill = QueryServiceHelper.query("jrx_puracceptbill", "billno,auditdate,jrx_purchaseamount", purfilter.toArray());
            this.getModel().getValue("jrx_cstax");
            // These rows go into the same jrx_incomeitement entry, after the income-item rows. The
            // acceptance phase is always the fixed value ",A," and no scan names are filled.
            // hyperLinkClick tells the two kinds apart by which bill type the billno is found in.
            for (DynamicObject puracceptbill : jrx_puracceptbill) {
                int row = model.createNewEntryRow("jrx_incomeitement");
                model.setValue("jrx_incomeitemnumber", puracceptbill.get("billno"), row);    //财务验收单编号
                model.setValue("jrx_acceptancephase", ",A,", row);    //验收阶段
                model.setValue("jrx_checkdate", puracceptbill.get("auditdate"), row);    //验收日期
                model.setValue("jrx_cssum", puracceptbill.get("jrx_purchaseamount"), row);    //验收金额（含税）
            }
        }
    }

    /**
     * 显示对应的分录
     */
    private void tabEntry() {
        //设置分录默认不可见
        getView().setVisible(false, entryName[0], entryName[1], entryName[2], entryName[3]);
        // The project number starts out optional and becomes required only for iesort "A". This
        // resets any earlier requirement when the contract type changes.
        BasedataEdit pnum = (BasedataEdit) this.getControl("jrx_projectno");
        pnum.setMustInput(false);
        //合同类型
        DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csort");
        // With no contract type, all three field groups are cleared (except jrx_taxsum) and every
        // VAT detail row is deleted.
        if (csno != null) {
            // For iesort "A", jrx_fieldsetpanelap3 is shown and the output fields are cleared. For
            // "B", jrx_fieldsetpanelap4 is shown and the input fields are cleared. Any other value
            // leaves both hidden and clears neither group.
            String iesort = csno.getString("jrx_iesort");
            if (!iesort.isEmpty() && "A".equals(iesort)) {
                getView().setVisible(true, entryName[0]);
                clear(out);
                pnum.setMustInput(true);
            } else if (!iesort.isEmpty() && "B".equals(iesort)) {
                getView().setVisible(true, entryName[1]);
                clear(input);
            }
            //是否需要提交预算，合同审批单，资金立项
            String ifmoney = csno.getString("jrx_ifmoney");
            if ("A".equals(ifmoney)) {
                getView().setVisible(true, entryName[2]);
                getView().setVisible(true, entryName[3]);
            } else {
                clear(capproval);
                this.getModel().deleteEntryData("jrx_contracttax");
            }
        } else {
            clear(input);
            clear(out);
            clear(capproval);
            this.getModel().deleteEntryData("jrx_contracttax");
        }

    }

    /**
     * 清除对应控件数据（jrx_taxsum除外）
     */
    private void clear(String[] str) {
        // jrx_taxsum appears in both the input and approval-detail arrays and is always kept.
        // clear(input) nulls 9 of its 10 fields, and clear(capproval) nulls 12 of 13.
        for (String string : str) {
            if (!string.equals("jrx_taxsum")) {
                this.getModel().setValue(string, null);
            }
        }
    }

    /**
     * The first chain of branches is mutually exclusive by property name. After it, the sign
     * person, customer/supplier field, creating organization and contract type are each checked on
     * their own, so one change can run one of the chain branches and one of those.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This is the row of the first change in the set. Only the per-row tax-rate branch uses
        // it, to read and write within the same VAT detail row.
        int index = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        // Any of the seven installment amounts changing makes jrx_cstax their sum. For example,
        // 100 + 200 + 0 + 0 + 0 + 0 + 50 gives 350.
        if ("jrx_first".equals(name) || "jrx_second".equals(name) || "jrx_third".equals(name) || "jrx_fourth".equals(name) || "jrx_fifth".equals(name) || "jrx_sixth".equals(name) || "jrx_other".equals(name)) {
            BigDecimal first = (BigDecimal) this.getModel().getValue("jrx_first");
            BigDecimal second = (BigDecimal) this.getModel().getValue("jrx_second");
            BigDecimal third = (BigDecimal) this.getModel().getValue("jrx_third");
            BigDecimal fourth = (BigDecimal) this.getModel().getValue("jrx_fourth");
            BigDecimal fifth = (BigDecimal) this.getModel().getValue("jrx_fifth");
            BigDecimal sixth = (BigDecimal) this.getModel().getValue("jrx_sixth");
            BigDecimal other = (BigDecimal) this.getModel().getValue("jrx_other");
            BigDecimal sum = first.add(second).add(third).add(fourth).add(fifth).add(sixth).add(other);
            this.getModel().setValue("jrx_cstax", sum);
        } else if ("jrx_cstax".equals(name) || "jrx_csnotax".equals(name)) {
            BigDecimal cstax = (BigDecimal) this.getModel().getValue("jrx_cstax");
            BigDecimal csnotax = (BigDecimal) this.getModel().getValue("jrx_csnotax");
            this.getModel().setValue("jrx_taxsum", cstax.subtract(csnotax));
        } else if ("jrx_sdate".equals(name) || "jrx_edate".equals(name)) {
            // CBDUtils compares the two dates and reports the given message; the warranty dates
            // below use the same helper with their own message.
            CBDUtils.beginDateAndEndDateCompare(this.getModel(), this.getView(), "jrx_sdate", "jrx_edate", "结束时间必须大于开始时间");
        } else if ("jrx_wsdate".equals(name) || "jrx_wedate".equals(name)) {
            CBDUtils.beginDateAndEndDateCompare(this.getModel(), this.getView(), "jrx_wsdate", "jrx_wedate", "质保金结束时间必须大于质保金开始时间");
        } else if ("jrx_taxrate".equals(name) || "jrx_sumtax".equals(name)) {
            // The rate comes from base data in the changed VAT row, and its "taxrate" value is
            // read as a percentage.
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("jrx_taxrate", index);
            if (taxrate != null) {
                BigDecimal tax = taxrate.getBigDecimal("taxrate");
                BigDecimal hundred = BigDecimal.valueOf(100);
                BigDecimal sumtax = (BigDecimal) this.getModel().getValue("jrx_sumtax", index);
                // The rate is divided by 100 exactly before 1 is added. A rate of 13 gives 1.13,
                // so a tax-inclusive 1130.00 yields 1000.00 untaxed. A rate of 6.5 gives a
                // divisor of 1.065.
                BigDecimal taxs = (tax.divide(hundred)).add(BigDecimal.ONE);
                // Dividing the rate by 100 always terminates, so that divide needs no scale. The
                // untaxed amount is then rounded to 2 places, half up: 100.00 / 1.13 = 88.495…
                // becomes 88.50, written back into the same row.
                BigDecimal notax = sumtax.divide(taxs, 2, RoundingMode.HALF_UP);
                this.getModel().setValue("jrx_sumnotax", notax, index);
            }
        } else if ("jrx_sumnotax".equals(name) || "jrx_taxsum".equals(name)) {
            // A changed row untaxed amount or tax amount triggers a recount of the header untaxed
            // total and the A/P ratio.
            this.countNoTaxAmount();
        }
        // The sign person's full user record is loaded, and each row of its department entry is
        // written to jrx_department in turn. The last row wins: a user with two department rows
        // ends up with the second one.
        if ("jrx_signperson".equals(name)) {//签约人发生变化的时候
            //带出对应的部门
            DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_signperson");
            if (user != null) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
                DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : obj_dept) {
                    DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                    this.getModel().setValue("jrx_department", Obj_dept);
                }
            }
        }

        //客户类型发生变化
        if ("jrx_itemclassfield".equals(name)) {
            // When the customer/supplier reference in a counterparty row is emptied (set to null
            // or "") after having a value, every counterparty field of that row is cleared.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if ((newValue == null || newValue.equals("")) && oldValue != null) {
                clearInformation(information, rowIndex);
            }
        }
        // The organization's name picks the buyer name and credit code: one specific name selects
        // one fixed pair, and every other organization gets the other pair.
        if ("createorg".equals(name) && this.getModel().getValue("createorg") != null) {
            DynamicObject corg = (DynamicObject) this.getModel().getValue("createorg");
            String cname = corg.get("name").toString();
            if ("青岛分公司".equals(cname)) {
                this.getModel().setValue("jrx_nameofthebuyer", "示例买方公司甲分部");
                this.getModel().setValue("jrx_creditcode", "910000000000000001");
            } else {
                this.getModel().setValue("jrx_nameofthebuyer", "示例买方公司");
                this.getModel().setValue("jrx_creditcode", "910000000000000000");
            }
        }
        // Contract types "02" and "03" show both jrx_combofield1 and jrx_supplementaryagreeme and
        // make them required. Any other type, or none, hides them and makes them optional.
        if ("jrx_csort".equals(name)) {
            DynamicObject csort = (DynamicObject) this.getModel().getValue("jrx_csort");
            String cno = csort == null ? null : csort.get("number").toString();
            if ("02".equals(cno) || "03".equals(cno)) {
                getView().setVisible(true, "jrx_combofield1");
                getView().setVisible(true, "jrx_supplementaryagreeme");
                FieldEdit edit = (FieldEdit) this.getView().getControl("jrx_combofield1");
                FieldEdit sedit = (FieldEdit) this.getView().getControl("jrx_supplementaryagreeme");
                edit.setMustInput(true);
                sedit.setMustInput(true);
            } else {
                getView().setVisible(false, "jrx_combofield1");
                getView().setVisible(false, "jrx_supplementaryagreeme");
                FieldEdit edit = (FieldEdit) this.getView().getControl("jrx_combofield1");
                FieldEdit sedit = (FieldEdit) this.getView().getControl("jrx_supplementaryagreeme");
                edit.setMustInput(false);
                sedit.setMustInput(false);
            }
        }
    }

    /**
     * 合同增值税明细，不含税金额发生变化时，总不含税金额发生变化
     */
    public void countNoTaxAmount() {

        // 获取合同合同增值税明细分录
        DynamicObjectCollection contracttax = this.getModel().getEntryEntity("jrx_contracttax");

        // Adds jrx_sumnotax across all VAT rows into jrx_csnotax. Rows of 1000.00 and 500.00 give
        // 1500.00, and an empty entry gives 0.
        BigDecimal sumbig = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : contracttax) {
            sumbig = sumbig.add(dynamicObject.getBigDecimal("jrx_sumnotax"));
        }
        this.getModel().setValue("jrx_csnotax", sumbig);


        //  A/P合计 = Σ(乙方) /价税合计 *100%
        BigDecimal cstax = (BigDecimal) this.getModel().getValue("jrx_cstax");
        // The ratio is computed only for iesort "B". It is jrx_first divided by the total, rounded
        // to 2 places half up; multiplying by ONE changes nothing, so 300 over 1000 is stored as
        // 0.30.
        DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csort");

        if (csno != null) {
            String iesort = csno.getString("jrx_iesort");
            if (!iesort.isEmpty() && "B".equals(iesort)) {
                BigDecimal first = (BigDecimal) this.getModel().getValue("jrx_first");
                // A zero or negative total stores 0 instead of dividing.
                if (cstax.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal multiply = first.divide(cstax, 2, RoundingMode.HALF_UP).multiply(BigDecimal.ONE);
                    this.getModel().setValue("jrx_aprate", multiply);
                } else {
                    this.getModel().setValue("jrx_aprate", BigDecimal.ZERO);
                }
            }
        }

    }

    /**
     * Adds nothing to the base behavior before an operation runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Only the "duifangname" operation is handled here. It opens a customer or supplier list for
     * the selected counterparty row, and closedCallBack fills the row once the list closes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (operateKey.equals("duifangname")) {
            EntryGrid oppositentry = (EntryGrid) this.getControl("jrx_oppositentry");
            int[] selectRows = oppositentry.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            // Uses the first selected counterparty row and does nothing without one. Type A opens
            // the customer list and type B opens the supplier list.
            String opsort = (String) this.getModel().getValue("jrx_dftype", selectRows[0]);
            ListShowParameter showParameter = null;
            if ("A".equals(opsort)) {
                showParameter = ShowFormHelper.createShowListForm("bd_customer", false);
                // The action ids "bd_customers" and "bd_suppliers" must match the branch names in
                // closedCallBack. beforeF7Select sets the same ids, so both routes fill a row the
                // same way.
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_customers"));
            } else if ("B".equals(opsort)) {
                showParameter = ShowFormHelper.createShowListForm("bd_supplier", false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_suppliers"));
            }

            // A counterparty type other than A or B leaves the parameter null, so no list opens.
            if (showParameter != null) {
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * The branches are independent ifs keyed by the action id given when each form was opened.
     * Each one treats the returned data as a list selection and uses the first selected key unless
     * stated otherwise.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);

        String actionId = c.getActionId();
        Object returnData = c.getReturnData();
        // Values go into the counterparty row selected now, read again from the grid, so the row
        // chosen when the picker opened should still be selected.
        if (actionId.equals("bd_customers")) {//客户公海返回
            EntryGrid control = (EntryGrid) this.getControl("jrx_oppositentry");
            int[] selectRows = control.getSelectRows();
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            if (li != null) {
                // Only the first selected customer is used, even if several keys come back.
                Object id = li.getPrimaryKeyValues()[0];
                DynamicObject kehuInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), "bd_customer");
                // The row's counterparty fields are cleared first, then the customer reference and
                // its fields are copied one by one. Null source values are written as null here,
                // unlike the supplier branch, which skips them.
                if (kehuInfo != null) {
                    // 填入值
                    // 情况所有字段
                    clearInformation(information, selectRows[0]);
                    // 将F7数据得到
                    this.getModel().setValue("jrx_itemclassfield", kehuInfo, selectRows[0]);
                    // 统一社会信用代码
                    Object societycreditcode = kehuInfo.get("societycreditcode");
                    this.getModel().setValue("jrx_tongcode", societycreditcode, selectRows[0]);
                    // 名称
                    Object name = kehuInfo.get("name");
                    this.getModel().setValue("jrx_dfnewname", name, selectRows[0]);
                    // 法定代表人
                    Object artificialperson = kehuInfo.get("artificialperson");
                    this.getModel().setValue("jrx_dflegalperson", artificialperson, selectRows[0]);
                    // 联系人
                    Object linkman = kehuInfo.get("linkman");
                    this.getModel().setValue("jrx_dflinkman", linkman, selectRows[0]);
                    // 电话
                    Object bizpartner_phone = kehuInfo.get("bizpartner_phone");
                    this.getModel().setValue("jrx_dfphone", bizpartner_phone, selectRows[0]);
                    // 地址
                    Object bizpartner_address = kehuInfo.get("bizpartner_address");
                    this.getModel().setValue("jrx_dfaddress", bizpartner_address, selectRows[0]);
                    // 邮箱
                    Object postal_code = kehuInfo.get("postal_code");
                    this.getModel().setValue("jrx_dfmailbox", postal_code, selectRows[0]);
                    // 对方行业分类
                    Object jrx_markettype = kehuInfo.get("jrx_markettype");
                    this.getModel().setValue("jrx_dffenlei", jrx_markettype, selectRows[0]);
                    // 客户类型
                    Object clienttype = kehuInfo.get("jrx_clienttype");
                    this.getModel().setValue("jrx_kehutype", clienttype, selectRows[0]);
                    // 获取客户档案
                    if (societycreditcode != null) {
                        // 查询统一信用代码
                        QFilter qFilter = new QFilter("jrx_customer.societycreditcode", "=", societycreditcode);
                        // The credit level is looked up in the customer archive by the customer's
                        // social credit code. A missing archive sets the level to "D", and a null
                        // credit code skips both lookups, leaving level and class cleared.
                        DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "jrx_resultlevel", qFilter.toArray());
                        if (customerarchives != null) {
                            // 客户档案信用等级
                            Object resultlevel = customerarchives.get("jrx_resultlevel");
                            // 客户信用等级
                            this.getModel().setValue("jrx_clentcreditdj", resultlevel, selectRows[0]);
                        } else {
                            this.getModel().setValue("jrx_clentcreditdj", "D", selectRows[0]);
                        }
                        // 客户档案单据类型为客户管理，查询统一信用代码字段
                        QFilter qFilter2 = new QFilter("jrx_credit", "=", societycreditcode);
                        // Customer management records are matched on jrx_credit. Business type "B"
                        // gives class "A" and "C" gives class "B"; any other type leaves the class
                        // cleared. With no record at all, the class is "C".
                        DynamicObject customermanage = BusinessDataServiceHelper.loadSingle("jrx_customermanage", "jrx_type", qFilter2.toArray());
                        if (customermanage != null) {
                            // 业务类型
                            Object type = customermanage.get("jrx_type");
                            if (type.equals("B")) {
                                // 客户等级
                                this.getModel().setValue("jrx_clentclass", "A", selectRows[0]);
                            }
                            if (type.equals("C")) {
                                // 客户等级
                                this.getModel().setValue("jrx_clentclass", "B", selectRows[0]);
                            }
                        } else {
                            // 客户等级
                            this.getModel().setValue("jrx_clentclass", "C", selectRows[0]);
                        }
                    }
                }
            }
        }
        // Follows the customer flow, but each field is written only when the supplier has a value,
        // and the enterprise nature is taken from the name of the jrx_enterpriseline reference.
        if (actionId.equals("bd_suppliers")) {//供应商返回
            EntryGrid control = (EntryGrid) this.getControl("jrx_oppositentry");
            int[] selectRows = control.getSelectRows();
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            if (li != null) {
                Object id = li.getPrimaryKeyValues()[0];
                DynamicObject supplierInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), "bd_supplier");
                if (supplierInfo != null) {
                    // 填入值
                    // 请空所有的数据
                    clearInformation(information, selectRows[0]);
                    // 将F7数据得到
                    this.getModel().setValue("jrx_itemclassfield", supplierInfo, selectRows[0]);
                    // 统一社会信用代码
                    Object societycreditcode = supplierInfo.get("societycreditcode");
                    if (societycreditcode != null) {
                        this.getModel().setValue("jrx_tongcode", societycreditcode, selectRows[0]);
                    }
                    // 名称
                    Object name = supplierInfo.get("name");
                    if (name != null) {
                        this.getModel().setValue("jrx_dfnewname", name, selectRows[0]);
                    }
                    // 法定代表人
                    Object artificialperson = supplierInfo.get("artificialperson");
                    if (artificialperson != null) {
                        this.getModel().setValue("jrx_dflegalperson", artificialperson, selectRows[0]);
                    }
                    // 联系人
                    Object linkman = supplierInfo.get("linkman");
                    if (linkman != null) {
                        this.getModel().setValue("jrx_dflinkman", linkman, selectRows[0]);
                    }
                    // 电话
                    Object bizpartner_phone = supplierInfo.get("bizpartner_phone");
                    if (bizpartner_phone != null) {
                        this.getModel().setValue("jrx_dfphone", bizpartner_phone, selectRows[0]);
                    }
                    // 地址
                    Object bizpartner_address = supplierInfo.get("bizpartner_address");
                    if (bizpartner_address != null) {
                        this.getModel().setValue("jrx_dfaddress", bizpartner_address, selectRows[0]);
                    }
                    // 邮箱
                    Object postal_code = supplierInfo.get("postal_code");
                    if (postal_code != null) {
                        this.getModel().setValue("jrx_dfmailbox", postal_code, selectRows[0]);
                    }
                    // 企业性质
                    DynamicObject enterpriseline = supplierInfo.getDynamicObject("jrx_enterpriseline");
                    if (enterpriseline != null) {
                        this.getModel().setValue("jrx_qiyehauxin", enterpriseline.get("name"), selectRows[0]);
                    }

                    // 将供应商以及客户信息传入
                    this.getModel().setValue("jrx_suppliernumber", supplierInfo);
                }
            }

        }
        // Each selected row's string form is appended with a trailing comma, and the last comma is
        // then removed. Two rows give "r1,r2".
        if ("participant".equals(actionId)) {//合同审批单表单
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            StringBuffer stringBuffer = new StringBuffer();
            if (li != null) {
                for (ListSelectedRow Pk : li) {
                    stringBuffer.append(Pk);
                    stringBuffer.append(",");
                }
                StringBuffer purchasenumpk = stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                this.getModel().setValue("jrx_nodeparticipant", purchasenumpk.toString());
            }
        }
        // The multi-select purchase request picker returns here. Each selection loads its bill so
        // that bill numbers and primary keys build two parallel comma lists: picks 11 and 12 with
        // numbers P1 and P2 give "P1,P2" and "11,12".
        if (actionId.equals("jrx_purreqbillf7") && returnData != null) {//采购申请单返回
            StringBuffer stringBuffer = new StringBuffer();
            StringBuffer BillPk = new StringBuffer();

            ListSelectedRowCollection seleectli = (ListSelectedRowCollection) returnData;
            if (seleectli != null) {
                for (ListSelectedRow listSelectedRow : seleectli) {
                    BillPk.append(listSelectedRow.getPrimaryKeyValue().toString()).append(",");
                    DynamicObject purreqbillf7 = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "jrx_purreqbillf7");
                    stringBuffer.append(purreqbillf7.get("billno"));
                    stringBuffer.append(",");
                }
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                this.getModel().setValue("jrx_purchasenum", stringBuffer.toString());

                BillPk.deleteCharAt(BillPk.length() - 1);
                this.getModel().setValue("jrx_purchasenumpk", BillPk);
            }
        }

        // Only the first selected sourcing bill is used. Its number goes to jrx_selectway, which
        // the jrx_buttonap click later uses to find it again.
        if (actionId.equals("jrx_findsourcef7") && returnData != null) {//采购寻源单
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            Object liPk = li.getPrimaryKeyValues()[0];
            DynamicObject findsourcef7 = BusinessDataServiceHelper.loadSingle(liPk, "jrx_findsourcef7");
            if (findsourcef7 != null) {
                this.getModel().setValue("jrx_selectway", findsourcef7.get("number"));
                Object purway = findsourcef7.get("jrx_purway");
                if (purway != null && purway != "") {
                    this.getModel().setValue("jrx_selectfs", purway);
                }
                // The purchase type is mapped to jrx_basort: A becomes F, B becomes G, C becomes
                // E, and any other non-empty value writes "". Value E later makes click and
                // billListSelect open the asset purchase request form.
                Object purtype = findsourcef7.get("jrx_purtype");
                if (purtype != null && purtype != "") {
                    String type = "";
                    if (purtype.equals("A")) {
                        type = "F";
                    } else if (purtype.equals("B")) {
                        type = "G";
                    } else if (purtype.equals("C")) {
                        type = "E";
                    }
                    this.getModel().setValue("jrx_basort", type);
                }
                Object purreq = findsourcef7.get("jrx_purreq");
                // A present request reference overwrites whatever jrx_purchasenum held before,
                // including a list built by the purchase request picker.
                if (purreq != null) {
                    this.getModel().setValue("jrx_purchasenum", purreq);
                }
            }
        }
        // The first bill chosen from the filtered purchase request list opens view-only in a new
        // main tab. Its form depends on jrx_basort, in the same way as the jrx_lookpurchasing
        // click.
        if ("billListSelect".equals(actionId)) {
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            if (li != null) {
                Object basort = this.getModel().getValue("jrx_basort");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(li.get(0).getPrimaryKeyValue());
                if ("E".equals(basort)) {
                    billShowParameter.setFormId("jrx_assetpurreqbill");
                } else {
                    billShowParameter.setFormId("jrx_purreqbill");
                }
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(billShowParameter);
            }
        }
        // The first approval bill chosen from the list opened by jrx_opencontract is shown through
        // showbill.
        if ("capproval".equals(actionId)) {//合同审批单，查看合同
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            if (li != null) {
                showbill(li.get(0).getPrimaryKeyValue().toString(), "jrx_capproval");
            }
        }
    }

    /**
     * Each key registered here has a branch in click. Hyperlink listeners cover exactly the three
     * entries filled by record, whose number columns hyperLinkClick handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("jrx_buttonap");
        this.addClickListeners("jrx_lookpurchasing");

        BasedataEdit csno = (BasedataEdit) this.getControl("jrx_csort");
        if (csno != null) {
            // After a contract type is picked, tabEntry runs and then countNoTaxAmount, so the
            // panels, cleared groups and A/P ratio follow the new type's attributes in that order.
            csno.addAfterF7SelectListener(event -> {
                tabEntry();
                countNoTaxAmount();
            });
        }

        BasedataEdit itemclassfield = (BasedataEdit) this.getControl("jrx_itemclassfield");
        // This makes beforeF7Select run before the customer/supplier picker opens, so its result
        // comes back through closedCallBack with a known action id.
        itemclassfield.addBeforeF7SelectListener(this);
        // These two fields act as buttons: clicking them opens the sourcing picker and the
        // multi-select purchase request picker.
        this.addClickListeners("jrx_selectway");
        this.addClickListeners("jrx_purchasenum");
        this.addClickListeners("jrx_opencontract");//打开合同
        //发票信息
        EntryGrid invoiceapplyent = (EntryGrid) this.getControl("jrx_invoiceapplyent");
        invoiceapplyent.addHyperClickListener(this);
        //票据信息
        EntryGrid billinfoent = (EntryGrid) this.getControl("jrx_billinfoent");
        billinfoent.addHyperClickListener(this);
        //财务验收单
        EntryGrid incomeitement = (EntryGrid) this.getControl("jrx_incomeitement");
        incomeitement.addHyperClickListener(this);
    }

    /**
     * On a new bill, the department comes from the default sign person in the same way
     * propertyChanged does it. The two supplementary fields start hidden and optional, matching
     * the state for contract types other than 02 and 03.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_signperson");
        if (user != null) {
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
            DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : obj_dept) {
                DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                this.getModel().setValue("jrx_department", Obj_dept);
            }
        }
        getView().setVisible(false, "jrx_combofield1");
        getView().setVisible(false, "jrx_supplementaryagreeme");
        FieldEdit edit = (FieldEdit) this.getView().getControl("jrx_combofield1");
        FieldEdit sedit = (FieldEdit) this.getView().getControl("jrx_supplementaryagreeme");
        edit.setMustInput(false);
        sedit.setMustInput(false);
    }

    /**
     * The handler checks the clicked control's key. showParameter is shared by the branches that
     * open list forms.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        ListShowParameter showParameter;
        // The sourcing bill is looked up by the number stored in jrx_selectway and opened modal
        // and view-only by its primary key. If no bill matches, jrx_basort is cleared and a tip is
        // shown; an empty number shows only the tip.
        if (key.equals("jrx_buttonap")) {
            String selectway = (String) this.getModel().getValue("jrx_selectway");
            if (selectway != null && selectway != "") {
                QFilter qFilter = new QFilter("number", "=", selectway);
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_findsourcef7", "id", new QFilter[]{qFilter});
                if (loadSingle != null) {
                    //采购寻源单
                    Object pkValue = loadSingle.getPkValue();
                    if (pkValue != null) {
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setPkId(pkValue);
                        billShowParameter.setFormId("jrx_purfindsourcebill");
                        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        billShowParameter.setStatus(OperationStatus.VIEW);
                        getView().showForm(billShowParameter);
                    }
                } else {
                    this.getModel().setValue("jrx_basort", null);
                    this.getView().showTipNotification("未查找到采购寻源单!");
                }
            } else {
                this.getView().showTipNotification("未查找到采购寻源单!");
            }
        }
        // jrx_basort "E" selects the asset purchase request form; anything else selects the
        // ordinary one. A comma in jrx_purchasenum opens a list filtered to those bill numbers, so
        // "P1,P2" lists P1 and P2. A single number opens that bill directly, and a null number
        // does nothing.
        if (key.equals("jrx_lookpurchasing")) {
            Object basort = this.getModel().getValue("jrx_basort");
            String type = null;
            if ("E".equals(basort)) {
                type = "jrx_assetpurreqbill";
            } else {
                type = "jrx_purreqbill";
            }
            String purchasenum = (String) this.getModel().getValue("jrx_purchasenum");
            if (purchasenum != null) {
                if (purchasenum.contains(",")) {
                    showParameter = ShowFormHelper.createShowListForm(type, false);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "billListSelect"));
                    String purchasenumpk = (String) this.getModel().getValue("jrx_purchasenumpk");
                    String[] split = purchasenum.split(",");
                    QFilter qFilter = new QFilter("billno", "in", split);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    this.getView().showForm(showParameter);
                } else {
                    // A single number must match a bill in the chosen form type; otherwise only a
                    // tip is shown.
                    QFilter qFilter = new QFilter("billno", "=", purchasenum);
                    DynamicObject purreqbillf7 = BusinessDataServiceHelper.loadSingle(type, "id", qFilter.toArray());
                    if (purreqbillf7 != null) {
                        //采购申请单
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setPkId(purreqbillf7.getPkValue());
                        billShowParameter.setFormId(type);
                        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        billShowParameter.setStatus(OperationStatus.VIEW);
                        getView().showForm(billShowParameter);
                    } else {
                        this.getView().showTipNotification("未查到采购申请单！");
                    }
                }
            }
        }

        if (key.equals("jrx_selectway")) {
            showParameter = ShowFormHelper.createShowListForm("jrx_findsourcef7", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_findsourcef7"));
            this.getView().showForm(showParameter);
        }
        if (key.equals("jrx_purchasenum")) {
            // The second argument turns on multi-select here, while the sourcing list above allows
            // one pick; the callback branches rely on this.
            showParameter = ShowFormHelper.createShowListForm("jrx_purreqbillf7", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbillf7"));
            this.getView().showForm(showParameter);
        }
        // jrx_cano may hold several approval numbers separated by commas. The list is filtered to
        // them, and the pick returns under "capproval". An empty value shows a tip instead.
        if ("jrx_opencontract".equals(key)) {//打开合同审批单
            String number = (String) this.getModel().getValue("jrx_cano");
            if (!StringUtils.isEmpty(number)) {
                String[] split = number.split(",");
                showParameter = ShowFormHelper.createShowListForm("jrx_capproval", false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "capproval"));
                QFilter qFilter = new QFilter("billno", "in", split);
                showParameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification("合同不存在于合同审批单!");
            }


        }
    }

    /**
     * 清除对应控件数据
     *
     * @param information 清空数据集合
     * @param index       对方信息分录行号
     */
    private void clearInformation(String[] information, int index) {
        // Nulls all thirteen counterparty fields in the given row. It is used both before
        // refilling the row from a pick and when the row's customer/supplier reference is emptied.
        for (int i = 0; i < information.length; i++) {
            this.getModel().setValue(information[i], null, index);
        }
    }

    /**
     * 对方信息F7弹出前，按客户/供应商设置回调标识
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the counterparty reference field gets a callback. The list's form id decides
        // between "bd_customers" and "bd_suppliers", and any other form id gets none.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (name.equals("jrx_itemclassfield")) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            if (formShowParameter != null) {
                String billFormId = formShowParameter.getBillFormId();
                if (billFormId.equals("bd_customer")) {
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_customers"));
                }
                if (billFormId.equals("bd_supplier")) {
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_suppliers"));
                }
            }
        }
    }


    /**
     * 合同单的导入
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        e.getSourceData();
    }

    /**
     * The clicked number is looked up by billno in the matching bill type, and only the id is
     * fetched before showbill opens it. A number with no matching bill does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        IDataModel model = this.getModel();
        if ("jrx_invoicenumber".equals(fieldName)) {//发票号
            // 获取需要打开的票据信息
            Object invoicenumber = model.getValue("jrx_invoicenumber", rowIndex);
            QFilter filter = new QFilter("billno", "=", invoicenumber);    //编号id
            DynamicObject invoiceapply = QueryServiceHelper.queryOne("jrx_invoiceapply", "id", filter.toArray());
            if (invoiceapply != null) {
                this.showbill(invoiceapply.getString("id"), "jrx_invoiceapply");
            }
        } else if ("jrx_billinfonumber".equals(fieldName)) {//票据信息
            Object invoicenumber = model.getValue("jrx_billinfonumber", rowIndex);
            QFilter filter = new QFilter("billno", "=", invoicenumber);    //编号id
            DynamicObject billinfo = QueryServiceHelper.queryOne("jrx_billinfo", "id", filter.toArray());
            if (billinfo != null) {
                this.showbill(billinfo.getString("id"), "jrx_billinfo");
            }
        } else if ("jrx_incomeitemnumber".equals(fieldName)) {//财务验收单
            Object invoicenumber = model.getValue("jrx_incomeitemnumber", rowIndex);
            QFilter filter = new QFilter("billno", "=", invoicenumber);    //编号id
            DynamicObject incomeitem = QueryServiceHelper.queryOne("jrx_incomeitem", "id", filter.toArray());
            if (incomeitem != null) {
                this.showbill(incomeitem.getString("id"), "jrx_incomeitem");
            } else {
                // Income-item rows and purchase-acceptance rows share this entry, so a number not
                // found as an income item is tried as an acceptance bill with the same filter.
                DynamicObject jrx_puracceptbill = QueryServiceHelper.queryOne("jrx_puracceptbill", "id", filter.toArray());
                if (jrx_puracceptbill != null) {
                    this.showbill(jrx_puracceptbill.getString("id"), "jrx_puracceptbill");
                }
            }
        }
    }

    /**
     * Opens the given bill by primary key in a new main tab, view-only. It is shared by the
     * hyperlink handler and the approval-bill callback.
     */
    private void showbill(String id, String type) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(id);
        billShowParameter.setFormId(type);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(billShowParameter);
    }


}
