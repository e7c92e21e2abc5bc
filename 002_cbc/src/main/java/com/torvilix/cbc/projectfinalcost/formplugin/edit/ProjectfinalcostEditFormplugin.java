/*
 * Fills a bill from the project picked in jrx_projectno, and sets the bill's organization when a
 * new bill is created. For a project whose jrx_class is "A", the pick copies contract amounts from
 * jrx_capproval and takes the newest acceptance date from the contract income items. It then
 * rebuilds the jrx_actualbudget and jrx_mandays entries from the project approval's budget and
 * member entries. Finally it totals the members' actual man-days by member type into header
 * fields.
 */
package com.torvilix.cbc.projectfinalcost.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectfinalcostEditFormplugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // The listener runs after a pick in the project lookup and reads the chosen project back
        // from the model rather than from the event.
        BasedataEdit projectno = this.getControl("jrx_projectno");//项目编号
       projectno.addAfterF7SelectListener(event -> {
           DynamicObject pro = (DynamicObject) this.getModel().getValue("jrx_projectno");
           if (pro != null && "A".equals(pro.get("jrx_class"))) {
               QFilter filter = new QFilter("jrx_pnum", "=", pro.getPkValue());
               // jrx_capproval is matched on the project's primary key, and jrx_paymentrate
               // receives the same jrx_csnotax value. With no record, both amounts become zero and
               // jrx_paymentrate is set to null.
               DynamicObject data = BusinessDataServiceHelper.loadSingle("jrx_capproval", "id,jrx_cstax,jrx_csnotax", filter.toArray());
               if (data != null) {
                   this.getModel().setValue("jrx_cstax", data.get("jrx_cstax"));//合同有税额
                   this.getModel().setValue("jrx_csnotax", data.get("jrx_csnotax"));//合同无税额
                   this.getModel().setValue("jrx_paymentrate", data.get("jrx_csnotax"));//产成总投入
               } else {
                   this.getModel().setValue("jrx_cstax", BigDecimal.ZERO);//合同有税额
                   this.getModel().setValue("jrx_csnotax", BigDecimal.ZERO);//合同无税额
                   this.getModel().setValue("jrx_paymentrate", null);//产成总投入
               }

               // Selects the check dates of income items flagged fk_jrx_ifstop '1' on the
               // project's contracts, newest first, with the project id bound to the ? parameter.
               StringBuffer sql = new StringBuffer("Select ");
               sql.append(" ic.fk_jrx_checkdate as fdate \r\n");
               sql.append(" from tk_jrx_contractinfo ct \r\n");
               sql.append(" inner join  tk_jrx_incomeitem ic on ic.fk_jrx_contractnoid = ct.fid \r\n");
               sql.append(" where ic.fk_jrx_ifstop ='1'  \r\n");
               sql.append(" and ct.fk_jrx_projectno = ? \r\n");
               sql.append(" order by ic.fk_jrx_checkdate desc ");

               String dbRouteKey = pro.getDataEntityType().getDBRouteKey();
               try (DataSet contractRs = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sql.toString(), new String[]{pro.getString("id")})) {
               // Only the first row is read, so jrx_acceptdate gets the latest such date, or null
               // when there is none. Try-with-resources closes the DataSet either way.
               if (contractRs.hasNext()) {
                   Row row = contractRs.next();
                   this.getModel().setValue("jrx_acceptdate", row.getDate("fdate"));
               } else {
                   this.getModel().setValue("jrx_acceptdate", null);
               }
               }

               //预算明细
               filter = new QFilter("jrx_projectno", "=", pro.getString("number"));
               // The approval is found by project number, whereas jrx_capproval above is found by
               // id. This first load fetches only the id, and the full bill is then loaded by
               // primary key so its entries can be read.
               DynamicObject ppObj = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", "id", filter.toArray());

               if (ppObj != null) {
                   ppObj = BusinessDataServiceHelper.loadSingle(ppObj.getPkValue(), "jrx_projectapproval");
                   DynamicObjectCollection eColl = ppObj.getDynamicObjectCollection("jrx_projectbudget");//项目预算
                   // Clearing the entry first means that picking a project again replaces the rows
                   // instead of appending to them.
                   this.getModel().deleteEntryData("jrx_actualbudget");
                   (eColl).forEach(p -> {
                       // Each approval budget line becomes one new row, in the same order.
                       int row = this.getModel().createNewEntryRow("jrx_actualbudget");
                       DynamicObject o = p.getDynamicObject("jrx_subject");
                       BigDecimal yccost = p.getBigDecimal("jrx_developcost");//研发成本
                       BigDecimal sjcost = p.getBigDecimal("jrx_implementcost");//实施成本
                       BigDecimal sum = p.getBigDecimal("jrx_total");//总计
                       this.getModel().setValue("jrx_budgetproject", o, row);
                       this.getModel().setValue("jrx_yfbudgetamt", yccost, row);
                       this.getModel().setValue("jrx_ssbudgetamt", sjcost, row);
                       this.getModel().setValue("jrx_budget", sum, row);
                   });

                   //人员组成
                   DynamicObjectCollection eColl2 = ppObj.getDynamicObjectCollection("jrx_projectmember");//项目人员组成
                   this.getModel().deleteEntryData("jrx_mandays");
                   (eColl2).forEach(p -> {
                       // Member type and planned days are set on every row, while the name and
                       // actual man-days are set only when a member is filled in.
                       int row = this.getModel().createNewEntryRow("jrx_mandays");
                       this.getModel().setValue("jrx_membertype", p.getString("jrx_jobtype"), row);
                       DynamicObject o = p.getDynamicObject("jrx_membername");
                       if (o != null) {
                           this.getModel().setValue("jrx_name", o.getString("name"), row);//姓名

                           DynamicObject ObjectNumber= (DynamicObject) this.getModel().getValue("jrx_projectno");
                           Object object = ObjectNumber.get("number");
                           // Task progress records are matched by project number and by the
                           // member's name, not by user id.
                           QFilter qFilter = new QFilter("jrx_projectinfo.number", "=", object);
                           qFilter.and(new QFilter("jrx_requser.name","=",o.getString("name")));

                           DynamicObject[] load = BusinessDataServiceHelper.load("jrx_taskprogress", "jrx_day", qFilter.toArray());

                           BigDecimal zero = BigDecimal.ZERO;
                           // jrx_actualmandays is set only when at least one record exists, so a
                           // member with none keeps an empty value. Records of 2.5 and 3 days give
                           // 5.5.
                           if (load.length > 0) {
                               for (int i = 0; i < load.length; i++) {
                                   DynamicObject dynamicObject1 = load[i];
                                       BigDecimal bigDecimal = dynamicObject1.getBigDecimal("jrx_day");
                                       zero = zero.add(bigDecimal);
                               }

                               this.getModel().setValue("jrx_actualmandays", zero, row);
                       }
                   }
                       // Planned days are passed as the text value of jrx_memberdays.
                       this.getModel().setValue("jrx_mandaysplan", p.getString("jrx_memberdays"), row);//预估工时
                   });

       } else {
           this.getModel().deleteEntryData("jrx_actualbudget");
           this.getModel().deleteEntryData("jrx_mandays");
           }
           } else {
               this.getModel().setValue("jrx_cstax", BigDecimal.ZERO);//合同有税额
               this.getModel().setValue("jrx_csnotax", BigDecimal.ZERO);//合同无税额
               this.getModel().setValue("jrx_paymentrate", null);//产成总投入
               this.getModel().setValue("jrx_acceptdate", null);
           }

           // The class check is repeated so the totals run after the entries have been rebuilt.
           // Rows of member type "A" add to YanFadata and rows of type "B" add to Shishidata,
           // while any other type is left out.
           if (pro != null && "A".equals(pro.get("jrx_class"))) {
               BigDecimal YanFadata = BigDecimal.ZERO;
               BigDecimal Shishidata = BigDecimal.ZERO;
               DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_mandays");
               for (DynamicObject dynamicObject : entryEntity) {
                   if (dynamicObject.get("jrx_membertype").equals("A")) {
                       //研发人员（人）
                       BigDecimal YF = dynamicObject.getBigDecimal("jrx_actualmandays");
                       YanFadata = YanFadata.add(YF);
                   }

                   if (dynamicObject.get("jrx_membertype").equals("B")) {
                       //实施人员（人）
                       BigDecimal Ss = dynamicObject.getBigDecimal("jrx_actualmandays");
                       Shishidata = Shishidata.add(Ss);
                   }

               }
               // Totals are rounded half up to one decimal, e.g. 12.25 becomes 12.3.
               this.getModel().setValue("jrx_researchperson", YanFadata.setScale(1, RoundingMode.HALF_UP));
               this.getModel().setValue("jrx_implement", Shishidata.setScale(1, RoundingMode.HALF_UP));
           }

       });
        super.registerListener(e);
    }

    /**
     * Adds nothing to the base class handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 申请人
        DynamicObject userid=(DynamicObject) model.getValue("jrx_applyer");
        // Without an applicant, org keeps whatever value the new bill already had.
        if(userid!=null){
            // The applicant's user record is loaded by primary key to read its department rows in
            // entryentity. A user with no department rows leaves org unchanged.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            if(!entryentity.isEmpty()){
                boolean isset=false;
                // 优先取主职部门，没有主职时取第一个部门。
                for(DynamicObject dyo:entryentity){
                    if(!dyo.getBoolean("ispartjob")){// 主职
                        model.setValue("org",dyo.get("dpt"));
                        isset=true;
                        // 设置组织并结束循环。
                        break;
                    }
                }
                if(!isset){
                    model.setValue("org",entryentity.get(0).get("dpt"));
                }
            }
        }

    }
}
