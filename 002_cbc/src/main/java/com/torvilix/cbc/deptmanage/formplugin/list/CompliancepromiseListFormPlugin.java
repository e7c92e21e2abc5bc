/*
 * Narrows the compliance promise list to the signer's own records when the form is opened with a
 * non-empty "isMe" custom parameter; otherwise the filters are left as they are.
 */
package com.torvilix.cbc.deptmanage.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合规承诺书列表插件
 */
public class CompliancepromiseListFormPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Only emptiness is tested, so any non-empty value of "isMe" turns the filter on.
        String state = (String)getView().getFormShowParameter().getCustomParam("isMe");
        //我的合规承诺书
        if (StringUtils.isNotEmpty(state)){
            long currentUserId  = UserServiceHelper.getCurrentUserId();
            //签字人=当前登录人
            qFilters.add(new QFilter("jrx_signer","=", currentUserId));
        }
        // The signer filter is appended to the event's filter list before the base handler runs.
        super.setFilter(e);
    }
}
