/*
 * Demand detail list plugin that moves records between recruitment statuses: suspend takes A to D,
 * cancel takes A or D to C, and restart takes D to A. The re_cancel operation sets B directly, and
 * fill_information sets jrx_isfill. For suspend, cancel and restart, beforeDoOperation collects
 * the qualifying selected ids into arr, records the action in t and opens a reason popup through
 * tab. closedCallBack then applies the status change and appends the returned reason to the
 * matching reason field. Both steps share arr and t on this plugin instance, so the callback acts
 * on the ids gathered by the most recent operation.
 */
package com.torvilix.cbc.hr.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DemandDetailsListplugin extends AbstractListPlugin {
    /**
     * Pending ids and the action code held by this plugin instance.
     * t selects the action for closedCallBack: 1 suspend, 2 cancel, 3 restart.
     */
    private List<Object> arr = new ArrayList<>();
    /**
     * t is set only when at least one row qualifies; otherwise it keeps its last value, but arr is
     * empty and no popup opens.
     */
    private int t = 0;

    /**
     * Opens jrx_demanddetailspop in a new main tab. str_biaoshi becomes the callback's action id,
     * though closedCallBack picks the action from t, not from that id.
     */
    public void tab(String str_biaoshi, String caption) {
        FormShowParameter ShowParameter = new FormShowParameter();
        ShowParameter.setFormId("jrx_demanddetailspop");
        ShowParameter.setCaption(caption);
        ShowParameter.setCloseCallBack(new CloseCallBack(this, str_biaoshi));
        ShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(ShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return, such as the popup closing without data, leaves arr and every status
        // untouched.
        if (closedCallBackEvent.getReturnData() != null) {
            HashMap<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            // The popup's return data is read as a map with the reason under jrx_reasons.
            String reason = returnData.get("jrx_reasons");
            for (Object str : arr) {
                if (t == 1) {
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                    loadSingle.set("jrx_recruitmentstatus", "D");
                    String object = loadSingle.get("jrx_suspensionreason").toString();
                    // The reason is appended rather than replaced: a stored x followed by tab and
                    // newline, plus reason y, becomes x, tab, newline, y, tab, newline, so each
                    // reason ends with a tab and a line break.
                    loadSingle.set("jrx_suspensionreason", object + reason +"\t\n");
                    SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[]{loadSingle}, OperateOption.create());
                    continue;
                }
                if (t == 2) {
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                    loadSingle.set("jrx_recruitmentstatus", "C");
                    String object = loadSingle.get("jrx_cancelreason").toString();
                    loadSingle.set("jrx_cancelreason", object + reason +"\t\n");
                    SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[]{loadSingle}, OperateOption.create());
                    continue;
                }
                if (t == 3) {
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                    loadSingle.set("jrx_recruitmentstatus", "A");
                    String object = loadSingle.get("jrx_restartreason").toString();
                    loadSingle.set("jrx_restartreason", object + reason +"\t\n");
                    SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[]{loadSingle}, OperateOption.create());
                }
            }
            // Clearing arr after applying the change keeps a later callback from repeating it on
            // these ids.
            arr.clear();
            this.getView().invokeOperation("refresh");
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // arr is cleared for every operation, so ids left from an earlier popup that closed
        // without data are dropped here.
        arr.clear();
        // re_cancel sets status B on every selected row without checking its current status and
        // without a popup.
        if ("re_cancel".equals(operateKey)) {
            for (Object str : primaryKeyValues) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                loadSingle.set("jrx_recruitmentstatus", "B");
                SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[]{loadSingle}, OperateOption.create());
            }
            this.getView().invokeOperation("refresh");
            return;
        }
        if ("re_sus".equals(operateKey)) {
            for (Object str : primaryKeyValues) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                // Only rows in status A are suspended; the others are skipped without a message.
                if ("A".equals(loadSingle.get("jrx_recruitmentstatus"))) {
                    arr.add(str);
                    t = 1;
                }
            }
            if (!arr.isEmpty()) {
                tab("jrx_suspensionreason", "\u93c6\u509a\u4ee0\u9358\u71b7\u6d1c\u6fc9\ue0a2\u5553\u5bee\u572d\u7365");
            }
            return;
        }
        if ("re_end".equals(operateKey)) {
            for (Object str : primaryKeyValues) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                String string = loadSingle.get("jrx_recruitmentstatus").toString();
                // Cancel accepts rows in status A or D.
                if ("A".equals(string) || "D".equals(string)) {
                    arr.add(str);
                    t = 2;
                }
            }
            if (!arr.isEmpty()) {
                tab("jrx_cancelreason", "\u9359\u6828\u79f7\u9358\u71b7\u6d1c\u6fc9\ue0a2\u5553\u5bee\u572d\u7365");
            }
            return;
        }
        if ("restart".equals(operateKey)) {
            for (Object str : primaryKeyValues) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                // Restart accepts only rows in status D, the status that suspend sets.
                if ("D".equals(loadSingle.get("jrx_recruitmentstatus"))) {
                    arr.add(str);
                    t = 3;
                }
            }
            if (!arr.isEmpty()) {
                tab("jrx_restartreason", "\u95b2\u5d85\u60ce\u9358\u71b7\u6d1c\u6fc9\ue0a2\u5553\u5bee\u572d\u7365");
            }
            return;
        }
        if ("fill_information".equals(operateKey)) {
            for (Object str : primaryKeyValues) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demanddetail");
                // fill_information saves jrx_isfill as 1 and does not refresh the list.
                loadSingle.set("jrx_isfill", 1);
                SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[]{loadSingle}, OperateOption.create());
            }
            return;
        }
    }
}
