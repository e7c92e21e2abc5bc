/*
 * Fills an asset form with the applicant's department and with asset-card details, through three
 * paths: applicant changes, a filtered card picker and a typed card number. The department is
 * taken from the first entryentity row of the chosen bos_user record, both when a new record is
 * created and on every jrx_applicant change. The picker opens jrx_assetscards limited to cards
 * whose administrator name equals the current user's name. Its "clientname" callback copies the
 * first chosen card, including model, category key, acceptance date and original value. A value
 * typed into jrx_assetnumbers is looked up by jrx_aseetnumber from the current
 * jrx_assetretirements row, and the same fields are then either copied or cleared.
 */
package com.torvilix.cbc.asset.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class AssetsScrapEditFormplugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Only the department is derived from the applicant here. With no applicant, it is set to
        // null instead of looked up.
        DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
        if (userid != null) {
            // The full bos_user record is loaded by primary key, because the department comes from
            // its entryentity rows.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The department comes from the first row of the user's entryentity, and is cleared
            // when the user has no such row.
            model.setValue("jrx_application", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        } else {
            model.setValue("jrx_application", null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only jrx_assetsnumbers gets a click listener, so click() reacts to that key alone.
        this.addClickListeners(new String[]{"jrx_assetsnumbers"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control name = (Control) evt.getSource();
        if (name.getKey().equals("jrx_assetsnumbers")) {
            // Builds the jrx_assetscards picker; the selection is handled later in closedCallBack
            // under the action id set below.
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_assetscards", false, 0,
                            true);
            // 设置弹窗大小
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1000"); // 宽度高度
            styleCss.setHeight("700");
            createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
            createShowListForm.setCaption("固定资产卡片");
            // "clientname" must match the string tested in closedCallBack, or the picked card is
            // never copied.
            createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientname"));

            // ---------------- 根据当前登录的指定人权限显示单据 ----------------------

            // 获取当前登录用户id
            long userId = UserServiceHelper.getCurrentUserId();
            // 根据用户ID查询用户信息
            DynamicObject userInfoByID = UserServiceHelper.getUserInfoByID(userId, "");
            // 获取用户名
            String PersonName = userInfoByID.getString("name");
            // 只显示管理员为当前用户的资产卡片
            QFilter qFilter = new QFilter("jrx_administrator.name", "=", PersonName);
            // Cards are matched on the administrator's name text, so only cards whose
            // jrx_administrator name equals the logged-in user's name are listed.
            createShowListForm.getListFilterParameter().setFilter(qFilter);

            this.getView().showForm(createShowListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if (actionId.equals("clientname")) {
            // 获取勾选中的列表行
            ListSelectedRowCollection ListRows = (ListSelectedRowCollection) evt.getReturnData();
            // A null return leaves the form as it is; otherwise only the first selected row is
            // loaded, by its primary key.
            if (ListRows != null) {
                // 根据主键加载选中的资产卡片,并将其信息设置到当前单据字段上
                DynamicObject returnData = BusinessDataServiceHelper.loadSingle(ListRows.get(0).getPrimaryKeyValue(),
                                "jrx_assetscards");
                Object Number = returnData.get("number");
                Object aseetnumber = returnData.get("jrx_aseetnumber");
                Object Name = returnData.get("name");
                Object enable = returnData.get("jrx_enable");
                Object model = returnData.get("jrx_model");
                // jrx_category is a reference, so only its primary key is passed on. A card
                // without a category sets jrx_categorys to null.
                DynamicObject ategory = returnData.getDynamicObject("jrx_category");
                Object ategoryPK = null;
                if (ategory != null) {
                    ategoryPK = ategory.getPkValue();
                }
                Object acceptancedate = returnData.get("jrx_acceptancedate");
                Object originalvalue = returnData.get("jrx_originalvalue");
                // Each card property goes to its plural-named form field. For example,
                // jrx_acceptancedate fills jrx_entrydates and jrx_originalvalue fills
                // jrx_originalvalues.
                getModel().setValue("jrx_assetsnumbers", Number);
                getModel().setValue("jrx_assetnumbers", aseetnumber);
                getModel().setValue("jrx_assetsnames", Name);
                getModel().setValue("jrx_assettypes", enable);
                getModel().setValue("jrx_models", model);
                getModel().setValue("jrx_categorys", ategoryPK);
                getModel().setValue("jrx_entrydates", acceptancedate);
                getModel().setValue("jrx_originalvalues", originalvalue);
                // The card's own primary key is stored in jrx_assetsnumber after the descriptive
                // fields are set.
                getModel().setValue("jrx_assetsnumber", returnData.getPkValue());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // Refreshes the department on every applicant change. A user with an empty entryentity
        // sets it to null, the same as clearing the applicant.
        if ("jrx_applicant".equals(key)) {
            DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
            if (userid != null) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                model.setValue("jrx_application", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            } else {
                model.setValue("jrx_application", null);
            }
        }
        // A typed jrx_assetnumbers value starts the card lookup by jrx_aseetnumber.
        if (key.equals("jrx_assetnumbers")) {
            this.bringoutassetscards("jrx_assetnumbers", "jrx_aseetnumber");
        }
    }

    private void bringoutassetscards(String field, String condition) {
        IDataModel model = this.getModel();
        // 获取当前单据体行索引
        int currentRowIndex = getModel().getEntryCurrentRowIndex("jrx_assetretirements");
        // 获取当前单据体集合
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_assetretirements");
        // 获取当前行数据
        DynamicObject selectEntryData = entryEntity.get(currentRowIndex);

        // 获取到绑定的固定资产卡片编码(field)
        Object CardNumber = selectEntryData.get(field);

        // 对应到基础资料通过名称/编码其一寻找
        QFilter qFilter = new QFilter(condition, "=", CardNumber);

        // Loads only the listed fields of a card whose jrx_aseetnumber equals the entered value,
        // or null when none matches; every field copied below is in this list.
        DynamicObject cardInfo = BusinessDataServiceHelper.loadSingle("jrx_assetscards",
                        "fid,number,jrx_aseetnumber,name,jrx_enable,jrx_model,jrx_category,jrx_acceptancedate,jrx_originalvalue",
                        new QFilter[]{qFilter});
        // A found card is copied only when the entered value is non-empty; an empty value always
        // leads to the clearing branch.
        if (cardInfo != null && !ObjectUtils.isEmpty(CardNumber)) {
            Object number = cardInfo.get("number");
            Object aseetnumber = cardInfo.get("jrx_aseetnumber");
            Object name = cardInfo.get("name");
            Object enable = cardInfo.get("jrx_enable");
            Object model1 = cardInfo.get("jrx_model");
            // As in closedCallBack, only the category's primary key is kept, and a card without a
            // category gives null.
            DynamicObject jrx_category = cardInfo.getDynamicObject("jrx_category");
            Object ategory = null;
            if (jrx_category != null) {
                ategory = cardInfo.getDynamicObject("jrx_category").getPkValue();
            }
            Object acceptancedate = cardInfo.get("jrx_acceptancedate");
            Object originalvalue = cardInfo.get("jrx_originalvalue");
            // Same mapping as closedCallBack, so a typed number and a picked card fill the same
            // fields with the same values.
            getModel().setValue("jrx_assetsnumbers", number);
            getModel().setValue("jrx_assetnumbers", aseetnumber);
            getModel().setValue("jrx_assetsnames", name);
            getModel().setValue("jrx_assettypes", enable);
            getModel().setValue("jrx_models", model1);
            getModel().setValue("jrx_categorys", ategory);
            getModel().setValue("jrx_entrydates", acceptancedate);
            getModel().setValue("jrx_originalvalues", originalvalue);
            getModel().setValue("jrx_assetsnumber", cardInfo.getPkValue());
        } else {
            // The number field that was not entered is the one cleared, so the user's input stays.
            // Called from propertyChanged with field jrx_assetnumbers, the second branch runs: it
            // clears jrx_assetsnumbers and leaves the typed jrx_assetnumbers in place.
            if ("jrx_assetsnumbers".equals(field)) {
                getModel().setValue("jrx_assetnumbers", null, currentRowIndex);
            } else if ("jrx_assetnumbers".equals(field)) {
                getModel().setValue("jrx_assetsnumbers", null, currentRowIndex);
            }
            // The other card fields are cleared on the same row, including the card key in
            // jrx_assetsnumber, so no stale card data remains.
            getModel().setValue("jrx_assetsnames", null, currentRowIndex);
            getModel().setValue("jrx_assettypes", null, currentRowIndex);
            getModel().setValue("jrx_models", null, currentRowIndex);
            getModel().setValue("jrx_categorys", null, currentRowIndex);
            getModel().setValue("jrx_entrydates", null, currentRowIndex);
            getModel().setValue("jrx_originalvalues", null, currentRowIndex);
            getModel().setValue("jrx_assetsnumber", null, currentRowIndex);

            // The tip appears only when a non-empty number found no card; clearing the field
            // clears the row silently.
            if (!ObjectUtils.isEmpty(CardNumber)) {
                this.getView().showTipNotification("该固定资产卡片不存在!");
            }
        }

    }

}
