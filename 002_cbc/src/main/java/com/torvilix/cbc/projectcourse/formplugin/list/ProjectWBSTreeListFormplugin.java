/*
 * Extends a WBS tree list. For the jrx_mytaskwbs list, it keeps only records with status C whose
 * jrx_projectno belongs to a status-C team that lists the current user as a sub-member. The
 * batchpush operation opens the jrx_batchreport form modally, passing the ids of selected records
 * that have status C and a jrx_taskstatus other than C under the key ids. If none qualify, it
 * shows an error and cancels. beforeDoOperation also stores in the page cache whether the
 * operation was new, and beforeShowBill reads that flag to block creating a bill under one fixed
 * tree node.
 */
package com.torvilix.cbc.projectcourse.formplugin.list;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectWBSTreeListFormplugin extends AbstractTreeListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String formId = formShowParameter.getBillFormId();
        if ("jrx_mytaskwbs".equals(formId)) {
            String userId = RequestContext.get().getUserId();
            // Projects come from team records where the user appears in a sub-member row and the
            // team itself has status C.
            QFilter filter = new QFilter("jrx_teamentity.jrx_submemberentity.jrx_user","=",userId);
            QFilter filter1 = new QFilter("status","=","C");
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectteam", "jrx_project", new QFilter[]{filter,filter1});
            List<String> list=new ArrayList<>();
            for (DynamicObject dynamicObject : query) {
                list.add(dynamicObject.getString("jrx_project"));
            }
            // Records are kept only when jrx_projectno is one of the user's project values and
            // their own status is C.
            e.getQFilters().add(new QFilter("jrx_projectno", "in", list));
            e.getQFilters().add(new QFilter("status", "=", "C"));
            return;
        }
        return;
    }
    /**
     * @descritions 进度批量填报
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Every operation overwrites the flag, so beforeShowBill sees yes only when the most
        // recent operation was new.
        if("new".equals(operateKey)){  //标志新建
            this.getPageCache().put("isnew","yes");
        }else{
            this.getPageCache().put("isnew","no"); //标志修改
        }
        if(operateKey.equals("batchpush")){
            BillList li=(BillList)this.getControl("billlistap");
            Object[] primar = li.getSelectedRows().getPrimaryKeyValues();
            Map map = new HashMap();
            List<Long> ids = new ArrayList<>();
            for (Object o:primar) {
                // Each selected key loads a full jrx_wbs record, one load per row, to read status
                // and jrx_taskstatus.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(o, "jrx_wbs");
               // For example, if three rows are selected and one has jrx_taskstatus C while
               // another has a status other than C, one id remains.
               if("C".equals(load.getString("status")) && !"C".equals(load.getString("jrx_taskstatus"))){
                   // Keys are parsed to Long through their string form.
                   ids.add(Long.parseLong(o.toString()));
               }

            }
            // With at least one id, the modal form opens carrying a map holding that list under
            // ids.
            if(ids.size()>0){
                map.put("ids",ids);
                getView().showForm(CBDUtils.createFormShowParameter("jrx_batchreport", ShowType.Modal, map, null));
            }else{
                getView().showErrorNotification("\u93c3\u72b3\u6e41\u93c1\u581f\u7739\u93b6\u30e6\u669f\u93b9\ufffd");
                args.setCancel(true);
            }
        }
    }
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Reads the flag stored by beforeDoOperation, so the check applies only right after a new
        // operation.
        String string = this.getPageCache().get("isnew");
        if("yes".equals(string)){  //如果没有选节点 那就不允许新建
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> selectNodeIds = treeState.getFocusNode();
            // The focused node comes back as a map, and its text entry is compared with a fixed
            // label; on a match, the bill form is cancelled with an error.
            if ("\u934f\u3129\u5134".equals(selectNodeIds.get("text"))) {
                this.getView().showErrorNotification("\u7487\u70fd\ufffd\u590b\u5ae8\u6d93\ufffd\u93c9\u2103\u669f\u93b9\ue1bf\u59ad\u9410\u89c4\u67ca\u6fa7\ufffd");
                e.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        BillList li=(BillList)this.getControl("billlistap");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.getOpenStyle().setShowType(ShowType.Modal);
        Object[] primar = li.getSelectedRows().getPrimaryKeyValues();
        if(key.equals("lookhistory")){
            // Lists jrx_taskprogress bills whose jrx_wbs is any selected WBS key, in a modal
            // bos_list form.
            QFilter file = new QFilter("jrx_wbs","in",primar);
            list.getListFilterParameter().setFilter(file);
            list.setBillFormId("jrx_taskprogress");
            list.getCaption();
            list.setCaption("\u9358\u55d7\u5f76\u59f9\u56e8\u59e4\u7481\u677f\u7d8d"); // 修改前端标题
            this.getView().showForm(list);
        }
    }
}
