/*
 * When the actual month amount field changes, this reads that field from the first row. It then
 * queries every financial express bill whose statistics period is at or after the current moment,
 * prints each result's amount to standard output, and passes the event to the base handler.
 */
package com.torvilix.cbc.bsp.billplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 财务快报单据
 *
 */
public class FinancialExpressBillplugin extends AbstractBillPlugIn {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("jrx_actualmonthamt".equals(name)){
            BigDecimal o = (BigDecimal)this.getModel().getValue(name, 0);
            QFilter qFilter = new QFilter("jrx_statisticsperiod",">=",new Date());
            ORM orm = ORM.create();
            // The alias puts the entry-level amount on each result row under the plain key that is
            // read below.
            DynamicObjectCollection query = orm.query("jrx_financialexpress_bill", "id,jrx_entryentity.*,jrx_entryentity.jrx_actualmonthamt as jrx_actualmonthamt",qFilter.toArray() );
            query.forEach(ent->{
                System.out.println(ent.get("jrx_actualmonthamt"));
            });
        }

        super.propertyChanged(e);
    }

}
