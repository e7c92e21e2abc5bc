/*
 * Drives a query form that lists category-02 contracts with their invoiced totals. On new data and
 * on reset, the date range is set from the formatted current date, with "-01-01" and "-12-31"
 * appended. Reset also clears the supplier and the result grid. The query button rebuilds
 * jrx_entryentity: getQFilter turns the supplier and date fields into a contract filter, and
 * getQueryFields picks the columns. Each contract row whose counterparty is a supplier with
 * enterprise line number 1 or 2 becomes a grid row. That row holds the contract, its amount, the
 * supplier, and the summed invoice amount from getInvoice.
 */
package com.torvilix.cbc.supplier.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:供应商函证设置
 */
public class SupplierMessageFormPlugin extends AbstractFormPlugin {
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners("jrx_btnquery");
    this.addClickListeners("jrx_reset");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    Date date = new Date();
    // The output of the CBDUtils.sDate formatter is used as the shared prefix of both range dates.
    SimpleDateFormat sdate = CBDUtils.sDate;
    String format = sdate.format(date);
    this.getModel().setValue("jrx_bdate", format + "-01-01");
    this.getModel().setValue("jrx_edate", format + "-12-31");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    // Both registered keys are handled as Button controls here.
    Button btn = (Button) evt.getSource();
    IDataModel model = this.getModel();
    if ("jrx_btnquery".equals(btn.getKey())) {
      query();
    } else if ("jrx_reset".equals(btn.getKey())) {
      // Reset clears the results and the supplier, then restores the same default range as
      // afterCreateNewData.
      model.deleteEntryData("jrx_entryentity");
      model.setValue("jrx_supplier", null);
      Date date = new Date();
      SimpleDateFormat sdate = CBDUtils.sDate;
      String format = sdate.format(date);
      this.getModel().setValue("jrx_bdate", format + "-01-01");
      this.getModel().setValue("jrx_edate", format + "-12-31");
    }
  }

  /**
   * 合同信息查询
   */
  private void query() {
    IDataModel model = this.getModel();
    // Old rows are removed first, so each query replaces the results rather than adding to them.
    model.deleteEntryData("jrx_entryentity");

    //合同信息查询
    DynamicObjectCollection query = QueryServiceHelper.query("jrx_contractinfo", getQueryFields(), getQFilter().toArray());
    // 数据填充
    for (DynamicObject item : query) {
      // Rows without a counterparty value are skipped without a supplier lookup.
      if(item.get("jrx_oppositentry.jrx_itemclassfield") != null) {
        QFilter filter = new QFilter("id", "=", item.get("jrx_oppositentry.jrx_itemclassfield"));
        // Because the enterprise line number must be "1" or "2", loadSingle returns null for any
        // other supplier, and no row is added for it.
        filter.and("jrx_enterpriseline.number", "in", new String[]{"1", "2"});
        //供应商查询
        DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id,jrx_enterpriseline", filter.toArray());
        if (bd_supplier != null) {
          int row = model.createNewEntryRow("jrx_entryentity");
          this.getModel().setValue("jrx_contractinfo", item.get("id"), row);
          this.getModel().setValue("jrx_money", item.get("jrx_cstax"), row);
          // The invoiced total costs one extra query per added row.
          this.getModel().setValue("jrx_invoice", getInvoice(item.getString("id")), row);
          this.getModel().setValue("jrx_supplierfield", item.get("jrx_oppositentry.jrx_itemclassfield"), row);
        }
      }
    }
  }

  /**
   * 获取查询条件
   */
  private QFilter getQFilter() {
    //供应商
    IDataModel model = this.getModel();
    DynamicObject supplier =  (DynamicObject) model.getValue("jrx_supplier");

    //合同分类：02
    QFilter filter = new QFilter("jrx_csort.number","in","02");

    //供应商建立筛选条件
    if(supplier != null){
      // Applied only when a supplier is chosen; with no supplier, contracts of every supplier
      // pass.
      QFilter supplierfilter = new QFilter("jrx_sno.id","in", supplier.getPkValue());
      filter.and(supplierfilter);
    }

    //签订开始日期
    Date bdate = (Date) this.getModel().getValue("jrx_bdate");
    // Both bounds are turned into strings by sdfDate before they are compared with jrx_signdate.
    // Each bound applies only when it is set, so a null start leaves the range open below.
    SimpleDateFormat sdfdate = CBDUtils.sdfDate;
    if( bdate != null) {
      filter.and("jrx_signdate",">=",sdfdate.format(bdate));
    }

    //签订结束日期
    Date edate = (Date) this.getModel().getValue("jrx_edate");
    if( edate != null ){
      filter.and("jrx_signdate","<=",sdfdate.format(edate));
    }

    return filter;
  }

  /**
   * 查询字段
   */
  private String getQueryFields() {
    // Yields "id,jrx_cstax,jrx_sno,jrx_oppositentry.jrx_itemclassfield"; query reads id, jrx_cstax
    // and the counterparty field back from each row.
    StringBuilder sb = new StringBuilder();
    sb.append("id,");
    sb.append("jrx_cstax,");
    sb.append("jrx_sno,");
    sb.append("jrx_oppositentry.jrx_itemclassfield");
    return sb.toString();
  }

  /**
   * 查询合同单下，已提供发票金额
   */
  private BigDecimal getInvoice( String id ){
    //发票信息查询
    QFilter filter = new QFilter("jrx_cno.id","=",id);
    // Of the selected fields, only jrx_bsum is used.
    DynamicObjectCollection query = QueryServiceHelper.query("jrx_billinfo", "id,billno,jrx_bsum", filter.toArray());

    //统计
    BigDecimal sum = new BigDecimal(BigInteger.ZERO);
    for( DynamicObject billinfo : query){
      sum = sum.add(billinfo.getBigDecimal("jrx_bsum"));
    }
    return sum;
  }

}
