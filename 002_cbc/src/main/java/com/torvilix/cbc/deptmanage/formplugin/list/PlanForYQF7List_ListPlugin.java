/*
 * Limits the list to business plans the current user may see, once the base filter handling has
 * run. A row qualifies if the user created it (jrx_fcreator) or its jrx_org is a department the
 * user is marked in charge of. Only rows with bill status "C" are shown.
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

public class PlanForYQF7List_ListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        //制单人或管理部门等于当前登陆人，且只显示已提交的经营计划
        //根据当前登陆人获取 人及其属组能看到的数据
        //制单人=当前登陆人
        String userId = RequestContext.get().getUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        QFilter addFilter = new QFilter("jrx_fcreator.id", "=", user.getPkValue());//制单人

        // Collects the primary keys of departments from the user's "entryentity" rows whose
        // "isincharge" flag is true.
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

        // The department clause is OR-ed in only when at least one department was found. For
        // example, a user in charge of departments 10 and 20 gets jrx_fcreator.id = user OR
        // jrx_org.id in (10, 20).
        if (dptIdList.size() > 0) {
            addFilter.or( new QFilter("jrx_org.id", "in", dptIdList));
        }

        qFilters.add(addFilter);

        // The status condition is added as its own entry, alongside the creator/department filter
        // rather than inside it.
        qFilters.add(new QFilter("jrx_billstatus", "=", "C"));
    }
}
