/*
 * Fills a repair form from related records. The applicant's department and phone come from the
 * user record, and the asset-card fields come either from a list picker or from a typed card
 * number. Clicking the jrx_assetsnumbers control opens the jrx_assetscards list, filtered to cards
 * whose administrator name matches the current user's name, and the "clientname" close callback
 * copies the first selected card into the form fields. Typing into jrx_assetnumbers instead
 * triggers propertyChanged, which looks the card up by jrx_aseetnumber and writes the result into
 * the current row of the jrx_assetsrepairs entry. The applicant logic runs both when a new record
 * is created and whenever jrx_applicant changes, so the two copies must stay in step.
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

public class AssetsRepairEditFormplugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // jrx_applicant holds a bos_user reference; when it is null, both derived fields are
        // cleared instead of looked up.
        DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
        if (userid != null) {
            // Loads the full bos_user record by primary key to read its entryentity rows and
            // phone.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The department comes from the first row of the user's entryentity, and is cleared
            // when the user has no such row.
            model.setValue("jrx_application", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            // The phone is copied as a string, even when the department is cleared for lack of an
            // entryentity row.
            model.setValue("jrx_applytelephone", user.getString("phone"));
        } else {
            model.setValue("jrx_application", null);
            model.setValue("jrx_applytelephone", null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only jrx_assetsnumbers is registered here, so it is the only key that click() acts on.
        this.addClickListeners(new String[]{"jrx_assetsnumbers"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control name = (Control) evt.getSource();
        if (name.getKey().equals("jrx_assetsnumbers")) {
            // Builds a jrx_assetscards list view for picking a card; the chosen rows come back
            // through closedCallBack, not from this method.
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_assetscards", false, 0,
                            true);
            // 设置弹窗大小
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1000"); // 宽度高度
            styleCss.setHeight("700");
            createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
            createShowListForm.setCaption("固定资产卡片");
            // The action id "clientname" is the value closedCallBack matches on, so the two
            // strings must be changed together.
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
            // The filter compares names as text, so a card is listed only when its
            // jrx_administrator name equals the current user's name exactly.
            createShowListForm.getListFilterParameter().setFilter(qFilter);

            this.getView().showForm(createShowListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if (actionId.equals("clientname")) {
            // 获取勾选中的列表行
            ListSelectedRowCollection ListRows = (ListSelectedRowCollection) evt.getReturnData();
            // When no rows come back, nothing changes; otherwise only the first selected row is
            // read, even if several were returned.
            if (ListRows != null) {
                // 根据主键加载选中的资产卡片,并将其信息设置到当前单据字段上
                DynamicObject returnData = BusinessDataServiceHelper.loadSingle(ListRows.get(0).getPrimaryKeyValue(),
                                "jrx_assetscards");
                Object number = returnData.get("number");
                Object aseetnumber = returnData.get("jrx_aseetnumber");
                Object name = returnData.get("name");
                Object enable = returnData.get("jrx_enable");
                returnData.getDynamicObjectCollection("jrx_userecord");
                // The card's primary key goes into jrx_assetsnumber and its number into
                // jrx_assetsnumbers; jrx_assetnumbers gets jrx_aseetnumber, and jrx_assettypes
                // gets jrx_enable.
                getModel().setValue("jrx_assetsnumber", returnData.getPkValue());
                getModel().setValue("jrx_assetsnumbers", number);
                getModel().setValue("jrx_assetnumbers", aseetnumber);
                getModel().setValue("jrx_assetsnames", name);
                getModel().setValue("jrx_assettypes", enable);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // Same lookup as afterCreateNewData, rerun on every applicant change. For example, picking
        // a user with an empty entryentity sets the department to null but still copies the phone.
        if ("jrx_applicant".equals(key)) {
            DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
            if (userid != null) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                model.setValue("jrx_application", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
                model.setValue("jrx_applytelephone", user.getString("phone"));
            } else {
                model.setValue("jrx_application", null);
                model.setValue("jrx_applytelephone", null);
            }
        }

        // This check is separate from the applicant one; a new jrx_assetnumbers value is matched
        // against the cards' jrx_aseetnumber.
        if (key.equals("jrx_assetnumbers")) {
            this.bringoutassetscards("jrx_assetnumbers", "jrx_aseetnumber");
        }
    }

    // 利用该方法根据资产卡片编号获取资产卡片信息
    private void bringoutassetscards(String field, String condition) {
        // 获取当前单据体行索引
        int currentRowIndex = getModel().getEntryCurrentRowIndex("jrx_assetsrepairs");
        // 获取当前单据体集合
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_assetsrepairs");
        // 获取当前行数据
        DynamicObject selectEntryData = entryEntity.get(currentRowIndex);

        // 获取到绑定的固定资产卡片编码(field)
        Object CardNumber = selectEntryData.get(field);

        // 对应到基础资料通过名称/编码其一寻找
        QFilter qFilter = new QFilter(condition, "=", CardNumber);

        // Loads only the listed fields of a card whose condition field equals the entered value; a
        // value that matches no card yields null.
        DynamicObject cardInfo = BusinessDataServiceHelper.loadSingle("jrx_assetscards",
                        "fid,number,jrx_aseetnumber,name,jrx_enable", new QFilter[]{qFilter});

        // Both a found card and a non-empty entered value are needed. An empty value always takes
        // the clearing branch, even if some card matches it.
        if (cardInfo != null && !ObjectUtils.isEmpty(CardNumber)) {
            Object assetnumbers = cardInfo.get("number");
            cardInfo.get("jrx_aseetnumber");
            Object name = cardInfo.get("name");
            Object enable = cardInfo.get("jrx_enable");
            // 把赋值数据 塞入当前工单据体行
            getModel().setValue("jrx_assetsnumber", cardInfo.getPkValue(), currentRowIndex);
            getModel().setValue("jrx_assetsnumbers", assetnumbers, currentRowIndex);
            getModel().setValue("jrx_assettype", enable);
            getModel().setValue("jrx_assetsnames", name, currentRowIndex);
            getModel().setValue("jrx_assettypes", enable, currentRowIndex);
        } else {
            // The typed jrx_assetnumbers value itself is left as it is, so the user can correct
            // it.
            getModel().setValue("jrx_assetsnumbers", null, currentRowIndex);
            getModel().setValue("jrx_assettype", null, currentRowIndex);
            getModel().setValue("jrx_assetsnames", null, currentRowIndex);
            getModel().setValue("jrx_assettypes", null, currentRowIndex);

            // The not-found tip appears only for a non-empty number, so clearing the field clears
            // the row without a warning.
            if (!ObjectUtils.isEmpty(CardNumber)) {
                this.getView().showTipNotification("该固定资产卡片不存在!");
            }
        }
    }

}
