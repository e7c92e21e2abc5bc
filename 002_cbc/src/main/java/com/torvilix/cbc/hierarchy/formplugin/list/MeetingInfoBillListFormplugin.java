/*
 * Records which users have opened a meeting info bill from its tree list. When the bill number
 * link is clicked, the bill for the selected row is loaded. The current user's name is appended to
 * its history field, a string of names each ending in ";", and the bill is saved straight away
 * through the save service only if the name is new.
 */
package com.torvilix.cbc.hierarchy.formplugin.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MeetingInfoBillListFormplugin extends AbstractTreeListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Clicks on any other hyperlink field skip the history update entirely.
        if (StringUtils.equals("billno",args.getHyperLinkClickEvent().getFieldName())){
            BillList li = (BillList) this.getControl("billlistap");
            // The bill is loaded by the primary key of the row currently selected in the list
            // control.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(li.getCurrentSelectedRowInfo()
                    .getPrimaryKeyValue(), "jrx_meetinginfobill");
            if (info != null){
                DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
                // A null history is treated as empty, so the first visitor produces "name;".
                String history = info.getString("jrx_history") == null ? "" : info.getString("jrx_history");
                // The check matches the name against whole ";"-separated entries of the history;
                // the bill is saved only when the name is not yet found.
                if (!(";" + history).contains(";" + user.getString("name") + ";")){
                    // Example: with history "Ann;Bob;" and user "Bo", ";Ann;Bob;" does not contain
                    // ";Bo;", so the history becomes "Ann;Bob;Bo;".
                    info.set("jrx_history",history + user.getString("name") + ";");
                    SaveServiceHelper.save(new DynamicObject[]{info});
                }
            }
        }
    }
}
