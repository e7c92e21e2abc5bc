/*
 * Post-processes credit report rows and saves them on request as a history record. processRowData
 * swaps organisation ids for names and blanks or zero-fills some columns. It then keeps the rows
 * in a static map under the page id, and pageRelease removes them. A successful "newsave"
 * operation shows a yes/no prompt unless the page cache marks the page as saved. A Yes answer
 * makes saveData build a jrx_historycredit record, with one entry per stored row, and save it.
 */
package com.torvilix.cbc.credit.formplugin.report;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 信用报表插件
 */
public class CreditListFormPlugin extends AbstractReportFormPlugin {
    // Rows kept per page between requests, released with the page.
    private static final Map<String, DynamicObjectCollection> pagedata = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Dropping the page's rows keeps the shared static map from holding data for closed pages.
        pagedata.remove(getView().getPageId());
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
    }

    /**
     * 数据处理，报表数据过滤和报表加工主要在这里处理
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Rows are changed in place, so the edits reach both the displayed report and the copy
        // stored in the map.
        super.processRowData(gridPK, rowData, queryParam);

        if (rowData != null) {
            for (DynamicObject data : rowData) {

                //机构id
                String placeorg = data.getString("jrx_orgfield");

                String name = null;
                QFilter idqf = new QFilter("", "=", placeorg);
                // One lookup runs per row, and the organisation id stays in place when no record
                // is found.
                DynamicObject queryOne = QueryServiceHelper.queryOne("", "name", idqf.toArray());
                if (queryOne != null) {
                    name = queryOne.getString("name");
                }

                if (name != null) {
                    data.set("jrx_orgfield", name);
                }

                //仅指定项目保留机构和上一年数据
                if (!"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd".equals(data.get("jrx_project"))) {
                    data.set("jrx_orgfield", null);
                    data.set("jrx_previousyear", null);
                } else {
                    //上一年数据为空时置0
                    if (data.getBigDecimal("jrx_previousyear") == null) {
                        data.set("jrx_previousyear", 0);
                    }

                }

            }

        }

        // The collection itself is stored, replacing any earlier one for this page, so saveData
        // uses the last processed batch.
        pagedata.put(getView().getPageId(), rowData);

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        if ("newsave".equals(key)) {

            if (e.getOperationResult().isSuccess()) {
                String isSave = getPageCache().get("isSave");
                if ("yes".equals(isSave)) {
                    this.getView().showErrorNotification("");
                } else {
                    // The callback id ties the user's answer to the check in confirmCallBack.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
                    this.getView().showConfirm("",
                            MessageBoxOptions.YesNo, confirmCallBackListener);

                }

            }
        }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        if (StringUtils.equals("jrx_savebar", e.getCallBackId())) {
            // Only Yes saves, and any other answer does nothing.
            if (e.getResult() == MessageBoxResult.Yes) {
                saveData();
            }

        }

    }

    private void saveData() {
        DynamicObjectCollection rowdata = pagedata.get(getView().getPageId());

        // Nothing is saved when this page has processed no rows, or only a null batch.
        if (rowdata != null && rowdata.size() > 0) {
            Date datefield = (Date) this.getModel().getValue("jrx_datefield");

            DynamicObject historycredit = BusinessDataServiceHelper.newDynamicObject("jrx_historycredit");
            //编号
            String number = CodeRuleServiceHelper.getNumber("jrx_historycredit", historycredit, null);
            historycredit.set("jrx_inquiretime", datefield);
            historycredit.set("number", number);
            historycredit.set("status", "");
            historycredit.set("enable", "1");
            historycredit.set("creator", RequestContext.get().getUserId());

            DynamicObjectCollection enthistory = historycredit.getDynamicObjectCollection("jrx_enthistory");
            for (int i = 0; i < rowdata.size(); i++) {
                DynamicObject data = rowdata.get(i);
                DynamicObject addNew = enthistory.addNew();

                //按属性下标写入行号
                addNew.set(1, i + 1);
                addNew.set("jrx_orgfields", data.get("jrx_orgfield"));
                addNew.set("jrx_previousyear", data.get("jrx_previousyear"));
                addNew.set("jrx_project", data.get("jrx_project"));
                addNew.set("", data.get(""));
                addNew.set("jrx_january", data.get("jrx_january"));
                addNew.set("jrx_march", data.get("jrx_march"));
                addNew.set("", data.get(""));
                addNew.set("jrx_december", data.get("jrx_december"));
                addNew.set("jrx_oneyear", data.get("jrx_oneyear"));
                addNew.set("jrx_twoyear", data.get("jrx_twoyear"));
                addNew.set("jrx_threeyear", data.get("jrx_threeyear"));
                addNew.set("jrx_fouryear", data.get("jrx_fouryear"));
                addNew.set("jrx_fiveyear", data.get("jrx_fiveyear"));
            }

            // The record is saved directly, and no result is checked or reported to the user.
            SaveServiceHelper.save(new DynamicObject[]{historycredit});
        }
    }


}
