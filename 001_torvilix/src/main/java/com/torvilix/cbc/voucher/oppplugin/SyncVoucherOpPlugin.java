/*
 * Before the operation's transaction, rolls each voucher's entry lines up into header values:
 * debitlocal sums into debitlocamount, creditlocal sums into creditlocamount, and the first
 * entry's edescription becomes vdescription. onPreparePropertys adds these keys so that the
 * entries and fields are loaded for this step.
 */
package com.torvilix.cbc.voucher.oppplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SyncVoucherOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the records in this operation are processed.
        DynamicObject[] load = e.getDataEntities();
        for (DynamicObject dy : load) {
            BigDecimal jf = new BigDecimal(BigInteger.ZERO);
            BigDecimal df = new BigDecimal(BigInteger.ZERO);
            // True until the first entry is seen, so only that entry's description is copied; with
            // no entries vdescription keeps its value and both totals are zero.
            boolean isOne = true;
            DynamicObjectCollection entrieCollection = dy.getDynamicObjectCollection("entries");
            for (DynamicObject d : entrieCollection) {
                // Amounts go through toString into a new BigDecimal, so their scale is kept: for
                // example, debits of 100.00 and 50.50 total 150.50.
                String jfs = d.get("debitlocal").toString();
                BigDecimal jfValue = new BigDecimal(jfs);
                jf = jf.add(jfValue);
                String dfs = d.get("creditlocal").toString();
                BigDecimal dfValue = new BigDecimal(dfs);
                df = df.add(dfValue);
                // 摘要取第一条分录的摘要
                Boolean flag = isOne;
                if (flag) {
                    dy.set("vdescription", d.get("edescription"));
                    isOne = false;
                }
            }
            dy.set("debitlocamount", jf);
            dy.set("creditlocamount", df);
        }
        // Saves all records of the operation in one call, in the hook that runs before the
        // operation's transaction.
        SaveServiceHelper.save(load);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("entries");
        list.add("vdescription");
        list.add("debitlocal");
        list.add("creditlocal");
        list.add("edescription");
        list.add("debitlocamount");
        list.add("creditlocamount");
        super.onPreparePropertys(e);
    }
}
