/*
 * List-side handling for asset cards. Before the list binds, every card with no jrx_userdepartment
 * is given one fixed organization and saved. Clicking the purchase-request hyperlink resolves the
 * bill number stored on the card to a bill id and opens that bill read-only. After "custodian", a
 * user list opens, and its close callback writes the chosen user into jrx_administrator on each
 * selected card. After "updataorg", departments are filled by matching user names against
 * bos_user, and each card is saved separately.
 */
package com.torvilix.cbc.asset.formplugin.list;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @ClassName:AssetsCardsListFormplugin
 * @SuperClass:AbstractListPlugin
 * @Description:资产卡片列表插件
 */
public class AssetsCardsListFormplugin extends AbstractListPlugin
{
    @Override
    public void beforeBindData(EventObject e)
    {
        // setOrg runs on every bind, so each list load queries for cards without a department and
        // may save them.
        super.beforeBindData(e);
        //设置部门
        setOrg();
    }
    //资产申请单超链接跳转
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getHyperLinkClickEvent().getFieldName();
        if ("jrx_assetpurreqbill".equals(fieldName)) {
            // Cancelling suppresses the default hyperlink handling, so only the bill opened below
            // is shown.
            e.setCancel(true);
            BillList billList = (BillList) this.getView().getControl("billlistap");
            //获取选中行
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            //拿到该行id进行查询
            QFilter asscardqf = new QFilter("id", "=", currentSelectedRowInfo.getPrimaryKeyValue());
            // The card's jrx_assetpurreqbill holds a bill number, which the next query matches
            // against billno to find the bill id.
            DynamicObject asscard = QueryServiceHelper.queryOne("jrx_assetscards", "jrx_assetpurreqbill", asscardqf.toArray());
            if (asscard!=null) {
                //根据资产卡片的采购申请单键入的单据编号查询采购申请单的id
                QFilter assbillqf=new QFilter("billno","=",asscard.get("jrx_assetpurreqbill"));
                DynamicObject assbill = QueryServiceHelper.queryOne("jrx_assetpurreqbill", "id", assbillqf.toArray());
                // If no bill has that number, nothing opens and there is no message.
                if (assbill!=null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("jrx_assetpurreqbill");
                    showParameter.setPkId(assbill.get("id"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        FormOperate source = (FormOperate)e.getSource();
        // The selected rows come from the operation source. The custodian branch ignores them and
        // rereads the selection in closedCallBack.
        ListSelectedRowCollection listSelectedData = source.getListSelectedData();
        if("custodian".equals(key))
        {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
            showParameter.setCloseCallBack(new CloseCallBack(this,"bos_user"));
            this.getView().showForm(showParameter);
        }
        else if("updataorg".equals(key))
        {
            //判断列表选中的行数是否为空
            if (listSelectedData!=null)
            {
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                for (Object keyid : primaryKeyValues)
                {
                    // The whole card is loaded because both the header field and jrx_userecord
                    // rows may change. The card is saved at the end of each pass, one save per
                    // card.
                    DynamicObject jrx_assetscards = BusinessDataServiceHelper.loadSingle(keyid, "jrx_assetscards");
                    //获取当前使用人
                    Object jrx_currentuser = jrx_assetscards.get("jrx_currentuser");
                    //判断是否为空
                    if (!ObjectUtils.isEmpty(jrx_currentuser))
                    {
                        // Users are matched by name, not id. If two users share a name, or a user
                        // has several departments, queryOne gives a single row and only its
                        // entryentity.dpt is used.
                        QFilter filter = new QFilter("name","=",jrx_currentuser);
                        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "id,entryentity.dpt", filter.toArray());
                        // The department is overwritten only when a user is found with a non-empty
                        // department. Otherwise the card's existing value stays.
                        if (queryOne!=null&&!ObjectUtils.isEmpty(queryOne.get("entryentity.dpt")))
                        {
                            //回填到当前使用人部门
                            jrx_assetscards.set("jrx_userdepartment",queryOne.get("entryentity.dpt"));
                        }
                    }

                    //拿到分录
                    DynamicObjectCollection jrx_userecord = jrx_assetscards.getDynamicObjectCollection("jrx_userecord");
                    //遍历分录
                    for (DynamicObject userecord :jrx_userecord)
                    {
                        //判断使用人员是否为空
                        if (!ObjectUtils.isEmpty(userecord.get("jrx_username")))
                        {
                            QFilter filter = new QFilter("name","=",userecord.get("jrx_username"));
                            DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "id,entryentity.dpt", filter.toArray());
                            if (queryOne!=null&&!ObjectUtils.isEmpty(queryOne.get("entryentity.dpt")))
                            {
                                // Each usage-record row gets the department of the user whose name
                                // is in that row, resolved the same way as the header field.
                                userecord.set("jrx_orgdepartment", queryOne.get("entryentity.dpt"));
                            }
                        }
                    }
                    //保存
                    SaveServiceHelper.save(new DynamicObject[]{jrx_assetscards});
                }
            }
            else
            {
                // With no selection the operation ends without changing any card.
                return;
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The cast happens before the action id is checked, and the return data is null when the
        // user list closes without a choice.
        ListSelectedRowCollection returnData= (ListSelectedRowCollection)e.getReturnData();
        if ("bos_user".equals(actionId)&&returnData!=null)
        {
            //拿到控件
            BillList li = (BillList) this.getControl("billlistap");
            //拿到选中的行的id集合
            Object[] keyValues = li.getSelectedRows().getPrimaryKeyValues();
            //拿到需要设置的管理员的id值
            Object custodiankey=returnData.get(0).getPrimaryKeyValue();
            for (Object pk : keyValues)
            {
                //根据资产卡片表的id值为条件，将资产卡片表的需要设置管理员的字段为管理员
                DynamicObject assetscards = BusinessDataServiceHelper.loadSingle(pk, "jrx_assetscards");
                // The user's primary key is assigned directly to jrx_administrator. Each card is
                // then saved on its own.
                assetscards.set("jrx_administrator",custodiankey);
                //将更改了值的资产卡片表保存
                SaveServiceHelper.save(new DynamicObject[]{assetscards});
            }
            //刷新列表
            this.getView().invokeOperation("refresh");
        }
    }
    //设置所属组织
    private void setOrg()
    {
        // Only cards whose jrx_userdepartment is null are loaded, and only that one field is
        // loaded.
        DynamicObject[] jrx_assetscards=BusinessDataServiceHelper.load("jrx_assetscards","jrx_userdepartment",QFilter.isNull("jrx_userdepartment").toArray());
        for (DynamicObject assetscards : jrx_assetscards)
        {
            // The organization lookup uses the same fixed name filter for every card, so each pass
            // gets the same result.
            QFilter filter = new QFilter("name", "=", "中车信息技术有限公司");
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
            // If no organization has that name, the cards keep a null department but are still
            // passed to save below.
            if (org != null)
            {
                assetscards.set("jrx_userdepartment", org);
            }
        }
        // The save is skipped when no card lacks a department.
        if (jrx_assetscards.length>0)
        {
            SaveServiceHelper.save(jrx_assetscards);
        }
    }

}
