/*
 * Turns the rows of a report into one new jrx_customerassess bill per row, after the user
 * confirms. processRowData keeps each page's latest rows in a shared static map and marks the page
 * as unsaved. A successful "generate" operation then either warns that the rows were already saved
 * or asks a Yes/No question. A Yes answer runs saveData, which builds and saves the bills one by
 * one and marks the page as saved. pageRelease drops the page's rows from the map.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class AssessInventoryButtonPlugin extends AbstractReportFormPlugin implements ItemClickListener {


    // Rows kept per page between requests, released with the page.
    private static final Map<String, DynamicObjectCollection> pagedata = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Without this removal the static map would keep every closed page's rows for as long as
        // the class stays loaded.
        pagedata.remove(getView().getPageId());
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Replaces any earlier batch for this page, so saveData works only on the rows processed
        // last.
        pagedata.put(getView().getPageId(), rowData);
        // Clearing the flag makes freshly queried rows count as unsaved, so the next successful
        // generate asks the question again instead of warning.
        this.getPageCache().put("isSave", "");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("generate".equals(key)) {
            if (e.getOperationResult().isSuccess()) {
                String isSave = this.getPageCache().get("isSave");
                // The "yes" flag is written only at the end of saveData.
                if ("yes".equals(isSave)) {
                    this.getView().showErrorNotification("");
                } else {
                    // The callback id must match the one checked in confirmCallBack, or a Yes
                    // answer does nothing.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
                    this.getView().showConfirm("", MessageBoxOptions.YesNo, confirmCallBackListener);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals("jrx_savebar", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                saveData();
            }
        }
    }


    private void saveData() {
        // Relies on processRowData having already stored rows under this page id.
        DynamicObjectCollection rowDatas = pagedata.get(getView().getPageId());
        StringBuffer buffer = new StringBuffer();
        for (DynamicObject row : rowDatas) {
            DynamicObject customerassess = BusinessDataServiceHelper.newDynamicObject("jrx_customerassess");
            // Asks the code-rule service for a number for the new bill before any fields are
            // filled.
            CodeRuleServiceHelper.getNumber("jrx_customerassess", customerassess, null);
            customerassess.set("billstatus", "");
            if (row.getDynamicObject("jrx_clientname") != null) {
                customerassess.set("jrx_customername", row.getDynamicObject("jrx_clientname"));
                String regcapitals = row.getDynamicObject("jrx_clientname").getString("regcapital");

                if (!kd.bos.util.StringUtils.isEmpty(regcapitals)) {
                    boolean contains = regcapitals.contains("");

                    if (contains) {
                        customerassess.set("jrx_regcapitals", regcapitals);
                    } else {
                        // drop the unit suffix before checking for a plain number
                        regcapitals = regcapitals.substring(0, regcapitals.length() - 1);
                        boolean isNumber = isNumber(regcapitals);

                        if (isNumber) {
                            regcapitals = regcapitals.substring(0, regcapitals.length() - 4);
                            customerassess.set("jrx_regcapitals", regcapitals + "");
                        }
                    }
                } else {
                    customerassess.set("jrx_regcapitals", "");
                }
                // The capital value is copied from the client record as it is, without the string
                // handling above.
                customerassess.set("jrx_curegcapital", row.getDynamicObject("jrx_clientname").get("curegcapital"));
            }
            customerassess.set("jrx_assessdate", new Date());
            long currUserId = RequestContext.get().getCurrUserId();
            UserServiceHelper.getUserMainOrgId(currUserId);
            DynamicObject jrxPlaceorg = row.getDynamicObject("jrx_placeorg");
            // The bill's org comes from the row's jrx_placeorg; every assessment entry except the
            // eighth reuses it.
            customerassess.set("org", jrxPlaceorg);
            Date date = new Date();
            SimpleDateFormat sdate = CBDUtils.sDate;
            String year = sdate.format(date);
            try {
                // The value formatted by CBDUtils.sDate is joined with "-01-01" and parsed as
                // yyyy-MM-dd. A ParseException is only printed, which leaves jrx_bgyear unset
                // while the save still goes ahead.
                customerassess.set("jrx_bgyear", new SimpleDateFormat("yyyy-MM-dd").parse(year + "-01-01"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            DynamicObjectCollection assessentry = customerassess.getDynamicObjectCollection("jrx_assessentry");
            String[] jrx_text = {"", "", "", "", "", "", "", "", ""};
            String[] jrx_name = {"", "", "", "", "", "", "", "", ""};
            // Nine fixed entries whose maximum scores add up to 10+10+15+5+5+5+5+25+20 = 100. The
            // loop runs over jrx_text.length, so all five arrays must stay the same length.
            double[] jrx_entryscore = {10, 10, 15, 5, 5, 5, 5, 25, 20};
            String[] jrx_standard = {"", "", "", "", "", "", "", "", ""};
            String[] jrx_scoreway = {"", "", "", "", "", "", "", "", ""};
            for (int i = 0; i < jrx_text.length; i++) {
                DynamicObject addNew = assessentry.addNew();
                // The property at index 1 receives the 1-based position, from 1 to 9.
                addNew.set(1, i + 1);
                addNew.set("", jrx_text[i]);
                addNew.set("", jrx_name[i]);
                addNew.set("jrx_entryscore", jrx_entryscore[i]);
                addNew.set("jrx_standard", jrx_standard[i]);
                addNew.set("jrx_scoreway", jrx_scoreway[i]);
                // The eighth entry (index 7, worth 25) takes its assessing org from the first
                // record found by the name filter. If nothing is found, the field stays unset.
                if (i == 7) {
                    QFilter userfilter = new QFilter("name", "=", "");
                    DynamicObject[] userinfoarray = BusinessDataServiceHelper.load("", "", new QFilter[]{userfilter});
                    if (userinfoarray.length > 0) {
                        DynamicObject cworg = userinfoarray[0];
                        addNew.set("jrx_assessorg", cworg);
                    }
                } else {
                    addNew.set("jrx_assessorg", customerassess.get("org"));
                }
                addNew.set("jrx_getscore", 0);
            }
            // Each bill is saved on its own, so a failing row does not stop the rows after it.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "jrx_customerassess", new DynamicObject[]{customerassess}
                    , null);
            List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo.size() > 0) {
                // Errors are reported only for rows that have a client name, so messages for rows
                // without one are not shown.
                if (row.getDynamicObject("jrx_clientname") != null) {
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        buffer.append(row.getDynamicObject("jrx_clientname").get("name") + " : " + iOperateInfo).append("\r\n");
                    }
                }
            }
        }
        if (buffer.length() > 0) {
            this.getView().showMessage(buffer.toString());
        } else {
            this.getView().showSuccessNotification("");
        }
        // The flag is set even when some saves failed, so the next generate on the same data warns
        // instead of asking.
        this.getPageCache().put("isSave", "yes");
    }


    /**
     * Returns true for any Number, and for any String that Double.parseDouble accepts, such as
     * "12.5" or "1e3". It returns false for "abc", and also for null, since instanceof fails on
     * null.
     */
    public boolean isNumber(Object obj){

        //判断是否是数字类型

        if(obj instanceof Number ){

            return true;

        //判断是否是String类型

        }else if(obj instanceof String){

            try {

                Double.parseDouble((String)obj);

                return true;

            }catch (Exception e) {

                return false;

            }

        }else{

            return false;

        }

    }

}
