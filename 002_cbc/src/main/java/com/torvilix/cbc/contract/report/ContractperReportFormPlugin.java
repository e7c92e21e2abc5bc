/*
 * Builds a contract execution report in the jrx_entryentity grid when jrx_btnquery is clicked,
 * using the same sign-date and organisation filter as the contract list report. For each
 * jrx_contractinfo record found, query() copies the header fields. When the counterparty is a
 * customer, it also scans that contract's jrx_invoiceapply records with status C to derive the
 * first and last invoicing dates and the executed and unexecuted quantity and amount. Other
 * contracts keep the default unexecuted quantity of 1 and get no invoicing data.
 */
package com.torvilix.cbc.contract.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.math.BigInteger;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContractperReportFormPlugin extends AbstractFormPlugin {
    public String billpk = "jrx_contractinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("jrx_btnquery");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        if ("jrx_btnquery".equals(btn.getKey())) {
            this.query();
        }
    }

    private void query() {
        IDataModel model = this.getModel();
        model.deleteEntryData("jrx_entryentity");
        DynamicObjectCollection query = QueryServiceHelper.query(billpk, this.getQueryFields(), this.getQFilter().toArray());
        for (DynamicObject item : query) {
            int row = model.createNewEntryRow("jrx_entryentity");
            // Holds the latest invoicing date of this contract only; it is declared per row so one
            // contract's date never carries into the next, and it stays null when no invoices are
            // scanned.
            Date lastdate = null;
            model.setValue("jrx_billid", item.get("id"), row);//合同ID
            model.setValue("jrx_jczltype", item.get("jrx_oppositentry.jrx_jczltype"), row);//基础资料类型
            // Set before the customer check so every row has a value; the customer branch may
            // overwrite it.
            model.setValue("jrx_unexecutedqty", 1, row);//默认未执行合同数量为1
            // A zero counterparty id means there is no counterparty, so the row gets neither the
            // counterparty nor any invoice figures.
            if(item.getLong("jrx_oppositentry.jrx_itemclassfield") != 0) {
                model.setValue("jrx_itemclassfield", item.get("jrx_oppositentry.jrx_itemclassfield"), row);//对方名称
                //若基础资料类型为 客户
                if("bd_customer".equals(item.get("jrx_oppositentry.jrx_jczltype"))){
                    DynamicObject itemclassfield = (DynamicObject) model.getValue("jrx_itemclassfield",row);
                    //开票申请过滤条件
                    QFilter filter = new QFilter("jrx_contractnubers","=",item.get("number"));
                    filter.and("billstatus", "=", "C");
                    DynamicObjectCollection invoiceapply = QueryServiceHelper.query("jrx_invoiceapply", "jrx_amountinvoiced,jrx_applicationdate", filter.toArray());
                    // max starts at zero and keeps the largest single jrx_amountinvoiced, not
                    // their sum. date keeps the earliest application date and lastdate the latest.
                    // With no invoices the executed amount is zero and both dates stay null.
                    BigDecimal max = new BigDecimal(BigInteger.ZERO);
                    Date date = null;
                    for (DynamicObject inv : invoiceapply) {
                        if(inv.getBigDecimal("jrx_amountinvoiced")!=null && max.compareTo(inv.getBigDecimal("jrx_amountinvoiced")) == -1){
                            max = inv.getBigDecimal("jrx_amountinvoiced");
                        }
                        if(inv.getDate("jrx_applicationdate")!=null && (date==null || date.compareTo(inv.getDate("jrx_applicationdate"))==1)){
                            date = inv.getDate("jrx_applicationdate");
                        }
                        if(inv.getDate("jrx_applicationdate")!=null && (lastdate==null || lastdate.compareTo(inv.getDate("jrx_applicationdate"))<0)){
                            lastdate = inv.getDate("jrx_applicationdate");
                        }
                    }
                    model.setValue("jrx_firstinvoicingdate", date, row);//首次开票日期
                    //如果合同总金额不为0
                    if(item.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO)) != 0){
                        // The quotient takes max's scale and is rounded up. For example, 3000.00
                        // over 10000.00 gives 0.30 executed and 0.70 unexecuted, while 3000 at
                        // scale 0 over 10000.00 gives 1. A zero total skips the division and
                        // reports nothing executed.
                        BigDecimal executedqty = max.divide(item.getBigDecimal("jrx_cstax"),RoundingMode.CEILING);
                        model.setValue("jrx_executedqty", executedqty, row);//已执行合同数量
                        model.setValue("jrx_unexecutedqty", new BigDecimal(1).subtract(executedqty), row);
                    }else {
                        model.setValue("jrx_executedqty", 0,row);//已执行合同数量
                        model.setValue("jrx_unexecutedqty", 1,row);
                    }

                    model.setValue("jrx_executedamount", max, row);//已执行合同金额
                    // The unexecuted amount is the total minus the largest invoice amount; for
                    // example, 10000 minus 3000 gives 7000.
                    model.setValue("jrx_unexecutedamount", item.getBigDecimal("jrx_cstax").subtract(max), row);//未执行合同金额
                }
            }
            model.setValue("jrx_signdate", item.get("jrx_signdate"), row);//签约时间
            model.setValue("jrx_name", item.get("name"), row);//合同名称
            model.setValue("jrx_cstax", item.get("jrx_cstax"), row);//合同含税总金额
            model.setValue("jrx_csnotax", item.get("jrx_csnotax"), row);//合同不含税总金额
            model.setValue("jrx_billno", item.get("number"), row);//合同编号
            model.setValue("jrx_csort", item.get("jrx_csort"), row);//合同分类
            model.setValue("jrx_status", item.get("status"), row);//合同状态
            model.setValue("jrx_edate", item.get("jrx_edate"), row);//合同结束时间
            // Set outside the customer branch, so rows that are not for customers get a null last
            // invoicing date.
            model.setValue("jrx_endinvoicingdate", lastdate, row);//末次开票日期
        }
    }



    /**
     * 获取查询条件
     */
    private QFilter getQFilter() {
        IDataModel model = this.getModel();
        Date startdate = (Date) model.getValue("jrx_startdate");//开始日期
        Date enddate = (Date) model.getValue("jrx_enddate");//结束日期
        DynamicObject createorg = (DynamicObject) model.getValue("jrx_orgfield");//所属组织
        QFilter filter = new QFilter("id", "!=", 1L);//默认过滤条件
        if (startdate != null) {
            filter.and(new QFilter("jrx_signdate", ">=", startdate));//签约日期
        }
        if (enddate != null) {
            filter.and(new QFilter("jrx_signdate", "<=", enddate));//签约日期
        }
        if (createorg != null) {
            filter.and(new QFilter("createorg", "=", createorg.getPkValue()));//组织
        }
        return filter;
    }

    /**
     * 要查询的字段
     */
    private String getQueryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("id,") //单据ID
                .append("jrx_signdate,")//签约时间
                .append("name,") //合同名称
                .append("jrx_cstax,") //合同含税总金额
                .append("jrx_csnotax,")//合同不含税总金额
                .append("number,")//合同编号
                .append("jrx_csort,")//合同分类
                .append("status,")//合同状态
                .append("jrx_edate,")//合同结束时间
                .append("jrx_oppositentry.jrx_jczltype,")//基础资料类型
                .append("jrx_oppositentry.jrx_itemclassfield");//对方单位
        return sb.toString();
    }
}
