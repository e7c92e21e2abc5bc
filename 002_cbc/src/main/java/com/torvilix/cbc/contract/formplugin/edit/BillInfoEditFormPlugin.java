/*
 * Whenever jrx_bsdate or jrx_bedate changes on the bill, passes both to a shared date-comparison
 * helper. jrx_bsdate is the begin field and jrx_bedate the end field, and the message says the
 * receipt date is earlier than the invoice date.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * @功能描述: 单据信息表单插件
 *
 */
public class BillInfoEditFormPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("jrx_bedate".equals(name) || "jrx_bsdate".equals(name)) {
            CBDUtils.beginDateAndEndDateCompare(this.getModel(), this.getView(), "jrx_bsdate", "jrx_bedate", "“收票日期” 小于 “开票日期”，请重新编辑。");
        }
    }
}
