/*
 * Edit-form logic for an asset transfer bill that keeps department fields in step with their user
 * fields and links each handover row to an asset card. When a user field changes, the user's
 * bos_user record is loaded and the dpt of its first entryentity row is copied into the matching
 * department field. That field is cleared when the user is removed. Clicking jrx_asset opens a
 * list of asset cards. The close callback writes the chosen card's number and key into the current
 * jrx_handoverdetail row. A typed or changed asset code is resolved back to a card by matching
 * jrx_aseetnumber.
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
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
*@ClassName:AssetsTransferEditFormplugin
*@SuperClass:AbstractFormPlugin
*@Description:资产转移单编辑插件
*/
public class AssetsTransferEditFormplugin extends AbstractFormPlugin
{
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // On load the department is filled only when it is still empty, so a department already
        // saved on the bill is kept when the bill is reopened.
        IDataModel model=this.getModel();
        //领用人
        DynamicObject userid = (DynamicObject)model.getValue("jrx_returnee");
        //领用部门
        if(userid!=null&&model.getValue("jrx_department")==null)
        {
            //查询用户对应的部门
            DynamicObject user=BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
            //根据用户从中间表拿到部门
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            //给部门设置当前用户的部门一製
            model.setValue("jrx_department",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        }
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Registering jrx_asset as clickable is what routes its clicks to click(); without it the
        // card picker never opens.
        String[] clickArr = {"jrx_asset"};
        this.addClickListeners(clickArr);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        IDataModel model=this.getModel();
        // The three field checks below are independent, and each compares the changed property's
        // name against one field key.
        String key = e.getProperty().getName();
        //监听领用人
        if("jrx_returnee".equals(key))
        {
            // Unlike afterBindData, a change here always overwrites jrx_department. If the user
            // has two department rows, only the first one's dpt is used. If the user has none, the
            // department is set to null.
            DynamicObject userid = (DynamicObject)model.getValue("jrx_returnee");
            if(userid!=null)
            {
                //查询用户对应的部门
                DynamicObject user=BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
                //根据用户从中间表拿到部门
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                //给部门设置当前用户的部门一製
                model.setValue("jrx_department",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }
            else
            {
                //清空部门字段
                model.setValue("jrx_department",null);
            }
        }

        //监听承接用户
        if("jrx_undertaker".equals(key))
        {
            // Same lookup as for jrx_returnee, but the undertaker's department goes to
            // jrx_undertakeorg.
            DynamicObject userid = (DynamicObject)model.getValue("jrx_undertaker");
            if(userid!=null)
            {
                //查询用户对应的部门
                DynamicObject user=BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
                //根据用户从中间表拿到部门
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                //给部门设置当前用户的部门一製
                model.setValue("jrx_undertakeorg",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }
            else
            {
                //清空部门字段
                model.setValue("jrx_undertakeorg",null);
            }
        }

        //监听资产编码
        if ("jrx_asset".equals(key)) {
            //拿到当前选中行
            int row = this.getModel().getEntryCurrentRowIndex("jrx_handoverdetail");
            //拿到资产编码
            Object jrx_asset = this.getModel().getValue("jrx_asset", row);
            // The row is the current row of jrx_handoverdetail, so this branch acts only on the
            // row being edited. An empty asset code clears the card reference.
            if (ObjectUtils.isEmpty(jrx_asset)) {
                this.getModel().setValue("jrx_assetsnumberent", null, row);
            } else {
                //根据资产编码字段和资产编码的值查询出资产卡片信息id字段
                QFilter qFilter = new QFilter("jrx_aseetnumber", "=", jrx_asset);
                // Only the id of a card whose jrx_aseetnumber equals the entered code is loaded.
                // When no card matches, cardInfo is null and the reference is cleared.
                DynamicObject cardInfo = BusinessDataServiceHelper.loadSingle("jrx_assetscards", "id",new QFilter[]{qFilter});
                this.getModel().setValue("jrx_assetsnumberent", cardInfo, row);
            }
        }

    }

    @Override
    public void click(EventObject e)
    {
        super.click(e);
        Control click = (Control) e.getSource();
        String key = click.getKey();
        if ("jrx_asset".equals(key))
        {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_assetscards", false);
            // The action id "jrx_assetscards" is what closedCallBack checks to recognise the
            // return from this list.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetscards"));
            this.getView().showForm(showParameter);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("jrx_assetscards".equals(actionId))
        {
            //拿到当前选中行
            int row = this.getModel().getEntryCurrentRowIndex("jrx_handoverdetail");
            // Return data is null when the list closes without a selection, and then the row is
            // left unchanged.
            ListSelectedRowCollection selectPK =(ListSelectedRowCollection) e.getReturnData();
            if (selectPK != null)
            {
                // Only the first selected card's asset code and primary key are written.
                Object cardPk = selectPK.get(0).getPrimaryKeyValue();
                // The full card is loaded to read its asset number, while the key returned by the
                // list is written straight into the card reference field.
                DynamicObject card = BusinessDataServiceHelper.loadSingle(cardPk, "jrx_assetscards");
                this.getModel().setValue("jrx_asset", card.get("jrx_aseetnumber"), row);
                this.getModel().setValue("jrx_assetsnumberent", cardPk,row);
            }
        }
    }
}
