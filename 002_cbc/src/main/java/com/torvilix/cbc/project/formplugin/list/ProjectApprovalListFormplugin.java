/*
 * Handles the project approval bill list around its operations. Before an operation runs,
 * beforeDoOperation finds the focused row's project number and cancels unaudit when a change bill,
 * bidding bill, contract or WBS task not in status A refers to that project, and cancels up when a
 * change bill exists. After a successful up, afterDoOperation caches the bill number and triggers
 * copy. After a successful unaudit it deletes the matching project info record. After a successful
 * cancellation it opens a modal form whose close is handled in closedCallBack, which cancels each
 * selected bill.
 */
package com.torvilix.cbc.project.formplugin.list;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * @Description: 立项管理列表
 */
public class ProjectApprovalListFormplugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // The source is cast to FormOperate to reach the list focus row, which the unaudit branch
        // below relies on.
        FormOperate source = (FormOperate) e.getSource();
        // 1、拿到焦点行
        ListSelectedRow listFocusRow = source.getListFocusRow();
        if (key.equals("up")) {
            // 2、升版成功后缓存单据编号并执行复制
            if (operationResult.isSuccess()) {
                // The bill number comes from the list control's current selected row, not from the
                // focus row read above.
                BillList control = getControl("billlistap");
                Object primaryKeyValue = control.getCurrentSelectedRowInfo().getBillNo();
                // The bill number of the current row is put under "billno" plus this list's page id
                // in the shared "projectapproval" cache before copy is invoked, so the copied bill,
                // whose parent page is this list, finds its own entry when copy runs.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("projectapproval");
                cache.put("billno" + getView().getPageId(), primaryKeyValue.toString());
                String string = (String) cache.get("billno" + getView().getPageId());
                getView().invokeOperation("copy");
            }
        }
        // 3、反审核时删除项目信息
        else if (!"audit".equals(key)) {
            if ("unaudit".equals(key)) {
                if (operationResult.isSuccess()) {
                    // The project number is taken from the approval bill loaded by bill number,
                    // and every jrx_projectinfo record with that number is deleted;
                    // beforeDoOperation has already cancelled unaudit if the project is referenced
                    // elsewhere.
                    Object billNo = listFocusRow.getBillNo();
                    QFilter appfilter = new QFilter("billno", "=", billNo);
                    DynamicObject approval = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", "jrx_projectno", appfilter.toArray());
                    Object projectno = approval.get("jrx_projectno");
                    QFilter profilter = new QFilter("number", "=", projectno);
                    DeleteServiceHelper.delete("jrx_projectinfo", profilter.toArray());
                }
            }
        }
        // This check sits outside the if/else chain above, so it is evaluated for every operation
        // key.
        if ("cancellation".equals(key) && e.getOperationResult().isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("jrx_cancellation");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "cancell" action id links this modal form to the branch in closedCallBack that
            // performs the cancellation.
            showParameter.setCloseCallBack(new CloseCallBack(this, "cancell"));
            getView().showForm(showParameter);

        }
    }


    /**
     * Acts only when the cancellation form returns a map whose result is "confirm". It then calls
     * cancellation once for each distinct primary key among the list's selected rows and passes
     * the returned choice as the approval opinion. A null return does nothing. The view is
     * refreshed after the loop whether or not any row succeeded.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("cancell".equals(actionId)) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection datas = list.getSelectedRows();
            // listid holds the primary keys already handled, so several selected rows sharing one
            // primary key lead to a single cancellation of that bill.
            List<String> listid = new ArrayList<>();
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object result = returnData.get("result");
                if (result.equals("confirm")) {
                    for (ListSelectedRow data : datas) {
                        if (!listid.contains(data.getPrimaryKeyValue().toString())) {
                            listid.add(data.getPrimaryKeyValue().toString());
                            boolean cancellation = cancellation(data, returnData.get("choice").toString());
                            if (cancellation) {
                                // The success notification is the row's bill number followed by a
                                // fixed message.
                                getView().showSuccessNotification(data.getBillNo() + "\u6d63\u6ec3\u7c3e\u93b4\u612c\u59db\u951b\ufffd");
                            }
                        }
                    }
                    getView().updateView();
                }
            }
        }
    }

    /**
     * Cancels one approval bill and returns true only when it is saved. The workflow status for
     * the bill id is fetched. If there is no status, or the current node name differs from the
     * fixed one, an error is shown and false is returned. Otherwise the bill is loaded and set to
     * status D, taken off the newest flag, and given a new approval entry with the current user,
     * the current time, a fixed result text and the chosen opinion.
     */
    private boolean cancellation(ListSelectedRow data, String choice) {
        String id = data.getPrimaryKeyValue().toString();
        boolean is = true;
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{id});
        List<BizProcessStatus> list = bizProcessStatus.get(id);
        if (list != null) {
            // Only the first status entry's current node is checked.
            String currentNodeName = list.get(0).getCurrentNodeName();
            if ("\u93bb\u612a\u6c26".equals(currentNodeName)) {
                SimpleDateFormat sdfdatetime = CBDUtils.sdfDateTime;
                DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "jrx_projectapproval");
                // Status D serves as the cancelled marker here: a bill already in D is reported,
                // nothing is saved, and false is returned.
                if (!"D".equals(project.get("billstatus"))) {
                    project.set("billstatus", "D");
                } else {
                    getView().showErrorNotification(data.getBillNo() + "\u5bb8\u8e6d\u7d94\u6434\u71c2\u7d12");
                    return false;
                }
                project.set("jrx_newest", false);
                DynamicObjectCollection ent = project.getDynamicObjectCollection("jrx_approvalentry");
                DynamicObject addNew = ent.addNew();
                addNew.set("jrx_approvaluser", RequestContext.get().getCurrUserId());
                addNew.set("jrx_approvaldate", new Date());
                addNew.set("jrx_approvalresult", "\u6d63\u6ec3\u7c3e");
                addNew.set("jrx_approvalopinions", choice);
                // jrx_numberno holds the bill number of another approval bill. When it is set,
                // that bill is marked newest again, so the newest flag moves from the cancelled
                // bill back to it.
                if (!StringUtils.isEmpty(project.getString("jrx_numberno"))) {
                    QFilter filter = new QFilter("billno", "=", project.getString("jrx_numberno"));
                    // Only jrx_newest is loaded, and it is the only field changed before the save.
                    DynamicObject old = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", "jrx_newest", filter.toArray());
                    if (old != null) {
                        old.set("jrx_newest", true);
                        SaveServiceHelper.save(new DynamicObject[]{old});
                    }
                }
                // The earlier bill is saved in its own call before this one, so the two saves are
                // separate operations.
                SaveServiceHelper.save(new DynamicObject[]{project});
            } else {
                // A workflow at any other node gets the same fixed error text as a bill with no
                // workflow status below.
                getView().showErrorNotification(data.getBillNo() + "\u6d63\u6ec3\u7c3e\u6fb6\u8fab\u89e6\u951b\u4f8a\u7d19\u9359\ue044\u5391\u7481\u9550\u7d94\u6434\u71bb\ue766\u6939\u51b2\u6d16\u9357\u66df\u5d41\u951b\ufffd");
                is = false;
            }
        } else {
            getView().showErrorNotification(data.getBillNo() + "\u6d63\u6ec3\u7c3e\u6fb6\u8fab\u89e6\u951b\u4f8a\u7d19\u9359\ue044\u5391\u7481\u9550\u7d94\u6434\u71bb\ue766\u6939\u51b2\u6d16\u9357\u66df\u5d41\u951b\ufffd");
            is = false;
        }
        return is;
    }


    /**
     * Checks unaudit and up before they run, showing an error and calling e.setCancel(true) to
     * stop the operation. Both branches find the project number by loading the approval bill whose
     * billno matches the focused row and reading its jrx_projectno.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        ListSelectedRow listFocusRow = source.getListFocusRow();
        // 1、判断反审核的项目是否被引用
        if ("unaudit".equals(key)) {
            Object billNo = listFocusRow.getBillNo();
            QFilter appfilter = new QFilter("billno", "=", billNo);
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", "jrx_projectno", appfilter.toArray());
            Object projectno = approval.get("jrx_projectno");
            // With no project number, unaudit passes without any reference check.
            if (projectno != null){
                QFilter bidfilter = new QFilter("jrx_project", "=", projectno);
                QFilter contfilter = new QFilter("jrx_projectno.number", "=", projectno);
                // Bidding compares jrx_project directly with the project number, while the
                // contract, change and WBS queries go through a .number path.
                DynamicObject bid = QueryServiceHelper.queryOne("jrx_bidding", "jrx_project", bidfilter.toArray());
                DynamicObject cont = QueryServiceHelper.queryOne("jrx_contractinfo", "jrx_projectno", contfilter.toArray());
                QFilter filter = new QFilter("jrx_projectinfo.number", "=", projectno);
                DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectapprovalchange", "jrx_projectinfo.number", filter.toArray());
                //查询项目下WBS任务的状态
                QFilter wbs = new QFilter("jrx_projectno.number", "=", projectno);
                DynamicObjectCollection query = QueryServiceHelper.query("jrx_wbs", "jrx_projectno,jrx_taskstatus", wbs.toArray());
                // The checks run in the order change bill, bidding, contract, WBS. For the first
                // three, only the first match shows its message.
                if (queryOne != null) {
                    getView().showErrorNotification("\u701b\u6a3a\u6e6a\u93c0\u8dfa\u53c6\u7eeb\u8bf2\u5f49\u93c7\u8fbe\u7d1d\u6d93\u5d85\u5391\u7481\u7a3f\u5f3d\u7039\u2103\u7273\u951b\ufffd");
                    e.setCancel(true);
                } else if (bid != null) {
                    getView().showErrorNotification("\u701b\u6a3a\u6e6a\u93b6\u66df\u7223\u7ee0\uff04\u608a\u951b\u5c7c\u7b09\u934f\u4f7d\ue18f\u9359\u5d85\ue178\u93cd\u9769\u7d12");
                    e.setCancel(true);
                } else if (cont != null) {
                    getView().showErrorNotification("\u701b\u6a3a\u6e6a\u935a\u581d\u6093\u7ee0\uff04\u608a\u951b\u5c7c\u7b09\u934f\u4f7d\ue18f\u9359\u5d85\ue178\u93cd\u9769\u7d12");
                    e.setCancel(true);
                }
                else if (query.size() > 0){
                    for (DynamicObject dynamicObject : query) {
                        // Each WBS task whose status is not A shows its own notification, so three
                        // such tasks give three identical messages. Unaudit is allowed only when
                        // every task is in status A.
                        if (!dynamicObject.get("jrx_taskstatus").equals("A")){
                            getView().showErrorNotification(projectno + "\u6924\u572d\u6d30\u6d60\u8bf2\u59df\u95c3\u8235\ue18c\u95c8\u70b4\u6e6d\u93b5\u0446\ue511\u9418\u8235\ufffd\u4f8a\u7d1d\u6d93\u5d85\u5391\u7481\u7a3f\u5f3d\u7039\u2103\u7273\u951b\ufffd");
                            e.setCancel(true);
                        }
                    }
                }

            }

        } else if ("up".equals(key)) {
            Object billNo = listFocusRow.getBillNo();
            QFilter appfilter = new QFilter("billno", "=", billNo);
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", "jrx_projectno", appfilter.toArray());
            Object projectno = approval.get("jrx_projectno");
            QFilter filter = new QFilter("jrx_projectinfo.number", "=", projectno);
            DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectapprovalchange", "jrx_projectinfo.number", filter.toArray());
            // For up, only an existing change bill blocks the operation; bidding, contract and WBS
            // references are not checked.
            if (queryOne != null) {
                getView().showErrorNotification("\u701b\u6a3a\u6e6a\u93c0\u8dfa\u53c6\u7eeb\u8bf2\u5f49\u93c7\u8fbe\u7d1d\u6d93\u5d85\u5391\u7481\u6b4c\u7e58\u741b\u5c80\u5897\u93c8\ue101\u6d3f\u93c2\ufffd");
                e.setCancel(true);
            }
        }
    }
}
