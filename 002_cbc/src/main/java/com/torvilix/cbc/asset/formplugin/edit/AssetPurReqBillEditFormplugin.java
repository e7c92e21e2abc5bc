/*
 * Edit plugin for the asset purchase request bill. Clicking the name fields opens a single-select
 * material list, and the close callback writes that material's name, model and unit into the
 * current row of the matching entry. Other clicks download the attachments of the first
 * "jrx_assdefault" record or pick an acceptance bill number. Field changes fill the applicant's
 * department and toggle "jrx_epibolyatt" visibility and whether the project is required.
 * afterBindData sets visibility and required fields from the bill status and the "actualdeal" and
 * "execute" custom parameters. The "actualsave" operation marks the bill with "jrx_actualsave".
 */
package com.torvilix.cbc.asset.formplugin.edit;

import java.net.URLEncoder;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 资产采购类
 *
 */
public class AssetPurReqBillEditFormplugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("jrx_assetname", "jrx_actualassetname");//添加点击监听
        this.addClickListeners("jrx_buttonap");//警判
        this.addClickListeners("jrx_checkandaccept");//验收单
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if ("jrx_assetname".equals(key)) {//申请资产名称弹框
            // The second argument false opens a single-select list, which matches the callback
            // reading only the first selected key.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_material", false);
            // The action id is the entry key itself, so closedCallBack can pass it straight to
            // getEntryCurrentRowIndex to find the row to fill.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqentry"));
            this.getView().showForm(showParameter);
        }

        if ("jrx_actualassetname".equals(key)) {//实际资产名字弹框
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_material", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_actualpurentry"));
            this.getView().showForm(showParameter);
        }
        if ("jrx_buttonap".equals(key)) {            //点击警惕操作会下载警惕、
            // Every "jrx_assdefault" record is loaded with only its id, and only the first one is
            // used.
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_assdefault", "id", null);
            if (load.length > 0) {
                Object id = load[0].get("id");
                // Each attachment of panel "jrx_attachmentpanelap" triggers its own download, so
                // two attachments start two downloads.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_assdefault", id, "jrx_attachmentpanelap");
                for (Map<String, Object> att : attachments) {
                    Object attPkId = att.get("attPkId");   //附件id
                    AttachmentDto attachmentInfoByAttPk = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
                    String resourcePath = attachmentInfoByAttPk.getResourcePath(); //文件存来源id
                    // The stored resource path is URL-encoded before it is turned into a full
                    // attachment URL.
                    this.getView().download(UrlService.getAttachmentFullUrl(URLEncoder.encode(resourcePath)));
                }

            }
        }
        //验收单弹框
        if ("jrx_checkandaccept".equals(key)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_puracceptbill", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "checkandaccept"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId = c.getActionId();
        Object returnData = c.getReturnData();
        //申请资产名称弹框
        if (("jrx_assetpurreqentry".equals(actionId) || "jrx_actualpurentry".equals(actionId)) && returnData != null) {
            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            // Only the first selected key is used.
            Object id = li.getPrimaryKeyValues()[0];//得到主键id
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bd_material"); //得到动态对象
            // Fields are written to whichever row is current in the entry named by the action id,
            // so the callback relies on that row still being current after the list closes.
            int row = this.getModel().getEntryCurrentRowIndex(actionId);            //得到当前行
            if ("jrx_assetpurreqentry".equals(actionId)) {
                this.getModel().setValue("jrx_assetname", obj.get("name"), row);
                this.getModel().setValue("jrx_model", obj.get("modelnum"), row);  //型号
                // The unit is written only when the material has a base unit; otherwise the row
                // keeps whatever unit it had.
                if (obj.get("baseunit") != null) {
                    DynamicObject unitobj = (DynamicObject) obj.get("baseunit"); //计量单位
                    this.getModel().setValue("jrx_unit", unitobj.get("name"), row);        //得到计量单位的名字
                }
            }
            if ("jrx_actualpurentry".equals(actionId)) {
                this.getModel().setValue("jrx_actualassetname", obj.get("name"), row);
                this.getModel().setValue("jrx_actualmodel", obj.get("modelnum"), row);  //型号
                if (obj.get("baseunit") != null) {
                    DynamicObject unitobj = (DynamicObject) obj.get("baseunit"); //计量单位
                    this.getModel().setValue("jrx_actualunit", unitobj.get("name"), row);        //得到计量单位的名字
                }
            }

        }
        if ("checkandaccept".equals(actionId) && returnData != null) {

            ListSelectedRowCollection li = (ListSelectedRowCollection) returnData;
            Object id = li.getPrimaryKeyValues()[0];//得到主键id
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "jrx_puracceptbill"); //得到动态对象
            // Copies the chosen acceptance bill's "billno" into "jrx_checkandaccept", with no row
            // index.
            this.getModel().setValue("jrx_checkandaccept", obj.get("billno"));

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        // The department is read from the user's "entryentity" rows loaded from "bos_user", not
        // from the applicant object in the form.
        if ("jrx_applier".equals(key)) {//申请人 选择通讯录带出申请部门
            DynamicObject userid = (DynamicObject) model.getValue("jrx_applier");
            if (userid != null) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // The department comes from the user's first department row, and is cleared when
                // there is none. Clearing the applier clears both phone and department.
                model.setValue("jrx_applydept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));    //申请部门
            } else {
                model.setValue("jrx_phone", null);//申请人手机号
                model.setValue("jrx_applydept", null);    //申请部门
            }
        } else if ("jrx_investment".equals(key)) {
            epibolyatt();
        }
        // This is a separate if, so isProject reruns whenever the purchase type or the
        // model-purchase flag changes.
        if ("jrx_typeofpurchase".equals(key) || "jrx_ismodelpur".equals(key)) {
            isProject();
        }

    }

    /**
     * Shows "jrx_epibolyatt" when any row of "jrx_assetpurreqentry" has investment "2" and hides
     * it otherwise. For rows "1" and "2" it is shown; for no rows it is hidden.
     */
    private void epibolyatt() {
        DynamicObjectCollection assetpurreqentry = this.getModel().getEntryEntity("jrx_assetpurreqentry");
        boolean is = false;
        for (DynamicObject ass : assetpurreqentry) {
            if ("2".equals(ass.get("jrx_investment"))) {   //立项情况 有无立项
                is = true;
            }
        }
        if (is) {
            this.getView().setVisible(true, new String[]{"jrx_epibolyatt"});//立项
        } else {
            //立项不可见
            this.getView().setVisible(false, new String[]{"jrx_epibolyatt"});//立项
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // A new bill gets the same department derivation as a later applicant change, using
        // whatever default applicant the model holds.
        DynamicObject userid = (DynamicObject) model.getValue("jrx_applier");
        if (userid != null) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            model.setValue("jrx_applydept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        } else {
            model.setValue("jrx_phone", null);//申请人手机号
            model.setValue("jrx_applydept", null);    //申请部门
        }
        // Looks up the organisation by a fixed name; when no match is found, "jrx_createorg" keeps
        // its default.
        QFilter filter = new QFilter("name", "=", "中车信息技术有限公司");
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
        if (org != null) {
            this.getModel().setValue("jrx_createorg", org.get("id"));
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility of "jrx_epibolyatt" is recomputed from the loaded rows on every bind.
        this.epibolyatt(); //投资情况
        // Both items are hidden first; the checks below may show them again, so this order lets
        // any later true win.
        this.getView().setVisible(false, new String[]{"jrx_flexpanelap"});//申请人信息不可见
        this.getView().setVisible(false, new String[]{"jrx_btnactualsave"});//实际保存不可见
        // Status "C" shows the applicant panel read-only and makes "jrx_actualassetno" required on
        // both the edit control and its property. The getValue result must not be null here.
        if ("C".equals(this.getModel().getValue("billstatus").toString())) {
            this.getView().setVisible(true, new String[]{"jrx_flexpanelap"});    //显示申请人信息

            this.getView().setEnable(false, new String[]{"jrx_flexpanelap"});    //不可编辑申请人信息
            //实际资产盘点编码
            TextEdit plan = (TextEdit) this.getView().getControl("jrx_actualassetno");
            plan.setMustInput(true);
            TextProp property = (TextProp) plan.getProperty();
            property.setMustInput(true);
        } else {
            TextEdit plan = (TextEdit) this.getView().getControl("jrx_actualassetno");
            plan.setMustInput(false);
            TextProp property = (TextProp) plan.getProperty();
            property.setMustInput(false);
        }
        // A true "jrx_ispurresult" shows the panel even when the status is not "C", without
        // changing whether it is editable.
        if ((boolean) this.getModel().getValue("jrx_ispurresult")) {
            this.getView().setVisible(true, new String[]{"jrx_flexpanelap"});    //显示申请人信息
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With "actualdeal" set to "1", the panel and the actual-save button are shown and
        // editable. One "jrx_actualpurentry" row is appended per request row, and existing actual
        // rows are not removed first.
        if (customParams != null && customParams.containsKey("actualdeal")) {
            if ("1".equals(customParams.get("actualdeal"))) {  //实际处理
                this.getView().setVisible(true, new String[]{"jrx_flexpanelap"});    //显示申请人信息
                this.getView().setVisible(true, new String[]{"jrx_btnactualsave"});//实际保存显示
                this.getView().setEnable(true, new String[]{"jrx_flexpanelap"});//能编辑所有
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_assetpurreqentry");
                for (DynamicObject dyo : entryEntity) {
                    int createNewEntryRow = this.getModel().createNewEntryRow("jrx_actualpurentry");
                    this.getModel().setValue("jrx_actualassetname", dyo.get("jrx_assetname"), createNewEntryRow);    //实际设备名称
                    this.getModel().setValue("jrx_actualmodel", dyo.get("jrx_model"), createNewEntryRow);    //实际型号
                    this.getModel().setValue("jrx_actualunit", dyo.get("jrx_unit"), createNewEntryRow);    //实际计量单位
                    this.getModel().setValue("jrx_actualassetclass", dyo.get("jrx_assetclass"), createNewEntryRow);    //实际资产类别
                    this.getModel().setValue("jrx_actualinvestment", dyo.get("jrx_investment"), createNewEntryRow);    //实际立项情况
                    // The request amount becomes the purchase limit of the new actual row.
                    this.getModel().setValue("jrx_purmoney", dyo.get("jrx_amount"), createNewEntryRow);    //采购限额
                    this.getModel().setValue("jrx_actualqty", dyo.get("jrx_qty"), createNewEntryRow);    //采购数量

                }
            }

        }
        //采购执行所需的参数
        Object execute = this.getView().getFormShowParameter().getCustomParam("execute");
        // In "execute" mode only the purchase date becomes required. In any other mode the
        // "jrx_actualassetno" requirement set above for status "C" is cleared again, and purchase
        // date, supplier and contract become optional.
        if ("execute".equals(execute)) {
            // 采购日期必填
            DateEdit purtime = (DateEdit) this.getControl("jrx_purtime");
            purtime.setMustInput(true);
            DateProp purtimeproperty = (DateProp) purtime.getProperty();
            purtimeproperty.setMustInput(true);
        } else {
            //实际资产盘点编码
            TextEdit plan = (TextEdit) this.getView().getControl("jrx_actualassetno");
            plan.setMustInput(false);
            TextProp property = (TextProp) plan.getProperty();
            property.setMustInput(false);

            //采购日期不必填
            DateEdit purtime = (DateEdit) this.getControl("jrx_purtime");
            purtime.setMustInput(false);
            DateProp purtimeproperty = (DateProp) purtime.getProperty();
            purtimeproperty.setMustInput(false);
            //采购供应商不必填
            BasedataEdit supplier = (BasedataEdit) this.getControl("jrx_supplier");
            supplier.setMustInput(false);
            BasedataProp supplierproperty = (BasedataProp) supplier.getProperty();
            supplierproperty.setMustInput(false);
            //采购合同不必填
            BasedataEdit purcontract = (BasedataEdit) this.getControl("jrx_purcontract");
            purcontract.setMustInput(false);
            BasedataProp purcontractproperty = (BasedataProp) purcontract.getProperty();
            purcontractproperty.setMustInput(false);
            // Outside execute mode the actual-save flag is reset to false on every bind.
            this.getModel().setValue("jrx_actualsave", false);

        }

        //设置项目是否必填
        this.isProject();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        // The flag is set before the operation proceeds, so the data the operation works on
        // already carries jrx_actualsave true.
        if ("actualsave".equals(key)) {//实际保存
            this.getModel().setValue("jrx_actualsave", true);
        }
    }

    /**
     * 设置项目是否必填
     */
    public void isProject() {
        // The project is optional when pooled procurement is "A" and the purchase type is "C", or
        // when "jrx_ismodelpur" is true; otherwise it is required. For example, "A" with "B" and
        // false gives required, and "A" with "C" gives optional. "jrx_ismodelpur" must hold a
        // non-null Boolean for this cast.
        boolean jrxIsmodelpur = (boolean) this.getModel().getValue("jrx_ismodelpur");
        Object jrxPooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
        Object jrxTypeofpurchase = this.getModel().getValue("jrx_typeofpurchase");
        if (("A".equals(jrxPooledprocurement) && "C".equals(jrxTypeofpurchase)) || jrxIsmodelpur) {
            //项目不必填
            BasedataEdit jrx_project = (BasedataEdit) this.getView().getControl("jrx_project");
            jrx_project.setMustInput(false);
            BasedataProp project = (BasedataProp) jrx_project.getProperty();
            project.setMustInput(false);
        } else if (!("A".equals(jrxPooledprocurement) && "C".equals(jrxTypeofpurchase)) || !jrxIsmodelpur) {
            //项目必填
            BasedataEdit jrx_project = (BasedataEdit) this.getView().getControl("jrx_project");
            jrx_project.setMustInput(true);
            BasedataProp project = (BasedataProp) jrx_project.getProperty();
            project.setMustInput(true);
        }

    }
}
