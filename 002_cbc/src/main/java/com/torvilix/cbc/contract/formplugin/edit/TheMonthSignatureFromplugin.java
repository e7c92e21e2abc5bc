/*
 * Lets a report page save its last query result as a new jrx_companyproject bill. processRowData
 * caches the rows in a static map keyed by page ID and sets the page-cache flag isSave to "no".
 * Clicking jrx_baritemap asks for confirmation unless isSave is "yes", and a Yes answer runs
 * saveData. saveData copies each cached row into a bill entry, saves the bill and sets isSave to
 * "yes". pageRelease removes the page's map entry.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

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

public class TheMonthSignatureFromplugin extends AbstractReportFormPlugin implements ItemClickListener {

    /**
     * Holds the rows from the last processRowData call of the page.
     */
    private DynamicObjectCollection rowDatas = null;
    // Rows kept per page between requests, released with the page.
    private static final Map<String, DynamicObjectCollection> pagedata = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Without this removal, the static map would keep the page's rows after the page is gone.
        pagedata.remove(getView().getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener on "toolbarap" is what routes the save button click to itemClick.
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Each new query replaces the cached rows and resets isSave to "no", so fresh results can
        // be saved even after an earlier save on the same page.
        pagedata.put(getView().getPageId(), rowData);
        this.getPageCache().put("isSave", "no");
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
        if ("jrx_baritemap".equals(itemKey)) {
            // A null flag, meaning no query has run yet, also takes the confirm path. saveData
            // then reports that data must be queried first.
            String isSave = this.getPageCache().get("isSave");
            if ("yes".equals(isSave)) {
                this.getView().showErrorNotification("当前数据已执行过保存");
            } else {
                // confirmCallBack checks the callback id "jrx_savebar", so the two strings must
                // match.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
                this.getView().showConfirm("您确认需要保存当前数据吗？", MessageBoxOptions.YesNo, confirmCallBackListener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to this confirmation saves. No, or any other callback id, does nothing
        // here.
        if (StringUtils.equals("jrx_savebar", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            saveData();
        }
    }

    /**
     * 保存事件
     */
    private void saveData() {
        // The rows are read from the map, not from the grid, so they are exactly those of the last
        // query.
        rowDatas = pagedata.get(getView().getPageId());
        if (rowDatas == null) {
            this.getView().showErrorNotification("请先查询数据");
            return;
        }
        // The header values are read from the form at save time.
        Date bizDate = (Date) this.getModel().getValue("jrx_bizdate");
        DynamicObject cborg = (DynamicObject) this.getModel().getValue("jrx_cborg");
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_companyproject");
        // The bill number is taken from the code rule for jrx_companyproject and is based on the
        // new, still empty object.
        String number = CodeRuleServiceHelper.getNumber("jrx_companyproject", dataInfo, null);
        dataInfo.set("billno", number);
        dataInfo.set("jrx_bizdate", bizDate);
        dataInfo.set("jrx_cborg", cborg);
        DynamicObjectCollection entryentity = dataInfo.getDynamicObjectCollection("entryentity");
        // Each entry is built from the collection's own type, so it carries the entryentity
        // fields.
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
        // Creates one entry per report row, with seq starting at 1.
        for (int i = 0; i < rowDatas.size(); i++) {
            DynamicObject o = rowDatas.get(i);
            DynamicObject entryInfo = new DynamicObject(dynamicObjectType);
            entryInfo.set("seq", i + 1);
            // Each value is copied under the same key from the report row to the entry.
            entryInfo.set("jrx_csname", o.get("jrx_csname"));
            entryInfo.set("jrx_contractnumber", o.get("jrx_contractnumber"));
            entryInfo.set("jrx_jczltype", o.get("jrx_jczltype"));
            entryInfo.set("jrx_clientname", o.get("jrx_clientname"));
            entryInfo.set("jrx_contractje", o.get("jrx_contractje"));
            entryInfo.set("jrx_signperson", o.get("jrx_signperson"));
            entryInfo.set("jrx_department", o.get("jrx_department"));
            entryInfo.set("jrx_bproduct", o.get("jrx_bproduct"));
            entryInfo.set("jrx_signdate", o.get("jrx_signdate"));
            entryInfo.set("jrx_ctrdate", o.get("jrx_ctrdate"));
            entryInfo.set("jrx_contractscope", o.get("jrx_contractscope"));
            entryentity.add(entryInfo);
        }
        // The bill and all its entries are saved in one call. isSave becomes "yes" only after this
        // returns, so if the save throws, the flag stays "no".
        SaveServiceHelper.save(new DynamicObject[]{dataInfo});
        this.getView().showSuccessNotification("保存成功");
        this.getPageCache().put("isSave", "yes");
    }
}
