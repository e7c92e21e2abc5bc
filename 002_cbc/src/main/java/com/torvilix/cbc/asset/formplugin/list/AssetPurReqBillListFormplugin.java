/*
 * List-side handling for asset purchase request bills that intercepts the "actualdeal" operation
 * before it runs. Exactly one row must be selected. The bill is loaded, and it may be opened only
 * when billstatus is "C" and jrx_ispurresult is false. In that case it opens in edit mode in a new
 * main tab, with a custom parameter named after the operation. Any other status or purchase-result
 * state shows an error and cancels the operation.
 */
package com.torvilix.cbc.asset.formplugin.list;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @ClassName:AssetPurReqBillListFormplugin
 * @SuperClass:AbstractListPlugin
 * @Description:资产采购申请单列表插件
 */
public class AssetPurReqBillListFormplugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //实际处理：以编辑状态打开选中的单据
        if("actualdeal".equals(operateKey))
        {
            BillList li = (BillList) getControl("billlistap");
            Object[] primaryKeyValues = li.getSelectedRows().getPrimaryKeyValues();
            // With zero or several rows selected, this path only shows a notification and does not
            // call setCancel.
            if (primaryKeyValues.length == 1)
            {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle((primaryKeyValues[0].toString()), "jrx_assetpurreqbill");
                String billstatus = loadSingle.getString("billstatus");
                boolean ispurresult = loadSingle.getBoolean("jrx_ispurresult");
                //判断状态和采购结果字段
                if("C".equals(billstatus)&&!ispurresult) {
                    //弹框的参数接受
                    Map customParameters=new HashMap<>();
                    // The opened bill receives the key "actualdeal" with value "1", which lets the
                    // edit form tell this entry point apart from a normal open.
                    customParameters.put(operateKey,"1");
                    // The primary key is parsed as a long, so a key that is not numeric would
                    // throw NumberFormatException here.
                    BillShowParameter showParameter = CBDUtils.createBillShowParameter("jrx_assetpurreqbill", ShowType.MainNewTabPage, OperationStatus.EDIT, Long.parseLong(primaryKeyValues[0].toString()), customParameters, null);
                    this.getView().showForm(showParameter);
                }
                else {
                    this.getView().showErrorNotification("状态为审核并且没有采购结果才允许操作");
                    // Cancelling stops the list operation itself, so only the notification is
                    // seen.
                    args.setCancel(true);
                }
            }
            else
            {
                this.getView().showErrorNotification("只能操作一条数据");
            }
        }
    }
}
