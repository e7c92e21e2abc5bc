/*
 * When the reverse operation runs, copies archiving details from each contract document into the
 * jrx_contractinfo record whose number matches. onPreparePropertys registers the fields that
 * afterExecuteOperationTransaction later reads. The handler then finds each record and copies the
 * values over.
 */
package com.torvilix.cbc.contract.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractReverseOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding the keys here makes the operation load these fields into the data entities, so
        // the reads after the transaction can see them.
        List<String> list = e.getFieldKeys();
        list.add("jrx_cno");
        list.add("jrx_ctrdate");
        list.add("jrx_year");
        list.add("crrc_textfield");
        list.add("jrx_ctimelimit");
        list.add("jrx_pagination");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any other operation key passes through this plugin with no effect.
        if ("reverse".equals(key)) {
            for (DynamicObject entities : dataEntities) {
                String cno = entities.getString("jrx_cno");
                QFilter qFilter = new QFilter("number", "=", cno);
                // A document whose jrx_cno matches no record is skipped without error.
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", qFilter.toArray());
                if (contractinfo != null) {
                    contractinfo.set("jrx_ctrdate", entities.getDate("jrx_ctrdate"));
                    contractinfo.set("jrx_year", entities.getString("jrx_year"));
                    // The value of crrc_textfield is stored as jrx_piecenumber; every other field
                    // keeps the same name on both objects.
                    contractinfo.set("jrx_piecenumber", entities.getString("crrc_textfield"));
                    contractinfo.set("jrx_ctimelimit", entities.getString("jrx_ctimelimit"));
                    contractinfo.set("jrx_pagination", entities.getString("jrx_pagination"));

                    // Each matched record is saved in its own call.
                    SaveServiceHelper.save(new DynamicObject[]{contractinfo});
                }
            }
        }
    }
}
