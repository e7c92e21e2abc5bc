/*
 * When a budget subject or a user is picked on an entry row, works out an actual figure and writes
 * it to that same row. For a subject, it finds an enabled budget model with scope "D" that lists
 * the subject. For each matching detail row, it turns the row's budget classes into an SQL IN list
 * and sums one amount column of OM_FI.v_getprojectsubjectamt for the header's jrx_projectno,
 * storing the total in jrx_actual. For a user, it sums jrx_day over the manday detail rows for
 * that user and project into jrx_actualmandays. Only the first change in the change set is read.
 */
package com.torvilix.cbc.projectfinalcost.formplugin.edit;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 单据编辑插件
 * @instructions 编辑页面
 */
public class ProjectFinalGetBudgetAmt extends AbstractFormPlugin {

    /**
     * The two branches are separate checks on the changed field's name, so any other field only
     * reaches the super call.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String key = e.getProperty().getName();

        if("jrx_budgetproject".equals(key)){
            // A cleared subject returns at once, so the row keeps whatever jrx_actual it already
            // had.
            DynamicObject subject = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(subject == null){
                return;
            }
            int currentIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject jrx_projectno = (DynamicObject)this.getModel().getValue("jrx_projectno");
            QFilter[] filters = {
                    new QFilter("jrx_scope","=","D"),
                    new QFilter("jrx_budgetdetail.jrx_expenseitemedit.id", "=", subject.getPkValue()),
                    new QFilter("enable", "=", "1")
            };

            DynamicObject queryData = BusinessDataServiceHelper.loadSingle("jrx_budgetmodel",
                    "id,jrx_budgetdetail,jrx_budgetdetail.jrx_expenseitemedit,jrx_budgetdetail.jrx_databod,jrx_budgetdetail.jrx_budgetclass", filters);
            // With no matching budget model, the row's actual amount is set to zero.
            if(queryData == null){
                this.getModel().setValue("jrx_actual", BigDecimal.ZERO, currentIndex);
                return;
            }

            StringBuilder classId = new StringBuilder();
            BigDecimal amt = BigDecimal.ZERO;

            DynamicObjectCollection entries = queryData.getDynamicObjectCollection("jrx_budgetdetail");
            // The filter matched the model through any one of its detail rows, so rows for other
            // subjects are skipped here. Each matching row adds its own query sum to amt, so a
            // subject listed twice is summed twice.
            for(DynamicObject entry : entries){
                DynamicObject jrx_expenseitemedit = entry.getDynamicObject("jrx_expenseitemedit");
                if(!jrx_expenseitemedit.getPkValue().equals(subject.getPkValue())){
                    continue;
                }
                String jrx_databod = entry.getString("jrx_databod");
                DynamicObjectCollection jrx_budgetclass = entry.getDynamicObjectCollection("jrx_budgetclass");
                // A matching row with no budget classes ends the loop, and whatever amt holds so
                // far is still written below.
                if(jrx_budgetclass == null || jrx_budgetclass.size() == 0){
                    break;
                }

                // classId is reset for each row and built as a bracketed list. Classes with ids 11
                // and 12 give "(11,12)", with no comma after the last item because index counts
                // from 1 up to the size.
                classId.setLength(0);
                classId.append("(");
                int index = 1;
                for(DynamicObject item :jrx_budgetclass){
                    classId.append(item.getPkValue());
                    if(index != jrx_budgetclass.size()){
                        classId.append(",");
                    }
                    index++;
                }

                classId.append(")");

                String queryFiled = "";
                // "A" reads the JFAMT column, and any other jrx_databod value, null included,
                // reads DFAMT.
                if("A".equals(jrx_databod)){
                    queryFiled = "JFAMT";
                }else {
                    queryFiled = "DFAMT";
                }

                // With project id 5, databod "A" and the list above, the text becomes SELECT
                // SUM(JFAMT) AMT FROM OM_FI.v_getprojectsubjectamt WHERE PROJECTID = 5 AND
                // faccountid IN (11,12).
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT SUM(");
                sql.append(queryFiled);
                sql.append(") AMT FROM OM_FI.v_getprojectsubjectamt WHERE PROJECTID = ");
                sql.append(jrx_projectno.getPkValue());
                sql.append(" AND faccountid IN ");
                sql.append(classId);

                // The query runs on the database route of the gl_voucher entity, not on the route
                // of this form's entity.
                DynamicObjectType cardinfo = EntityMetadataCache.getDataEntityType("gl_voucher");
                DataSet sumAmtSet= DB.queryDataSet(this.getClass().getName(), DBRoute.of(cardinfo.getDBRouteKey()), sql.toString());
                try {
                    for(Row row : sumAmtSet){
                        // SUM over no rows yields NULL
                        BigDecimal rowAmt = row.getBigDecimal("AMT");
                        if(rowAmt != null){
                            amt = amt.add(rowAmt);
                        }
                    }
                } finally {
                    sumAmtSet.close();
                }
            }

            this.getModel().setValue("jrx_actual", amt, currentIndex);
        }

        if("jrx_user".equals(key)){
            DynamicObject user = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(user == null){
                return;
            }
            // As in the subject branch, a cleared user returns early and the result goes to the
            // row that changed.
            int currentIndex = e.getChangeSet()[0].getRowIndex();

            DynamicObject jrx_projectno = (DynamicObject)this.getModel().getValue("jrx_projectno");

            QFilter[] filter = {
                    new QFilter("jrx_mandaydetail.jrx_username","=",user.getPkValue()),
                    new QFilter("jrx_mandaydetail.jrx_projectnumber","=",jrx_projectno.getPkValue())
            };

            // Sums jrx_day over the detail rows of this user and project in manday bills that
            // match them.
            DynamicObject[] datas = BusinessDataServiceHelper.load("jrx_manday", "id,jrx_mandaydetail,jrx_mandaydetail.jrx_day,jrx_mandaydetail.jrx_username,jrx_mandaydetail.jrx_projectnumber", filter);
            BigDecimal userDays = BigDecimal.ZERO;
            for (DynamicObject item : datas){
                // 明细表
                DynamicObjectCollection entrys = item.getDynamicObjectCollection("jrx_mandaydetail");
                // A bill is loaded when any of its detail rows match both filters, but its
                // collection holds all of its rows, so each row is checked again. Rows with no
                // user or no project are skipped.
                for (DynamicObject entry : entrys) {
                    DynamicObject rowUser = entry.getDynamicObject("jrx_username");
                    DynamicObject rowProject = entry.getDynamicObject("jrx_projectnumber");
                    if(rowUser == null || rowProject == null || !rowUser.getPkValue().equals(user.getPkValue())
                            || !rowProject.getPkValue().equals(jrx_projectno.getPkValue())){
                        continue;
                    }
                    userDays = userDays.add(entry.getBigDecimal("jrx_day"));
                }
            }

            this.getModel().setValue("jrx_actualmandays", userDays, currentIndex);
        }
    }
}
