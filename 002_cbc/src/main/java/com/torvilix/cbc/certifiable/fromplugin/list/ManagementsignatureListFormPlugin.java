/*
 * Narrows a list by the custom parameters it was opened with: a non-empty "system" parameter hides
 * rows whose jrx_systemtype is D, and a non-empty "compliance" parameter shows only those rows.
 */
package com.torvilix.cbc.certifiable.fromplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @功能描述: 管理体系签字列表加以状态过滤
 *
 */
public class ManagementsignatureListFormPlugin extends AbstractListPlugin  {



    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        //管理体系签字列表参数
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing key gives null, which isNotEmpty treats as empty, so no filter is added for
        // it.
        if(ObjectUtils.isNotEmpty(customParams.get("system")))
            qFilters.add(new QFilter("jrx_systemtype","not in",new String[]{"D"}));
        if(ObjectUtils.isNotEmpty(customParams.get("compliance")))
            qFilters.add(new QFilter("jrx_systemtype","in",new String[]{"D"}));
    }

}
