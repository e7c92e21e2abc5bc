/*
 * Acts on purchase acceptance bills for two operations. On audit, endOperationTransaction builds
 * asset records through createcard. afterExecuteOperationTransaction then reloads each bill, sets
 * jrx_executestatus "D" on every purchase request whose billno appears in its material rows, and
 * marks the bill jrx_goout. On materialsup, it fills each material row's model and unit from the
 * matching purchase request row. createcard reads the entities passed to the hook, so it depends
 * on the field keys listed in onPreparePropertys, while the other paths reload bills from the
 * database.
 */
package com.torvilix.cbc.accept.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AcceptOp extends AbstractOperationServicePlugIn {
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] data = e.getDataEntities();
    String key = e.getOperationKey();
    if ("audit".equals(key))
      createcard(data); 
  }
  
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    super.afterExecuteOperationTransaction(e);
    String key = e.getOperationKey();
    DynamicObject[] data = e.getDataEntities();
    if ("audit".equals(key)) {
      for (int h = 0; h < data.length; h++) {
        DynamicObject accept = data[h];
        // The bill is reloaded by id so that the whole bill, with every material row, is present
        // rather than only the prepared fields.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(accept
            .get("id"), "jrx_puracceptbill");
        DynamicObjectCollection entrycol = obj.getDynamicObjectCollection("jrx_materialentity");
        for (int i = 0; i < entrycol.size(); i++) {
          DynamicObject entry = entrycol.get(i);
          Object purreq = entry.get("jrx_purreq");
          // Purchase requests are matched by bill number, and none, one or several may match. A
          // request named by several rows is updated once per row.
          QFilter filter = new QFilter("billno", "=", purreq);
          DynamicObject[] load = BusinessDataServiceHelper.load("jrx_purreqbill", "id", new QFilter[] { filter });
          for (int j = 0; j < load.length; j++) {
            DynamicObject purreqinfo = load[j];
            // load fetched only the id, so each request is loaded in full before it is changed and
            // saved.
            DynamicObject purinfo = BusinessDataServiceHelper.loadSingle(purreqinfo
                .get("id"), "jrx_purreqbill");
            purinfo.set("jrx_executestatus", "D");
            SaveServiceHelper.save(new DynamicObject[] { purinfo });
          } 
        } 
        obj.set("jrx_goout", true);
        SaveServiceHelper.save(new DynamicObject[] { obj });
      } 
      // Audit and materialsup are exclusive, and returning here skips the second check.
      return;
    } 
    if ("materialsup".equals(key))
      for (int i = 0, length = data.length; i < length; i++) {
        DynamicObject da = data[i];
        DynamicObject puracceptbill = BusinessDataServiceHelper.loadSingle(da.get("id"), "jrx_puracceptbill");
        DynamicObjectCollection materialentity = puracceptbill.getDynamicObjectCollection("jrx_materialentity");
        for (DynamicObject mat : materialentity) {
          // Rows with no request number or no material are left unchanged.
          if (!StringUtils.isEmpty(mat.getString("jrx_purreq")) && mat.getDynamicObject("jrx_materialname") != null) {
            QFilter filter = new QFilter("billno", "=", mat.getString("jrx_purreq"));
            // The material is matched by its name text, not its id. The filter on the entry field
            // makes queryOne return that row's model and unit, and only one result row is used.
            filter.and("jrx_materialentity.jrx_materialname", "=", mat.getDynamicObject("jrx_materialname").getString("name"));
            DynamicObject purreqbill = QueryServiceHelper.queryOne("jrx_purreqbill", "billno,jrx_materialentity.jrx_materialname,jrx_materialentity.jrx_model,jrx_materialentity.jrx_unit", filter.toArray());
            if (purreqbill != null) {
              mat.set("jrx_model", purreqbill.get("jrx_materialentity.jrx_model"));
              mat.set("jrx_unit", purreqbill.get("jrx_materialentity.jrx_unit"));
            } 
          } 
        } 
        // The bill is saved even when no row was changed.
        SaveServiceHelper.save(new DynamicObject[] { puracceptbill });
      }  
  }
  
  private void createcard(DynamicObject[] data) {
    for (int i = 0; i < data.length; i++) {
      DynamicObject da = data[i];
      // Only bills whose jrx_purtype is "C" produce cards or certificates; all other bills are
      // left untouched.
      if ("C".equals(da.get("jrx_purtype"))) {
        DynamicObjectCollection materialentity = da.getDynamicObjectCollection("jrx_materialentity");
        DynamicObject assetscertificate = null;
        for (DynamicObject matr : materialentity) {
          // Tangible assets get a card; intangible ones are collected into one certificate
          if ("B".equals(matr.get("jrx_purusetype")) || (matr
              .getDynamicObject("jrx_assetclass") != null && 
              !"\u65e0\u5f62\u8d44\u4ea7".equals(matr.getDynamicObject("jrx_assetclass").getString("name")))) {
            // For example, a row with jrx_purusetype "A" and an asset class whose name differs
            // from the literal in the test above gets a card here with jrx_investment "1". A row
            // with neither "A" nor "B" and no asset class matches neither branch and is skipped.
            DynamicObject assetscards = BusinessDataServiceHelper.newDynamicObject("jrx_assetscards");
            assetscards.set("jrx_category", matr.get("jrx_assetclass"));
            assetscards.set("jrx_sequence", matr.get("jrx_serial"));
            assetscards.set("jrx_model", matr.get("jrx_model"));
            assetscards.set("jrx_company", matr.get("jrx_unit"));
            assetscards.set("jrx_contractbillno", da.get("jrx_contractinfo"));
            if ("A".equals(matr.get("jrx_purusetype"))) {
              assetscards.set("jrx_investment", "1");
            } else if ("B".equals(matr.get("jrx_purusetype"))) {
              assetscards.set("jrx_investment", "2");
            } 
            // The supplier is found by name in bd_supplier. With an empty name or no match,
            // jrx_supplier stays unset, and only one row is used if names repeat.
            if (!StringUtils.isEmpty(da.getString("jrx_suppliername"))) {
              QFilter supqf = new QFilter("name", "=", da.get("jrx_suppliername"));
              DynamicObject supp = QueryServiceHelper.queryOne("bd_supplier", "id", supqf.toArray());
              if (supp != null)
                assetscards.set("jrx_supplier", supp.get("id")); 
            } 
            assetscards.set("name", matr.get("jrx_materialnametext"));
            assetscards.set("jrx_assetclass", matr.getDynamicObject("jrx_assetclass"));
            // The acceptance date is the time of the audit, not a date taken from the bill.
            assetscards.set("jrx_acceptancedate", new Date());
            assetscards.set("jrx_originalvalue", matr.get("jrx_materialprice"));
            assetscards.set("status", "A");
            assetscards.set("enable", "1");
            assetscards.set("jrx_enable", "4");
            assetscards.set("jrx_classification", "2");
            // The number is drawn after the fields are set, so a coding rule that uses them can
            // see them; no org id is passed.
            String newNum = CodeRuleServiceHelper.getNumber("jrx_assetscards", assetscards, null);
            assetscards.set("number", newNum);
            assetscards.set("jrx_createorg", da.get("org"));
            SaveServiceHelper.save(new DynamicObject[] { assetscards });
            // The bill itself is saved once per card row, each time with jrx_ifproduce true.
            da.set("jrx_ifproduce", true);
            SaveServiceHelper.save(new DynamicObject[] { da });
            // continue sends each row to at most one branch, so a row never gets both a card and a
            // certificate line.
            continue;
          } 
          if ("A".equals(matr.get("jrx_purusetype")) || (matr
              .getDynamicObject("jrx_assetclass") != null && 
              "\u65e0\u5f62\u8d44\u4ea7".equals(matr.getDynamicObject("jrx_assetclass").getString("name")))) {
            // One certificate is created on the first matching row and shared by all later
            // matching rows in the same bill. For example, three rows with two matching give one
            // certificate with two jrx_detail lines.
            if (assetscertificate == null) {
              assetscertificate = BusinessDataServiceHelper.newDynamicObject("jrx_assetscertificate");
              assetscertificate.set("billstatus", "A");
              assetscertificate.set("jrx_propertytype", "B");
              assetscertificate.set("jrx_propertyuse", "B");
              assetscertificate.set("creator", da.get("jrx_purcreator"));
              assetscertificate.set("jrx_applyorg", da.get("jrx_purreqorg"));
              assetscertificate.set("jrx_puracceptbill", da.get("billno"));
              assetscertificate.set("jrx_puracceptbillf7", da.get("id"));
              // The certificate's number is taken once, at creation, before any detail line is
              // added.
              String newNum = CodeRuleServiceHelper.getNumber("jrx_assetscertificate", assetscertificate, null);
              assetscertificate.set("billno", newNum);
            } 
            DynamicObjectCollection detail = assetscertificate.getDynamicObjectCollection("jrx_detail");
            DynamicObject addNew = detail.addNew();
            addNew.set("jrx_serialent", matr.get("jrx_serial"));
            addNew.set("jrx_aseetname", matr.get("jrx_materialnametext"));
            addNew.set("jrx_contractinfo", da.get("jrx_contractinfo"));
            continue;
          } 
        } 
        // The certificate is saved once, after all rows. It stays null, and nothing is saved, when
        // no row matched this branch.
        if (assetscertificate != null)
          SaveServiceHelper.save(new DynamicObject[] { assetscertificate }); 
      } 
    } 
  }
  
  /**
   * createcard reads the entities handed to the hook, so any field it starts reading must be added
   * to this list to be loaded.
   */
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("jrx_cno");
    fieldKeys.add("org");
    fieldKeys.add("billno");
    fieldKeys.add("jrx_purcreator");
    fieldKeys.add("jrx_purreqorg");
    fieldKeys.add("jrx_contractinfo");
    fieldKeys.add("jrx_ifproduce");
    fieldKeys.add("jrx_suppliername");
    fieldKeys.add("jrx_purreq");
    fieldKeys.add("jrx_purtype");
    fieldKeys.add("jrx_materialentity");
    fieldKeys.add("jrx_materialname");
    fieldKeys.add("jrx_serial");
    fieldKeys.add("jrx_model");
    fieldKeys.add("jrx_unit");
    fieldKeys.add("jrx_materialqty");
    fieldKeys.add("jrx_materialprice");
    fieldKeys.add("jrx_materialamount");
    fieldKeys.add("jrx_useplace");
    fieldKeys.add("jrx_user");
    fieldKeys.add("jrx_manager");
    fieldKeys.add("jrx_assetclass");
    fieldKeys.add("jrx_investment");
    fieldKeys.add("jrx_purchaseyy");
    fieldKeys.add("jrx_purusetype");
    fieldKeys.add("jrx_materialnametext");
  }
}
