/*
 * Adds two behaviors to the task progress list. For the jrx_mytaskprogress list, it keeps only
 * bills whose project belongs to a team listing the current user as a sub-member, adding that
 * filter before the base setFilter runs. After the history operation, it opens a modal list of
 * every jrx_taskprogress bill that shares a project with the selected bills. The preOpenForm,
 * afterBindData and beforeBindData overrides only call the base class.
 */
package com.torvilix.cbc.projectcourse.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskProgressListFormplugin extends AbstractListPlugin{
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String formId = formShowParameter.getBillFormId();
        // 设置过滤条件
        if ("jrx_mytaskprogress".equals(formId)) {
            String userId = RequestContext.get().getUserId();
            QFilter filter = new QFilter("jrx_teamentity.jrx_submemberentity.jrx_user","=",userId);
            // Teams are matched on the user alone, with no status condition, so every team
            // containing the user contributes its project.
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectteam", "jrx_project", filter.toArray());
            List<String> list=new ArrayList<>();
            for (DynamicObject dynamicObject : query) {
                list.add(dynamicObject.getString("jrx_project"));
            }
            // Bills stay in the list only when jrx_projectinfo is among those project values.
            e.getQFilters().add(new QFilter("jrx_projectinfo","in",list));
        }
        // The base setFilter runs after the project filter has been added.
        super.setFilter(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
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
        if(key.equals("history")){
            QFilter file = new QFilter("id","in",primar);
            // Reads each selected bill's project id through the alias projectid; two selected
            // bills of one project add that id twice, which the in filter matches as one.
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_taskprogress", "jrx_projectinfo.id as projectid", file.toArray());
            List<String> asList=new ArrayList<>();
            for (DynamicObject dynamicObject : query) {
                asList.add(dynamicObject.getString("projectid"));
            }
            // The list shows all bills of those projects, not just the selected ones. For example,
            // selecting one bill of a project that has five bills lists all five.
            list.getListFilterParameter().setFilter(new QFilter("jrx_projectinfo","in",asList));
            list.setBillFormId("jrx_taskprogress");
            list.getCaption();
            list.setCaption("\u9358\u55d7\u5f76\u59f9\u56e8\u59e4\u7481\u677f\u7d8d"); // 修改前端标题
            this.getView().showForm(list);
            return;
        }

    }
}
