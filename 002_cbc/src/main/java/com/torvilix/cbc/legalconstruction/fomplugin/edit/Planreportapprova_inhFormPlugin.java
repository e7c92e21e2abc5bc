/*
 * Gives a new plan report approval bill its number as soon as the form is created. The code rule
 * for jrx_planreportapproval is run against a scratch object that holds only the creation time,
 * under the org currently in the model, and the result is written to billno. The org must already
 * have a value at this point.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;

/**
 * 计划报批报建事项编号
 */
public class Planreportapprova_inhFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //实体
        String entityId = "jrx_planreportapproval";
        //新建实体数据
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(entityId);
        dataInfo.set("createtime", new Date());
        //获取组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        //生成编号
        String number = CodeRuleServiceHelper.getNumber(entityId, dataInfo, org.getPkValue().toString());
        //赋值
        this.getModel().setValue("billno",number);
    }
}
