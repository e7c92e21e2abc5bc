/*
 * Keeps a return form's department fields and detail rows filled from user and asset-card records.
 * The header department follows jrx_returnee: it is filled after data binding only if it is still
 * empty, and refreshed whenever the returnee changes. Through addreturneeent, each
 * jrx_returndetails row gets its jrx_orgfent department from that row's jrx_returneeent user, both
 * when rows are added and when that user changes. Clicking jrx_asset opens an unfiltered
 * jrx_assetscards list, and the first selected card's jrx_aseetnumber, name, jrx_model,
 * jrx_dispose and jrx_purchasedate values are written into the current detail row.
 */
package com.torvilix.cbc.asset.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssetsSreturnEditFormplugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only jrx_asset gets a click listener, so it is the only key that opens the card list.
        this.addClickListeners(new String[]{"jrx_asset"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject userid = (DynamicObject) model.getValue("jrx_returnee");
        // Runs on every bind, and the null check keeps a department that is already set from being
        // overwritten by the returnee's first department.
        if (userid != null && model.getValue("jrx_department") == null) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The department comes from the first row of the user's entryentity, and stays empty
            // when the user has no such row.
            if (entryentity.size() > 0) {
                model.setValue("jrx_department", entryentity.get(0).get("dpt"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if ("jrx_returnee".equals(key)) {
            DynamicObject userid = (DynamicObject) model.getValue("jrx_returnee");
            if (userid != null) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // When the new returnee has no entryentity row, the previous department is kept.
                // Only a null returnee clears it.
                if (entryentity.size() > 0) {
                    model.setValue("jrx_department", entryentity.get(0).get("dpt"));
                }
            } else {
                model.setValue("jrx_department", null);
            }
        } else if ("jrx_returneeent".equals(key)) {
            // A row-level returnee change refreshes jrx_orgfent on the current jrx_returndetails
            // row.
            int row = this.getModel().getEntryCurrentRowIndex("jrx_returndetails");
            this.addreturneeent(row);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("jrx_asset".equals(key)) {
            // No list filter is set, so any card the list shows can be picked; the choice returns
            // under action id "jrx_assetscards".
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_assetscards", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetscards"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("jrx_assetscards".equals(actionId)) {
            // The row index is read when the list closes, so the card lands on whichever detail
            // row is current at that moment.
            int row = this.getModel().getEntryCurrentRowIndex("jrx_returndetails");
            ListSelectedRowCollection ListRows = (ListSelectedRowCollection) e.getReturnData();
            if (ListRows != null) {
                this.bringoutassetscards(ListRows.get(0).getPrimaryKeyValue(), row);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if ("jrx_returndetails".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Each added row is filled from its own index, so adding several rows at once fills
            // each from its own jrx_returneeent value.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int row = rowDataEntity.getRowIndex();
                this.addreturneeent(row);
            }
        }
    }

    private void addreturneeent(int row) {
        IDataModel model = this.getModel();
        // Reads the row's own returnee, not the header jrx_returnee, so rows can carry different
        // users and departments.
        DynamicObject userid = (DynamicObject) model.getValue("jrx_returneeent", row);
        if (userid != null) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            if (entryentity.size() > 0) {
                model.setValue("jrx_orgfent", entryentity.get(0).get("dpt"), row);
            }
        } else {
            // A null row returnee clears jrx_orgfent. A returnee with no entryentity row leaves it
            // unchanged.
            model.setValue("jrx_orgfent", null, row);
        }
    }

    // 根据资产卡片主键将资产卡片信息带到指定行
    private void bringoutassetscards(Object pkid, int row) {

        // Loads the whole card by primary key. The card's jrx_aseetnumber, not its number, is what
        // goes into jrx_asset.
        DynamicObject assetscards = BusinessDataServiceHelper.loadSingle(pkid, "jrx_assetscards");

        getModel().setValue("jrx_asset", assetscards.get("jrx_aseetnumber"), row);
        getModel().setValue("jrx_assetname", assetscards.get("name"), row);
        getModel().setValue("jrx_modelent", assetscards.get("jrx_model"), row);
        getModel().setValue("jrx_disposeent", assetscards.get("jrx_dispose"), row);
        getModel().setValue("jrx_purchasedateent", assetscards.get("jrx_purchasedate"), row);

    }

}
