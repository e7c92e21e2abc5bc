/*
 * Blocks unaudit of a WBS record while progress reports still point at it. The validator
 * registered in onAddValidators acts only for the unaudit operation. For each record that has both
 * a number and a jrx_projectno project, it asks whether any jrx_taskprogress bill references this
 * record through jrx_wbs and that project through jrx_projectinfo, and a match adds an error to
 * that record. onPreparePropertys loads the two fields the check reads.
 */
package com.torvilix.cbc.projectcourse.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectWBSOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] data = getDataEntities();
                if ("unaudit".equals(key)) {
                    for (ExtendedDataEntity ex : data) {
                        DynamicObject dataEntity = ex.getDataEntity();
                        // Records lacking either field skip the query, so nothing stops their
                        // unaudit.
                        if (dataEntity.get("number") != null && dataEntity.get("jrx_projectno") != null) {
                            QFilter filter1 = new QFilter("jrx_wbs.id", "=", dataEntity.getPkValue());
                            QFilter filter2 = new QFilter("jrx_projectinfo.id", "=", dataEntity.getDynamicObject("jrx_projectno").getPkValue());
                            if (QueryServiceHelper.exists("jrx_taskprogress", new QFilter[]{filter1, filter2})) {
                                this.addErrorMessage(ex, "有项目任务进度汇报单不允许反审核");
                            }
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("jrx_projectno");
    }
}
