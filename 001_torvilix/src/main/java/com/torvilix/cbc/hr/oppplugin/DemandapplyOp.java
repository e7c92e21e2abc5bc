/*
 * Checks staffing requests on submit: a bill whose recruitment reason code is B must carry a
 * reason description. The validator is registered in onAddValidators and reads both fields, which
 * onPreparePropertys declares so they are loaded. The end and after-transaction handlers only call
 * their base versions.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 人员需求申请
 */
public class DemandapplyOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered before the base call. It acts only on the submit key and adds one error per
        // failing bill without stopping the checks on the others.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {//提交校验,检查数据是否正确
                //根据标识获取操作
                String key = getOperateKey();
                if ("submit".equals(key)) {
                    //获取单据
                    ExtendedDataEntity[] data = getDataEntities();
                    for (int i = 0; i < data.length; i++) {
                        ExtendedDataEntity extendedDataEntity = data[i];
                        //操作数据
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        //当招聘原因为B计划内补充时，原因说明为空，则报错
                        if(dataEntity.getString("jrx_recruitmentreasons")!=null){
                            //如果是计划内补充
                            if("B".equals(dataEntity.getString("jrx_recruitmentreasons"))){
                             String desc=dataEntity.getString("jrx_desc");//原因说明
                                  if(desc==null||desc.length()==0){//如果为空
                                      addErrorMessage(extendedDataEntity, "招聘原因=计划内补充时,原因说明必填!");
                                  }
                            }
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("jrx_recruitmentreasons");//招聘原因
        list.add("jrx_desc");//原因说明
        super.onPreparePropertys(e);
    }
}
