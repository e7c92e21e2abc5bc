/*
 * Keeps material stock in step with low-value purchase bills. After audit, each line's requested
 * quantity is added to its material's jrx_invqty and the line price is copied to jrx_price. After
 * unaudit, the quantity is subtracted again. Unaudit also clears the bill's jrx_handler and
 * jrx_finishtime, which LowValuePurAuditMsgWorkflow fills in. onPreparePropertys adds the entry
 * and field keys these steps read, so they are loaded on the operation's entities.
 */
package com.torvilix.cbc.lowvalue.oppplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 低值易耗品采购单审核/反审核时更新物料库存数量
 */
public class LowValuePurBillOP extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();

        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            DynamicObject[] dyos = e.getDataEntities();
            for (DynamicObject dynamicObject : dyos) {
                // The bill is reloaded by primary key, so its lines come from the stored bill
                // rather than the operation's copy.
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "jrx_lowvaluepurbill");
                DynamicObjectCollection lines = dy.getDynamicObjectCollection("jrx_lowvaluepurbille");
                lines.forEach(line -> {
                    if (line.getDynamicObject("jrx_material") != null) {
                        String mid = line.getDynamicObject("jrx_material").getPkValue().toString();
                        // Missing quantities count as zero. Example: with stock 10 and a line
                        // quantity of 3, audit writes 13, and a later unaudit brings it back from
                        // 13 to 10.
                        BigDecimal curqty = line.getBigDecimal("jrx_reqqty") == null ? new BigDecimal(0) : line.getBigDecimal("jrx_reqqty");

                        DynamicObject material = BusinessDataServiceHelper.loadSingle(mid, "bd_material");
                        BigDecimal invqty = material.getBigDecimal("jrx_invqty") == null ? new BigDecimal(0) : material.getBigDecimal("jrx_invqty");

                        if ("audit".equals(operationKey)) {
                            material.set("jrx_invqty",invqty.add(curqty));
                            // The price is overwritten line by line, so when several lines share a
                            // material the last line's price wins. Unaudit leaves jrx_price
                            // unchanged.
                            material.set("jrx_price",line.getBigDecimal("jrx_reqprice"));
                        } else if ("unaudit".equals(operationKey)) {
                            material.set("jrx_invqty",invqty.subtract(curqty));
                        }
                        // Each line updates its material at once, so there is one update per line
                        // that has a material.
                        SaveServiceHelper.update(material);
                    }
                });
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dyos = e.getDataEntities();

        if ("unaudit".equals(operationKey)) {
            for (DynamicObject dynamicObject : dyos) {
                // 在反审核操作设置jrx_handler 和 jrx_finishtime = null
                dynamicObject.set("jrx_handler", null);
                dynamicObject.set("jrx_finishtime", null);
            }
            // The passed entities are changed in place and written with update, not through a save
            // operation.
            SaveServiceHelper.update(dyos);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 添加审核时要处理的字段
        fieldKeys.add("jrx_lowvaluepurbille");
        fieldKeys.add("jrx_material");
        fieldKeys.add("jrx_reqqty");
        fieldKeys.add("jrx_handler");
        fieldKeys.add("jrx_finishtime");
    }
}
