/*
 * Turns the rows shown in a report into one saved jrx_cpsumplan bill when the user clicks the
 * jrx_savebar toolbar item. processRowData keeps the latest row collection and sets the page cache
 * key isSave to "no". itemClick then shows an error notice if isSave is already "yes", and
 * otherwise asks for confirmation with callback id jrx_savebar. confirmCallBack calls saveData
 * only on a Yes answer. saveData builds the header from the filter fields, copies each row into
 * the entry table, saves the bill and sets isSave to "yes", so a result can be saved once until
 * the report is queried again.
 */
package com.torvilix.cbc.finance.formplugin.report;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CompanyCountPlanRptFormPlugin  extends AbstractReportFormPlugin  implements ItemClickListener {


    /**
     * Last row collection passed to processRowData; saveData copies its entries from here. It is
     * held by each plugin instance rather than by the class.
     */
    private DynamicObjectCollection rowDatas = null;

    /**
     * Without this registration the toolbar's clicks would not reach itemClick below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = (Toolbar) this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }

    /**
     * Runs whenever the report hands over a new set of rows; resetting isSave here is what lets
     * the freshly loaded result be saved again.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        rowDatas = rowData;
        getPageCache().put("isSave","no");

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("jrx_savebar".equals(itemKey)){
            String isSave = getPageCache().get("isSave");
            // A result that was already saved gets only an error notification, with no
            // confirmation and no save.
            if ("yes".equals(isSave)){
                getView().showErrorNotification("\u8930\u64b3\u58a0\u93c1\u7248\u5d41\u5bb8\u53c9\u58bd\u741b\u5c83\u7e43\u6dc7\u6fc6\u74e8");
            }else {
                // The id jrx_savebar is checked again in confirmCallBack, so both places must use
                // the same string.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
                getView().showConfirm("\u93ae\u3127\u2018\u7481\u3089\u6e36\u7455\u4f77\u7e5a\u701b\u6a3a\u7d8b\u9353\u5d86\u669f\u93b9\ue1bc\u60a7\u951b\ufffd", MessageBoxOptions.YesNo, confirmCallBackListener);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals("jrx_savebar", e.getCallBackId())) {
            // Closing the dialog with No, or with any other result, saves nothing and leaves
            // isSave unchanged.
            if (e.getResult() == MessageBoxResult.Yes) {
                saveData();
            }
        }
    }

    /**
     * @description 保存数据
     */
    private void saveData(){
        // Business date and plan type are read from the report's filter panel and copied into the
        // header unchanged, even when they are null.
        Date bizDate = (Date) getModel().getValue("jrx_bizdate");
        String type = (String) getModel().getValue("jrx_plantype");
        RequestContext context=RequestContext.get();
        // The bill number is requested from the jrx_cpsumplan code rule with this still empty
        // object, before any of its fields are set.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_cpsumplan");
        //set 流水号
        String number = CodeRuleServiceHelper.getNumber("jrx_cpsumplan", dataInfo, null);
        dataInfo.set("billno", number);
        //set 申请日期
        dataInfo.set("jrx_applydate", new Date());
        //set 计划分类
        dataInfo.set("jrx_plansort",type);
        //set 业务日期
        dataInfo.set("jrx_longdate",bizDate);
        // The creator is the user of the current request.
        dataInfo.set("creator", context.getCurrUserId());
        dataInfo.set("createtime", new Date());
        //set 单据状态
        dataInfo.set("billstatus","A");
        // Entries are built with the row type of the header's own entry collection and added to
        // it, so they are saved together with the header.
        DynamicObjectCollection entryColl = dataInfo.getDynamicObjectCollection("jrx_entryentity");
        DynamicObjectType entryType = entryColl.getDynamicObjectType();
        // Each report row becomes one entry in the same order. Report field names differ from
        // entry names: jrx_oneweek goes to jrx_firstweek and jrx_sum goes to jrx_amount. seq is
        // one-based, so index 0 gets seq 1 and a report of 5 rows gives seq 1 to 5.
        for (int i = 0; i < rowDatas.size(); i++) {
            DynamicObject o = rowDatas.get(i);
            DynamicObject entryInfo = new DynamicObject(entryType);
            //set 资金项目
            entryInfo.set("jrx_fundsproject",o.getString("jrx_project"));
            //set 第一周
            entryInfo.set("jrx_firstweek",o.getBigDecimal("jrx_oneweek"));
            //set 第二周
            entryInfo.set("jrx_secondweek",o.getBigDecimal("jrx_twoweek"));
            //set 第三周
            entryInfo.set("jrx_thirdweek",o.getBigDecimal("jrx_thirdweek"));
            //set 第四周
            entryInfo.set("jrx_fourthweek",o.getBigDecimal("jrx_fourthweek"));
            //set 第五周
            entryInfo.set("jrx_fifthweek",o.getBigDecimal("jrx_fiveweek"));
            //set 合计
            entryInfo.set("jrx_amount",o.getBigDecimal("jrx_sum"));
            //set 序号
            entryInfo.set("seq",i+1);
            entryColl.add(entryInfo);
        }
        // The save runs before isSave is set, so if it throws, the flag stays "no" and the user
        // can try again.
        SaveServiceHelper.save(new DynamicObject[] {dataInfo});
        getView().showSuccessNotification("\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db");
        getPageCache().put("isSave","yes");

    }
}
