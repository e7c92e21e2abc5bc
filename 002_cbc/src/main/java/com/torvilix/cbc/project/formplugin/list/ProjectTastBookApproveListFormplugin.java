/*
 * Narrows the list by bill status when the list is opened with a billstatus custom parameter,
 * appending an equality filter to the event's existing filters; an absent or empty parameter
 * leaves them unchanged.
 */
package com.torvilix.cbc.project.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @Description: 列表插件，按传入的单据状态过滤
 */
public class ProjectTastBookApproveListFormplugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (!StringUtils.isEmpty(status)) {
            filterArrayList.add(new QFilter("billstatus", "=", status));
        }
    }
}
