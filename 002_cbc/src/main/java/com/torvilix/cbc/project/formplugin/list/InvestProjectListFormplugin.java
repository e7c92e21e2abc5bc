/*
 * Handles the investment project ledger list, working on jrx_investproject bills. Before an
 * unaudit runs, it checks the focused bill's linked project for bidding records, contract records
 * and task statuses, and cancels the unaudit if any of them block it. When edition succeeds, it
 * caches the selected bill number for this page and then invokes copy. When cancellation succeeds,
 * it opens the jrx_cancellation dialog. A confirmed reply voids each distinct selected bill, which
 * updates the bill's status and edition flags and adds an approval entry. When a bill form opened
 * from the list closes, the list refreshes.
 */
package com.torvilix.cbc.project.formplugin.list;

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
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * @description: 投资类项目台账列表插件
 */
public class InvestProjectListFormplugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        String key = source.getOperateKey();
        // The guard runs only for unaudit, and setting cancel on the event stops that operation
        // from executing.
        if("unaudit".equals(key)){
            ListSelectedRow listFocusRow = source.getListFocusRow();
            Object billNo = listFocusRow.getBillNo();
            //获取原项目编号
            QFilter appfilter = new QFilter("billno", QCP.equals, billNo);
            // Loads only the jrx_project field of the investment bill whose bill number matches
            // the focused row, so the checks cover that one row, not every selected row.
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("jrx_investproject", "jrx_project", appfilter.toArray());
            Object projectno = approval.get("jrx_project");
            // A bill with no linked project skips every check, and the unaudit goes ahead.
            if(projectno!=null){
                QFilter bidfilter = new QFilter("jrx_project", QCP.equals, projectno);
                QFilter contfilter = new QFilter("jrx_projectno", QCP.equals, projectno);
                // Bidding and contract records link to the project through differently named
                // fields, jrx_project and jrx_projectno, so each gets its own filter.
                DynamicObject bid = BusinessDataServiceHelper.loadSingle("jrx_bidding", "jrx_project", bidfilter.toArray());
                DynamicObject cont = BusinessDataServiceHelper.loadSingle("jrx_contractinfo", "jrx_projectno", contfilter.toArray());
                //查询该项目下WBS任务的状态
                QFilter wbs = new QFilter("jrx_projectno.number", QCP.equals, projectno);
                DynamicObjectCollection query = QueryServiceHelper.query("", "jrx_projectno,jrx_taskstatus", wbs.toArray());
                // Any linked bidding or contract record cancels the unaudit outright, and the task
                // rows are not examined, so a project with a contract but no tasks is still
                // blocked.
                if(bid!=null||cont!=null){
                    getView().showErrorNotification("");
                    e.setCancel(true);
                }
                else{
                    if(query.size()>0){
                        for (DynamicObject dynamicObject : query) {
                            // Each task row whose status differs from the fixed value cancels the
                            // operation and raises its own notification, so three such rows give
                            // three messages but a single cancel.
                            if(!dynamicObject.get("jrx_taskstatus").equals("")){
                                getView().showErrorNotification(projectno+"");
                                e.setCancel(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Both conditions must hold, so a failed edition leaves the cache untouched and does not
        // start copy.
        if (key.equals("edition") && operationResult.isSuccess()) {
            BillList control = this.getControl("billlistap");
            Object primaryKeyValue = control.getCurrentSelectedRowInfo().getBillNo();
            // The key is billno plus this page's id, so pages open at the same time do not
            // overwrite each other; the entry is written before copy is invoked, so it exists when
            // that operation runs.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            cache.put("billno"+getView().getPageId(),primaryKeyValue.toString());
            String string = (String) cache.get("billno"+getView().getPageId());
            getView().invokeOperation("copy");
        }
        if("cancellation".equals(key)&&e.getOperationResult().isSuccess()){
            // Opens the void dialog modally, and its reply comes back through closedCallBack under
            // the action id cancell.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("jrx_cancellation");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "cancell"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("cancell".equals(actionId)){
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection datas= list.getSelectedRows();
            // Records primary keys already handled, so a bill that appears in several selected
            // rows is voided once: rows with keys A, A, B call cancellation for A and B only.
            List<String> listid=new ArrayList();
            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            // A null reply does nothing, only a result of confirm proceeds, and the reply's choice
            // value becomes the approval opinion for every voided bill.
            if (returnData!=null){
                Object result = returnData.get("result");
                if(result.equals("confirm")){
                    for (ListSelectedRow data: datas) {
                        if(!listid.contains( data.getPrimaryKeyValue().toString())){
                            listid.add( data.getPrimaryKeyValue().toString());
                            boolean cancellation = cancellation(data,returnData.get("choice").toString());
                            if(cancellation){
                                this.getView().showSuccessNotification(data.getBillNo()+"");
                            }
                        }
                    }
                    // The view is refreshed once after the loop, whether or not any row succeeded.
                    this.getView().updateView();
                }
            }
        }
    }

    //作废
    private boolean cancellation(ListSelectedRow data , String choice){
        // Returns true only after the bill is saved; each rejection path shows an error carrying
        // the bill number and returns false without saving.
        String id = data.getPrimaryKeyValue().toString();
        boolean is=true;
        //按审批流当前节点判断能否作废
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{id});
        List<BizProcessStatus> list = bizProcessStatus.get(id);
        if(list!=null){
            // Only the first workflow status is consulted, and a bill with no workflow status at
            // all is rejected in the outer else.
            String currentNodeName = list.get(0).getCurrentNodeName();
            if("".equals(currentNodeName)){
                //修改项目相关数据
                DynamicObject project = BusinessDataServiceHelper.loadSingle(id,"jrx_investproject");
                // A bill already at this fixed status is rejected before any field is changed.
                if("".equals(project.get("billstatus"))) {
                    this.getView().showErrorNotification(data.getBillNo()+"");
                    return false;
                }
                project.set("billstatus","");
                // Clearing jrx_edition marks this bill as no longer the current version.
                project.set("jrx_edition",false);
                //新增审批分录行
                DynamicObjectCollection ent = project.getDynamicObjectCollection("jrx_approvalentry");
                DynamicObject addNew = ent.addNew();
                // The new entry row records the current user, the current time and the dialog's
                // choice as the opinion.
                addNew.set("jrx_approvaluser",RequestContext.get().getCurrUserId());
                addNew.set("jrx_approvaldate",new Date());
                addNew.set("jrx_approvalresult","");
                addNew.set("jrx_approvalopinions",choice);

                // jrx_numberno holds the bill number of an earlier version, and that version gets
                // jrx_edition true again; only that field is loaded, since it is the only one
                // changed.
                if(!StringUtils.isEmpty(project.getString("jrx_numberno"))){
                   QFilter filter =new  QFilter("billno", QCP.equals,project.getString("jrx_numberno"));
                   DynamicObject old = BusinessDataServiceHelper.loadSingle("jrx_investproject", "jrx_edition", filter.toArray());
                   if(old!=null){
                       old.set("jrx_edition",true);
                       SaveServiceHelper.save(new DynamicObject[]{old});
                   }
                }
                // The two bills go through separate save calls, with the earlier version written
                // before this one.
                SaveServiceHelper.save(new DynamicObject[]{project});
            }else{
                this.getView().showErrorNotification(new StringBuilder().append(data.getBillNo()).append("").toString());
                is=false;
            }
        }else{
            this.getView().showErrorNotification(new StringBuilder().append(data.getBillNo()).append("").toString());
            is=false;
        }
        return is;
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        // Reloads the list when a bill form opened from it closes, so changes made there are
        // shown.
        this.getView().invokeOperation("refresh");
    }
}
