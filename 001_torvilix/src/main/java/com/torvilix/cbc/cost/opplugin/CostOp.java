/*
 * After a save, takes each saved record's entry whose date year lies nearest the current year and
 * copies that entry's amount onto a bos_user. The user is matched by the record's job category,
 * classification and grading. If no entry has a date, the amount copied is zero. If no user
 * matches, nothing is written.
 */
package com.torvilix.cbc.cost.opplugin;

import java.math.BigDecimal;
import java.time.Year;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostOp extends AbstractOperationServicePlugIn {



    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // Only the save operation triggers the update. It runs after the operation's transaction,
        // so the record itself has already been saved.
        if ("save".equals(key)){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {

                int closestYear = 0;
                int currentYear = Year.now().getValue();
                // Starting from year 0 makes the first threshold equal to the current year itself,
                // so any dated entry with a nearer year replaces it. Example: with entries one
                // year back and two years ahead, the first wins with difference 1.
                int minDifference = Math.abs(currentYear - closestYear);
                BigDecimal closestAmount = BigDecimal.ZERO;

                DynamicObjectCollection jrx_entrys = dataEntity.getDynamicObjectCollection("jrx_entry");

                for (DynamicObject jrx_entry : jrx_entrys) {
                    Date date = jrx_entry.getDate("jrx_date");
                    if (date != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        int year = calendar.get(Calendar.YEAR);
                        int difference = Math.abs(currentYear - year);

                        // Strict less-than keeps the earlier row on a tie. For example, if one
                        // entry is a year before and another a year after, the one listed first
                        // wins.
                        if (difference < minDifference) {
                            minDifference = difference;
                            closestAmount = jrx_entry.getBigDecimal("jrx_amount");
                        }
                    }
                }
                String jobcategory = dataEntity.getString("jrx_jobcategory");
                String jobclassification = dataEntity.getString("jrx_jobclassification");
                String jobgrading = dataEntity.getString("jrx_jobgrading");

                QFilter f= new QFilter("jrx_jobcategorys", "=", jobcategory);
                QFilter f2 = new QFilter("jrx_jobclassifications", "=", jobclassification);
                QFilter f3 = new QFilter("jrx_jobgrading", "=", jobgrading);

                // The three conditions are joined with AND, so a user is picked only when all
                // three values equal the saved record's values.
                QFilter jrx_amount = f.and(f2).and(f3);
                DynamicObject jrx_user = BusinessDataServiceHelper.loadSingle("bos_user", jrx_amount.toArray());

                // With no matching user, the computed amount is discarded without an error.
                if (jrx_user !=null ){
                    jrx_user.set("jrx_amount",closestAmount);
                    SaveServiceHelper.save(new DynamicObject[]{jrx_user});
                }
            }
        }
    }
}
