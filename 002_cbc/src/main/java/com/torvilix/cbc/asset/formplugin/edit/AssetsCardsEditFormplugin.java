/*
 * Fills defaults on a fixed asset card form and lets one button open a purchase request bill in
 * read-only mode. When a new card is created, it looks up an organization by a fixed name and, if
 * one is found, uses it as the creating organization. After data binding, an empty user department
 * is filled from the logged-in user's record. Clicking the registered button takes the typed
 * request number, trims it, finds that bill's id and opens the bill as a modal view. An error is
 * shown instead when the number is empty or matches no bill.
 */
package com.torvilix.cbc.asset.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按钮: 固定资产卡片 操作： 编辑
 * 功能: 申请单编号, 根据编号弹窗显示固定资产采购申请单详情
 **/
public class AssetsCardsEditFormplugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only acts on this key, so the button has to be registered here or its clicks never
        // reach the handler.
        this.addClickListeners("jrx_buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 创建单据时 , 按名称默认创建组织
        QFilter filter = new QFilter("name", "=", "中车信息技术有限公司");
        // 查找组织
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
        // When no organization has that exact name, nothing is written and the field keeps
        // whatever default the form gave it.
        if (org != null) {
            getModel().setValue("jrx_createorg",org.get("id"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 检测使用人所在部门, 如果为空 , 默认当前登录人的部门
        if (model.getValue("jrx_userdepartment") == null) {
            // The whole user record is loaded by the session's user id because the department
            // lives in the user's entry rows, not on the user itself.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(
                    RequestContext.get().getUserId(),
                    "bos_user");
            // The department comes from the first row of the user's entries; with no rows the
            // field stays empty, and any other rows are ignored.
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                model.setValue("jrx_userdepartment", entryentity.get(0).get("dpt"));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // 检测是否是查看申请单按钮
        if ("jrx_buttonap".equals(key)) {
            // 获取输入的固定资产采购申请单编码
            String assetpurreqbill = (String) this.getModel().getValue("jrx_assetpurreqbill");
            // 进行非空判断
            if (!StringUtils.isEmpty(assetpurreqbill)) {
                // 通过单据编码查找单据id
                QFilter filter = new QFilter("billno", "=", assetpurreqbill.trim());
                // Only the id is queried, because opening the bill needs nothing but its primary
                // key; the lookup uses the trimmed number, so stray spaces around the input still
                // match.
                DynamicObject assetpurreq = QueryServiceHelper.queryOne("jrx_assetpurreqbill", "id", filter.toArray());
                // 判断返回的对象是否是空的, 如果不为空, 弹出单据
                if (assetpurreq != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    // 显示固定资产采购申请单
                    showParameter.setFormId("jrx_assetpurreqbill");
                    // The bill is opened by primary key, so the typed number serves only to find
                    // that key.
                    showParameter.setPkId(assetpurreq.get("id"));
                    // 设置弹窗方式为模态
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // 设置界面状态为查看状态
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 显示界面
                    this.getView().showForm(showParameter);
                } else {
                    // The message repeats the number as the user typed it, without the trim used
                    // for the lookup.
                    this.getView().showErrorNotification(assetpurreqbill + "不存在！");
                }
            } else {
                // Reached when the request number field is empty, before any query is made.
                this.getView().showErrorNotification("固定资产采购申请单编号不存在！");
            }
        }
    }
}
