/*
 * When a resignation bill is audited, the code sets the referenced bos_user record's jrx_jobstatus
 * to C. It saves all affected users in one strict save and cancels the audit if that save reports
 * errors or fails. Its validator requires the user reference on audit. On save or submit, the
 * validator rejects a bill when another stored resignation bill has the same user and
 * jrx_usercode. onPreparePropertys adds those two fields so that the handler and the validator can
 * read them.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperateOptionConst;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResignationOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
       String key = e.getOperationKey();
       DynamicObject[] data = e.getDataEntities();
       // Only audit changes user records; save and submit are handled only by the validator.
       if ("audit".equals(key)){
            //1. 更新人员基本信息的人员状态
           List<DynamicObject> newbilllist = new ArrayList<>();
           for(int i=0;i<data.length;i++){
               DynamicObject resignation = data[i];
               DynamicObject employee = resignation.getDynamicObject("jrx_userinfo");
               // Bills without a user reference are skipped here, and the audit validator reports
               // them.
               if(employee != null ){
                   String userid = employee.getString("id");
                   DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(userid,"bos_user");
                   // Only the status field is changed; the rest of the loaded user record is saved
                   // back as it was loaded.
                   userinfo.set("jrx_jobstatus","C");
                   newbilllist.add(userinfo);
               }
           }
           if(!newbilllist.isEmpty()){
               //将单据批量一次性更新到DB
               // Strict validation saves none of the users if any of them fails.
               OperateOption saveOption = OperateOption.create();
               saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
               OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", newbilllist.toArray(new DynamicObject[]{}), saveOption);
               List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
               // Messages are joined with line breaks, so two validation errors give two lines
               // after the prefix.
               String errMsg = "";
               for(ValidateResult validateResult : validateErrors){
                   List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                   for(OperateErrorInfo operateErrorInfo : allErrorInfo){
                       String message = operateErrorInfo.getMessage();
                       if(message != null && message.length() > 0 ){
                           errMsg += message +"\n";
                       }
                   }
               }
               // When the save fails with no validation messages, the save's own message replaces
               // the empty text. A null message leaves errMsg empty.
               if(!saveOperate.isSuccess() && errMsg.length() == 0 && saveOperate.getMessage() != null){
                   errMsg = saveOperate.getMessage();
               }
               // Any non-empty validation message or a failed user save cancels the operation, with
               // all messages joined by line breaks.
               if(errMsg.length() > 0 || !saveOperate.isSuccess()){
                   // A failed save whose message is null still cancels, and the cancel message is
                   // then only the fixed prefix.
                   e.setCancelMessage("\u63d0\u4ea4\u4e2d\u6b62!\u751f\u6210\u7528\u6237\u57fa\u672c\u4fe1\u606f\u5931\u8d25!\u9519\u8bef\u4fe1\u606f\u5982\u4e0b:"+errMsg);
                   e.setCancel(true);
               }

           }
       }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only calls the base class; nothing is done at the end of the transaction.
        super.endOperationTransaction(e);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only calls the base class; no work is added after the operation.
        super.afterExecuteOperationTransaction(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                if ("audit".equals(key)){
                    //审核校验
                    //2. 获取必输项
                    ExtendedDataEntity[] data = this.getDataEntities();
                    for(int i=0;i<data.length;i++){
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObject userinfo = dataEntity.getDynamicObject("jrx_userinfo");
                        if(userinfo == null ){
                            this.addErrorMessage(extendedDataEntity,"\u59d3\u540d\u4e0d\u80fd\u4e3a\u7a7a!");
                        }
                    }

                }else if("save".equals(key) || "submit".equals(key)){
                    ExtendedDataEntity[] data = this.getDataEntities();
                    for(int i=0;i<data.length;i++){
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObject userinfo = dataEntity.getDynamicObject("jrx_userinfo");
                        // Bills without a user skip the duplicate check; a missing user is only
                        // rejected at audit.
                        if(userinfo ==  null){
                            continue;
                        }
                        // 判断数据库中有没有相同的重复值
                        QFilter qFilter = new QFilter("id","!=",dataEntity.getPkValue());
                       qFilter.and("jrx_userinfo.id", "=",dataEntity.get("jrx_userinfo.id"))
                              .and("jrx_usercode","=",dataEntity.get("jrx_usercode"));

                        // Only existence matters, so just the id of one matching row is queried,
                        // and any match adds the error.
                        DynamicObject objects = QueryServiceHelper.queryOne("jrx_resignation", "id", qFilter.toArray());
                        if(objects != null){
                            this.addErrorMessage(extendedDataEntity,"\u201c\u59d3\u540d\u201d\u3001\u201c\u804c\u5458\u7f16\u7801\u201d \u7684\u7ec4\u5408\u503c\u91cd\u590d\uff0c\u8bf7\u81f3\u5c11\u4fee\u6539\u4e00\u9879");
                        }
                    }

                }


            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads jrx_userinfo and jrx_usercode on the bills; the duplicate filter reads both,
        // including the nested id of jrx_userinfo.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_userinfo");
        fieldKeys.add("jrx_usercode");
        super.onPreparePropertys(e);
    }
}
