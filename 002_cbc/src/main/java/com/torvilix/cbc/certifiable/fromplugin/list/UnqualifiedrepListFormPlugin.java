/*
 * Limits a list to rows whose jrx_agenttype matches any value passed in the custom parameters
 * agenttype, agenttype1, agenttype2 and exterior. Each non-empty value is gathered into one list
 * and applied as a single in-filter. When none is supplied, the list is not filtered by type.
 */
package com.torvilix.cbc.certifiable.fromplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @功能描述:不符合项通知单列表分类展示类型
 *
 */
public class UnqualifiedrepListFormPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        List<String> list = new ArrayList<>();
        //取出参数在通过标识进行过滤
        String agenttype = (String) this.getView().getFormShowParameter().getCustomParam("agenttype");
        if(StringUtils.isNotEmpty(agenttype)) list.add(agenttype);
        String agenttype1 = (String) this.getView().getFormShowParameter().getCustomParam("agenttype1");
        if(StringUtils.isNotEmpty(agenttype1)) list.add(agenttype1);
        String agenttype2 = (String) this.getView().getFormShowParameter().getCustomParam("agenttype2");
        if(StringUtils.isNotEmpty(agenttype2)) list.add(agenttype2);
        String exterior = (String) this.getView().getFormShowParameter().getCustomParam("exterior");
        if(StringUtils.isNotEmpty(exterior)) list.add(exterior);

        // The size check stops an in-filter with no values; e.g. only agenttype "X" and exterior
        // "Y" set gives jrx_agenttype in (X, Y).
        if(list.size()>0)  qFilters.add(new QFilter("jrx_agenttype","in",list));

    }

}
