/*
 * Limits the annual plan and target list to rows the current user created (jrx_fcreator) or rows
 * whose "org" is a department the user is in charge of. It has the same creator/department logic
 * as the F7 plan list, but it filters on the "org" field and has no bill-status condition.
 */
package com.torvilix.cbc.deptmanage.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 年度经营计划与目标列表插件
 */
public class PlanForYQMList_ListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();


        //制单人或管理部门等于当前登陆人
        //根据当前登陆人获取 人及其属组能看到的数据
        //制单人=当前登陆人
        String userId = RequestContext.get().getUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        QFilter addFilter = new QFilter("jrx_fcreator.id", "=", user.getPkValue());//制单人
        // Filled from the user's "entryentity" rows flagged "isincharge", one department primary
        // key per such row.
        List<Object> dptIdList = new ArrayList<>();
        if (user != null) {
            DynamicObjectCollection entrycol = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject item : entrycol) {
                boolean isCharge = item.getBoolean("isincharge");
                // 当前用户为部门负责人
                if (isCharge) {
                    DynamicObject dpt = item.getDynamicObject("dpt");
                    // 将负责的部门加入部门ID列表
                    dptIdList.add(dpt.getPkValue());
                }
            }
        }
        // With no departments in charge, only the creator condition applies. For example,
        // departments 10 and 20 give jrx_fcreator.id = user OR org.id in (10, 20).
        if (dptIdList.size() > 0) {
            addFilter.or( new QFilter("org.id", "in", dptIdList));
        }

        qFilters.add(addFilter);
    }
}
