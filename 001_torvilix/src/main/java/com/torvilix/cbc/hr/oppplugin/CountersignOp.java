/*
 * Runs the audit of a resignation countersign bill and the checks before it, linking each bill to
 * its employee's bos_user record. Before the audit transaction, each referenced user gets job
 * status D and, when an induction date exists, a company-month count. Those users then go through
 * the platform save operation, and any validation message from that save cancels the audit. After
 * the transaction, the same users are reloaded, set to status C and forbidden, then saved again. A
 * validator covers submit, audit and save, and onPreparePropertys declares every bill field these
 * steps read.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CountersignOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(CountersignOp.class);
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //操作标识
        String key = e.getOperationKey();
        if ("audit".equals(key)) {
        DynamicObject[] data = e.getDataEntities();
        // Collects only users that received a company-month value. A user whose induction date is
        // null gets D set in memory but is not added, so that change is not saved in this step.
        List<DynamicObject> newbilllist=new ArrayList<DynamicObject>();
        for(int i=0;i<data.length;i++){
            DynamicObject o=data[i];
            DynamicObject beassesseduser=o.getDynamicObject("jrx_userinfo");
            Date deadlinedate=o.getDate("jrx_deadlinedate");
            DynamicObject PBillRcp = null;
            if(beassesseduser!=null){
                String userid=beassesseduser.getString("id");//员工id
                // Loads the user as its own bos_user entity by id, so it can be passed to the
                // bos_user save operation below.
                PBillRcp = BusinessDataServiceHelper.loadSingle(userid,"bos_user");
                PBillRcp.set("jrx_jobstatus","D");//在职状态
                //入职时间
                Date inductiondate=PBillRcp.getDate("jrx_inductiondate");
                if(inductiondate!=null){//如果入职时间不为空
                    // The number of entries in the list returned for the span from the induction
                    // date to the bill's deadline date is stored as months worked at the company.
                    List month = com.torvilix.cbc.hr.oppplugin.util.HrUtil.getMonth(inductiondate, deadlinedate);
                    //本公司工作时间(月)
                    PBillRcp.set("jrx_companymonth",month.size());
                    newbilllist.add(PBillRcp);
                }
            }
        }

            // With no collected users, no save runs and the audit goes on unchanged.
            if(!newbilllist.isEmpty()){
                // Runs the bos_user save operation once for all collected users, so that
                // operation's validators apply. Its result is read below for their messages.
                OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", newbilllist.toArray(new DynamicObject[0]), null);
            //从返回结果中提取校验错误
                List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                // Joins every non-empty message, one per line, across all validation results. For
                // example, two failing users with one message each give two lines.
                String errMsg = "";
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        String message = operateErrorInfo.getMessage();
                        if (message != null && message.length() > 0) {
                            errMsg += message + "\n";
                        }
                    }
                }
                // Any collected message cancels the whole audit batch, with the messages placed
                // after a fixed prefix. Only validation errors are read from the save result.
                if (errMsg.length() > 0) {
                    e.setCancelMessage("审核中止!" + "生成用户基本信息失败!错误信息如下:" + errMsg);
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    /**
     * Runs after the audit transaction. For each bill with an employee it reloads the user, sets
     * status C and isforbidden, and saves that user in a separate call.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //操作标识
        String key = e.getOperationKey();
        if ("audit".equals(key)) {
        DynamicObject[] entities = e.getDataEntities();
            for (DynamicObject data:entities){
                DynamicObject userinfo=data.getDynamicObject("jrx_userinfo");
                if(userinfo!=null){//员工不为空
                    //根据用户id 获取用户信息
                   DynamicObject user= BusinessDataServiceHelper.loadSingle(userinfo.get("id"),"bos_user");
                    //在职状态(C:离职)
                    user.set("jrx_jobstatus","C");
                    //是否禁用
                    user.set("isforbidden",true);
                    // Issues one save per bill, so a batch of n bills makes n calls. Unlike the
                    // step before the transaction, no result is checked here.
                    SaveServiceHelper.save(new DynamicObject[]{user});
                }
            }
        }
    }

    /**
     * Registers one anonymous validator whose three key checks are independent ifs, so a submit
     * runs both the warning and the duplicate check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //根据标识获取操作
                String key = getOperateKey();
                /*提交时：在操作校验里添加提醒“提示：请尽快在固定/无形资产表单做固定资产移交”*/
                if ("submit".equals(key)) {
                    log.info("离职提交"+key);
                    //获取单据
                    ExtendedDataEntity[] data = getDataEntities();
                    for (int i = 0; i < data.length; i++) {
                        ExtendedDataEntity extendedDataEntity = data[i];
                        //操作数据
                        log.info("离职提交提示");
                        // Adds one warning per bill on every submit, with no field condition.
                        addWarningMessage(extendedDataEntity, "请尽快在固定/无形资产表单做固定资产移交");
                        log.info("提示:请尽快在固定/无形资产表单做固定资产移交");
                    }
                }
                /*操作校验=审核时，检查：姓名、交接意见、上级意见、财务部、办公室、规划运营部、应用系统、合同管理、人力资源部不能为空，否则弹窗报错“字段名称”不能为空*/
                if ("audit".equals(key)) {
                // Audit needs the user and eight opinion fields; a null or empty value raises the
                // error.
                ExtendedDataEntity[] data = getDataEntities();
                for (int i = 0; i < data.length; i++) {
                    ExtendedDataEntity extendedDataEntity = data[i];
                    //操作数据
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    //姓名
                    DynamicObject jrx_userinfo = dataEntity.getDynamicObject("jrx_userinfo");
                    // Each missing field adds its own error, so a bill missing the user and two
                    // opinions gets three messages.
                    if(jrx_userinfo==null){
                        addErrorMessage(extendedDataEntity, "姓名不能为空!");
                    }
                    //交接意见
                    String interface_opinions = dataEntity.getString("jrx_textfieldopinions");
                    if(interface_opinions==null || interface_opinions.isEmpty()){
                        addErrorMessage(extendedDataEntity, "交接意见不能为空!");
                    }
                    //上级意见
                    String super_opinions = dataEntity.getString("jrx_superopinions");
                    if(super_opinions==null || super_opinions.isEmpty()){
                        addErrorMessage(extendedDataEntity, "上级意见不能为空!");
                    }
                    //财务部
                    String jrx_finance = dataEntity.getString("jrx_finance");
                    if(jrx_finance==null || jrx_finance.isEmpty()){
                        addErrorMessage(extendedDataEntity, "财务部不能为空!");
                    }
                    //办公室
                    String jrx_office = dataEntity.getString("jrx_office");
                    if(jrx_office==null || jrx_office.isEmpty()){
                        addErrorMessage(extendedDataEntity, "办公室不能为空!");
                    }
                    //规划运营部
                    String jrx_operation = dataEntity.getString("jrx_operation");
                    if(jrx_operation==null || jrx_operation.isEmpty()){
                        addErrorMessage(extendedDataEntity, "规划运营部不能为空!");
                    }
                    //应用系统
                    String jrx_application = dataEntity.getString("jrx_application");
                    if(jrx_application==null || jrx_application.isEmpty()){
                        addErrorMessage(extendedDataEntity, "应用系统不能为空!");
                    }
                    //合同管理
                    String jrx_contract = dataEntity.getString("jrx_contract");
                    if(jrx_contract==null || jrx_contract.isEmpty()){
                        addErrorMessage(extendedDataEntity, "合同管理不能为空!");
                    }
                    //人力资源部
                    String jrx_resources = dataEntity.getString("jrx_resources");
                    if(jrx_resources==null || jrx_resources.isEmpty()){
                        addErrorMessage(extendedDataEntity, "人力资源部不能为空!");
                    }
                }
                }
                /*辞职申请单编号+职员编码的组合值必须唯一*/
                if ("save".equals(key) || "submit".equals(key)) {
                    //获取单据
                    ExtendedDataEntity[] data = getDataEntities();
                    for (int i = 0; i < data.length; i++) {
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        //查询条件
                        QFilter qFilter = new QFilter("id", "!=", dataEntity.getPkValue());
                        /*辞职申请单编号*/
                        qFilter.and("jrx_resignation", "=", dataEntity.get("jrx_resignation")).
                                /*职员编码*/
                                and("jrx_usercode","=",dataEntity.get("jrx_usercode") ) ;
                        //返回符合条件的第一个
                        DynamicObject jrx_countersign  = QueryServiceHelper.queryOne("jrx_countersign", "id", qFilter.toArray());
                        if(jrx_countersign!=null){
                            //添加错误信息
                            addErrorMessage(extendedDataEntity,"“辞职申请单编号”、“职员编码” 的组合值重复，请至少修改一项");
                        }
                    }
                }
            }
        });
    }
    /**
     * Adds every field read by the handlers and the validator to the loaded properties, since the
     * operation's data entities carry only declared fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("jrx_userinfo");//姓名
        list.add("jrx_textfieldopinions");//交接意见
        list.add("jrx_superopinions");//上级意见
        list.add("jrx_finance");//财务部
        list.add("jrx_office");//办公室
        list.add("jrx_operation");//规划运营部
        list.add("jrx_application");//应用系统
        list.add("jrx_contract");//合同管理
        list.add("jrx_resources");//人力资源部
        list.add("jrx_deadlinedate");//截至日期
        list.add("jrx_resignation");//辞职申请单编号
        list.add("jrx_usercode");//职员编码

        super.onPreparePropertys(e);
    }
}
