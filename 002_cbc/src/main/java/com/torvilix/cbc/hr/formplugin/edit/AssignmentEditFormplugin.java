/*
 * Backs the overtime assignment bill form, where the row key is "jrx_assignment". Toolbar clicks
 * open either the platform import dialog or an export template picker, and each of these is shown
 * modally. Their close callbacks, matched by action id, either refresh the form or build and
 * download an Excel file. Edits to the entry rows fill in the employee code, department and
 * position from the chosen user. Edits to a row's start and end times compute its raw and rounded
 * durations. A new bill takes its organisation and position from the creator's first-job record.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import com.torvilix.cbc.hr.formplugin.edit.importExcel.AccpExecleUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssignmentEditFormplugin extends AbstractFormPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String name = evt.getItemKey();
        // The id is 0 until the bill is saved, so import and export are refused on an unsaved
        // bill; the imported rows need an existing bill to attach to.
        if (name.equals("jrx_import")) {
            this.getModel().getEntryEntity("entryentity");
            if (this.getModel().getValue("id").equals(0L)) {
                this.getView().showTipNotification("请先保存单据");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            IFormView view = this.getView();
            showParameter.setCustomParam("BillTypeId", (Object) null);
            showParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
            showParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getCheckRightAppId());
            showParameter.setCustomParam("BillFormId", "jrx_assignment");
            showParameter.setCustomParam("ListName", "加班分配任务");
            // The import dialog loads AssignmentEntryImportEdit by class name, so renaming or
            // moving that class breaks the import without any compile error.
            showParameter.setCustomParam("ImportPlugin", "com.torvilix.cbc.hr.formplugin.edit.AssignmentEntryImportEdit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "listoperation" is what closedCallBack matches to refresh the form
            // once the import dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if ("jrx_exportdata".equals(name)) {
            if (this.getModel().getValue("id").equals(0L)) {
                this.getView().showTipNotification("请先保存单据");
                return;
            }
            this.showSelectTemplate();
        }

        super.itemClick(evt);
    }

    private void showSelectTemplate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("jrx_selectexporttemplate");
        showParameter.setCustomParam("TemplateType", this.getTemplateType());
        showParameter.setCustomParam("BillTypeId", "jrx_assignment");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "selectexporttemplate");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Sent to the template picker as its TemplateType parameter; the method is protected, so a
     * subclass can narrow the picker to another template type.
     */
    protected String getTemplateType() {
        return "IMPT";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        if ("listoperation".equals(closedCallBackEvent.getActionId())) {
            // A button is built on the fly and clicked so that the platform's "refresh" operation
            // runs, reloading the bill with the imported rows.
            Button bar = new Button();
            bar.setKey("btn_refresh");
            bar.setOperationKey("refresh");
            bar.setView(this.getView());
            bar.click();
        } else if ("selectexporttemplate".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Object[] templates = (Object[]) closedCallBackEvent.getReturnData();
            // Both filters apply at once, so the chosen template is used only if it belongs to
            // jrx_assignment; a template from another bill yields no key and falls through to the
            // notification.
            QFilter[] filters = new QFilter[]{new QFilter("bizobject.number", "=", "jrx_assignment"), new QFilter("id", "=", templates[0])};
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
            if (!pkIds.isEmpty()) {
                String billFormId = "jrx_assignment";
                // The key comes back as an Object, so it is turned into a string before being
                // parsed to Long.
                Long templateId = Long.valueOf(String.valueOf(pkIds.get(0)));

                try {
                    FormView formView = (FormView) this.getView();
                    String routeAppId = formView.getFormShowParameter().getServiceAppId();
                    // The export helper returns a download URL; an empty result skips the download
                    // without any message.
                    String url = AccpExecleUtil.export(this.getView(), routeAppId, billFormId, templateId);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getView().download(url);
                        this.getView().sendFormAction(this.getView());
                    }
                } catch (IOException e) {
                    // The IOException is rethrown as a business exception so that the platform
                    // shows its message to the user.
                    throw new KDBizException(e.getMessage());
                }
            } else {
                this.getView().showTipNotification("请内置配置设备详情模板");
            }
        }

        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        this.getView();
        this.getPageCache();
        ChangeData[] valueSet = e.getChangeSet();
        // A single change can touch several rows, for example a paste or a batch set, so each
        // changed row is handled through its own row index.
        for (int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            if ("jrx_userinfo".equals(name)) {
                DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_userinfo", rowIndex);
                this.changeUserCode(user, rowIndex);
            } else if ("jrx_starttime".equals(name) || "jrx_endtime".equals(name)) {
                Date planstartdate = (Date) this.getModel().getValue("jrx_starttime", rowIndex);
                Date plancompletedate = (Date) this.getModel().getValue("jrx_endtime", rowIndex);
                if (planstartdate != null && plancompletedate != null) {
                    BigDecimal differHour = getDifferHour(planstartdate, plancompletedate);
                    // The raw hours are cut to one decimal: 08:00 to 11:40 gives 3.666… hours,
                    // stored as 3.6.
                    differHour = differHour.setScale(1, RoundingMode.DOWN);
                    this.getModel().setValue("jrx_duration", differHour, rowIndex);

                    BigDecimal integerPart = differHour.setScale(0, RoundingMode.DOWN);
                    BigDecimal fractionalPart = differHour.subtract(integerPart);


                    // compareTo(...) != -1 means "at least". Rows under 2.5 hours count as 0.
                    // Otherwise the hours are rounded down to a half hour: 3.6 has fraction 0.6,
                    // so it gives 3.5, and 4.3 gives 4.
                    if (differHour.compareTo(new BigDecimal(2.5)) != -1) {
                        if (fractionalPart.compareTo(new BigDecimal(0.5)) != -1) {
                            getModel().setValue("jrx_actualduration", integerPart.add(new BigDecimal(0.5)), rowIndex);
                        } else {
                            getModel().setValue("jrx_actualduration", integerPart, rowIndex);
                        }
                    } else {
                        getModel().setValue("jrx_actualduration", 0, rowIndex);
                    }

                    // A reversed range first yields negative durations. This check then clears the
                    // field just edited along with both durations, so the earlier value of the
                    // other time field is kept.
                    if (planstartdate.compareTo(plancompletedate) > 0) {
                        this.getView().showTipNotification("计划完成日期不允许早于计划开始日期");
                        this.getModel().setValue(name, (Object) null, rowIndex);
                        this.getModel().setValue("jrx_duration", null, rowIndex);
                        this.getModel().setValue("jrx_actualduration", null, rowIndex);
                    }
                }
            } else if ("jrx_beassesseduser".equals(name)) {
                DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_beassesseduser", rowIndex);
                this.changeUserCode(user, rowIndex);
            }
        }
    }

    /**
     * 两个日期对象之间间隔的小时数
     */
    private static BigDecimal getDifferHour(Date startDate, Date endDate) {
        // The constant fits in an int before it is widened to float. An hour is 3,600,000 ms.
        float hourM = 1000 * 60 * 60;
        // The result keeps ten decimals and is truncated toward zero, so a negative difference,
        // with the end before the start, stays negative rather than being rounded further down.
        long differ = endDate.getTime() - startDate.getTime();
        // 毫秒差换算为小时数
        return BigDecimal.valueOf(differ).divide(BigDecimal.valueOf(hourM), 10, RoundingMode.DOWN);
    }

    /**
     * Returns the same time of day, one calendar day earlier.
     */
    public Date subDay(Date dt) {
        // Calendar.getInstance uses the JVM default time zone, so across a daylight-saving change
        // the result keeps the wall-clock time rather than being exactly 24 hours earlier.
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        rightNow.add(Calendar.DATE, -1);
        return rightNow.getTime();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        // Every row not marked ispartjob overwrites org and jrx_applyposition, so if there are
        // several such rows the last one wins.
        for (DynamicObject items : entryentity) {
            boolean ispartjob = items.getBoolean("ispartjob");
            if (!ispartjob) {
                this.getModel().setValue("org", items.get("dpt"));
                this.getModel().setValue("jrx_applyposition", items.get("position"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 转换人员工号
     */
    public void changeUserCode(DynamicObject user, int rowindex) {
        // Each key is a target field on the row. A source without a dot is read from the user
        // record itself; a source "entryentity.x" is read as field x of a job row.
        Map<String, String> filedMap = new HashMap<String, String>();
        filedMap.put("jrx_employeecode", "number");
        filedMap.put("jrx_department", "entryentity.dpt");
        filedMap.put("jrx_position", "entryentity.position");
        Set<String> keySet = filedMap.keySet();
        // Clearing the user clears all three derived fields on that row, so no stale code or
        // department is left behind.
        if (user == null) {
            for (String item : keySet) {
                this.getModel().setValue(item, null, rowindex);
            }
            return;
        }

        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        // Only rows not marked ispartjob are copied, and the last one wins; a user with no such
        // row leaves the three fields unchanged.
        for (DynamicObject items : entryentity) {
            boolean ispartjob = items.getBoolean("ispartjob");

            if (!ispartjob) {
                for (String item : keySet) {

                    if (filedMap.get(item).indexOf("entryentity.") == -1) {
                        this.getModel().setValue(item, user.get(filedMap.get(item)), rowindex);
                    } else {
                        this.getModel().setValue(item, items.get(filedMap.get(item).split("\\.")[1]), rowindex);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick receives the jrx_import and jrx_exportdata keys only because this toolbar is
        // registered here.
        this.addItemClickListeners(new String[]{"jrx_advcontoolbarap"});
    }

    public void setLeveldays() {
    }
}
