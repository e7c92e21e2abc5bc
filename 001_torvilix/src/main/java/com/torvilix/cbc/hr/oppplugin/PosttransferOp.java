/*
 * When a transfer bill is audited, the code copies its target department, position, post and
 * superior onto the referenced bos_user record. It then closes that user's latest history row and
 * appends a new one, and replaces the user's department and position entry with a single row. All
 * users touched by the batch are saved together before the audit transaction, and any validation
 * or save failure cancels the audit with the collected messages. A validator requires the employee
 * reference on audit. onPreparePropertys adds the transfer fields read here to the fields loaded
 * for the bills.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PosttransferOp extends AbstractOperationServicePlugIn{
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
       // Only the audit operation key triggers the user update; other operations pass through
       // without changes here.
       String key = e.getOperationKey();
       DynamicObject[] data = e.getDataEntities();
       if ("audit".equals(key)){
            //1. 修改人员基本信息
           String errMsg = "";
           // Holds the loaded users so they can be saved together after the loop rather than one
           // by one.
           List<DynamicObject> newbilllist = new ArrayList<>();
           for(int i=0;i<data.length;i++){
               DynamicObject posttransfer = data[i];
               //员工信息
               DynamicObject adjustempinfo = posttransfer.getDynamicObject("jrx_adjustempinfo");
              // Bills without an employee reference are skipped in this loop, and the audit
              // validator below adds an error for each of them.
              if(adjustempinfo != null){
                  String userid = adjustempinfo.getString("id");
                  // Loads the full bos_user record by the referenced id, so the record is saved
                  // back together with its entry collections.
                  DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(userid,"bos_user");
                   // The user fields take the bill's transfer values as they are, so an empty
                   // transfer field writes its empty value onto the user.
                   userinfo.set("jrx_department",posttransfer.get("jrx_transferdept"));
                   userinfo.set("jrx_position",posttransfer.get("jrx_transferposition"));
                   userinfo.set("jrx_post",posttransfer.get("jrx_transferroom"));
                   userinfo.set("jrx_superior",posttransfer.get("jrx_transfersuperior"));

                  //员工履历
                  DynamicObjectCollection entrybyempCollection = userinfo.getDynamicObjectCollection("jrx_entrybyemp");
                  // Finds the history row with the highest seq. On a tie the earlier row is kept,
                  // because only a strictly larger seq replaces it; for example, seqs 1, 3, 2
                  // leave the row with seq 3.
                  DynamicObject lastentryByEmp = null;
                  for(DynamicObject item : entrybyempCollection){
                      int seq = item.getInt("seq");
                      if(lastentryByEmp == null ){
                          lastentryByEmp = item;
                      }else{
                          int lastSeq = lastentryByEmp.getInt("seq");
                          if(lastSeq < seq ){
                              lastentryByEmp = item;
                          }
                      }
                  }
                  // An empty history has no earlier row to close, so only the new row is added.
                  if(lastentryByEmp != null){
                      // The closed row's end date and the new row's start date each come from
                      // their own new Date() call.
                      lastentryByEmp.set("jrx_empenddate",new Date());
                  }
                  DynamicObject addNew = entrybyempCollection.addNew();
                  addNew.set("jrx_empstartdate",new Date());
                  addNew.set("jrx_empdepartment",posttransfer.get("jrx_transferdept"));
                  addNew.set("jrx_empposition",posttransfer.get("jrx_transferposition"));
                  addNew.set("jrx_emppost",posttransfer.get("jrx_transferroom"));
                  addNew.set("jrx_desc",posttransfer.get("jrx_adjustcontent"));
                  // size already counts the new row, so with two earlier rows the new one gets seq
                  // 3.
                  addNew.set("seq",entrybyempCollection.size());
                  //处理用户标准中的 部门和岗位
                  DynamicObjectCollection entryCollection = userinfo.getDynamicObjectCollection("entryentity");
                  // Clearing before adding leaves exactly one department and position row, so
                  // earlier assignments in this entry are dropped, not kept.
                  entryCollection.clear();
                  DynamicObject entryRow = entryCollection.addNew();
                  entryRow.set("dpt",posttransfer.get("jrx_transferdept"));
                  entryRow.set("position",posttransfer.get("jrx_transferposition"));


                  newbilllist.add(userinfo);

              }
           }
            if(!newbilllist.isEmpty()){
                // All changed users are saved in one call after the loop, not one by one.
                // Strict validation saves none of the users if any of them fails.
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
                OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", newbilllist.toArray(new DynamicObject[]{}), saveOption);
                // Validation errors are read from the save result first. Every non-empty message is
                // appended on its own line.
                List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                for(ValidateResult validateResult : validateErrors){
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for(OperateErrorInfo operateErrorInfo : allErrorInfo){
                        String message = operateErrorInfo.getMessage();
                        if(message != null && message.length() > 0 ){
                            errMsg += message +"\n";
                        }
                    }
                }
                // A failed save without validation messages still reports its result message.
                if(!saveOperate.isSuccess() && errMsg.length() == 0){
                    errMsg += saveOperate.getMessage() +"\n";
                }
            }
            // errMsg stays empty when no user was collected, so a batch with no employee
            // references is not cancelled here.
            if(errMsg.length() > 0 ){
                // The cancel message is the fixed prefix followed by the collected lines, and
                // setting the cancel flag stops the audit.
                e.setCancelMessage("\u5ba1\u6838\u4e2d\u6b62!\u751f\u6210\u7528\u6237\u57fa\u672c\u4fe1\u606f\u5931\u8d25!\u9519\u8bef\u4fe1\u606f\u5982\u4e0b:"+errMsg);
                e.setCancel(true);
            }
        }

    }

    /**
     * Only calls the base class; nothing is done at the end of the transaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    /**
     * Only calls the base class; no work is added after the operation.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added for every operation this plug-in handles, but it only checks the
        // audit key.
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
                        DynamicObject adjustempinfo = dataEntity.getDynamicObject("jrx_adjustempinfo");
                        if(adjustempinfo == null){
                            // Each bill lacking the employee reference gets its own error on its
                            // extended data entity.
                            this.addErrorMessage(extendedDataEntity,"\u7533\u8bf7\u4eba\u4e0d\u80fd\u4e3a\u7a7a!");
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields read by these handlers and the validator to the properties loaded
        // for the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_adjustempinfo");
        fieldKeys.add("jrx_transferdept");
        fieldKeys.add("jrx_transferposition");
        fieldKeys.add("jrx_transferroom");
        fieldKeys.add("jrx_adjustcontent");
        fieldKeys.add("jrx_resources");
        fieldKeys.add("jrx_transfersuperior");
        super.onPreparePropertys(e);
    }
}
