/*
 * Operation plugin for the staff register bill that links each register to a bos_user record and
 * keeps that user's profile, leave and compliance promise in step with it. On audit, every
 * register's employee code is first checked against user numbers; each register's fields and entry
 * rows are then copied onto its user through TransformationHelper, and all users are saved
 * together, with the collected messages cancelling the operation on failure. After the audit
 * transaction, the user held in jrx_usercode gets working time, service months and a prorated
 * leave figure; after submit, a compliance promise bill is updated or created and submitted. A
 * timing operation recomputes leave for a fixed set of named users depending on the current month,
 * and a validator guards the flowsave operation.
 */
package com.torvilix.cbc.hr.oppplugin;

import com.torvilix.cbc.hr.oppplugin.util.HrUtil;
import com.torvilix.cbc.hr.oppplugin.util.TransformationHelper;
import com.torvilix.cbc.hr.oppplugin.util.UsersUtil;
import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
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
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no fields; handlers share data only through saved records and the jrx_usercode reference
 * written during the audit step.
 */
public class StaffregisterOp extends AbstractOperationServicePlugIn {
    /**
     * Runs before the audit transaction writes the bills. The first loop checks every register
     * before any is saved, so one unmatched employee code cancels the whole batch with no register
     * saved. The second loop saves each register and converts it onto its user, and the users are
     * saved together only after all registers are handled. jrx_usercode is set here and read again
     * in afterExecuteOperationTransaction.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        //集团员工档案审核时根据用户编码更新通过员工登记表信息生成的用户信息
        if ("audit".equals(key)) {
            List<DynamicObject> newbilllist = new ArrayList<DynamicObject>();
            for (DynamicObject register : data) {
                String code = register.getString("jrx_employeecode");
                // Matches on the user's number field, the same key the second loop uses, so both
                // loops agree on which registers have a user.
                DynamicObjectCollection found = QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("number", "=", code)});
                if (found == null || found.isEmpty()) {
                    e.setCancelMessage("提交中止!未找到对应的用户编码为" + code + "的信息!");
                    e.setCancel(true);
                    return;
                }
            }
            for ( int i = 0 ; i < data.length ; i++) {
                DynamicObject staffregister = data[i];
                // The name of the user already referenced is copied into jrx_signname before
                // saving, and the conversion below maps jrx_signname onto the user's name and
                // username, so both see the same value.
                DynamicObject usercode = staffregister.getDynamicObject("jrx_usercode");
                if (usercode != null) {
                    //查询出字段名称到签名
                    staffregister.set("jrx_signname",usercode.get("name"));
                }
                //保存数据
                SaveServiceHelper.save(new DynamicObject[]{staffregister});

                //根据员工工号查询对应的 用户id
                String employeecode = staffregister.getString("jrx_employeecode");
                // The register is already saved before this lookup; every register's user number
                // was checked above, before anything is saved.
                QFilter qf = new QFilter("number", "=", employeecode);
                DynamicObjectCollection userquery = QueryServiceHelper.query("bos_user", "id", new QFilter[]{qf});
                DynamicObject user = null;
                if (userquery != null && userquery.size() > 0) {
                    user = userquery.get(0);
                    // The query returns only the id column, so the full user is loaded by that id
                    // before fields are written; if several users share the number, the first row
                    // is used.
                    user = BusinessDataServiceHelper.loadSingle(user.getString("id"), "bos_user");
                    TransformationHelper help = new TransformationHelper();
                    // The conversion map from getConverFiled is keyed by user field with the
                    // register field as value; onPreparePropertys loads those same register fields
                    // so they are present on staffregister.
                    help.setConverMaps(getConverFiled());
                    help.setSourseBillPK("jrx_staffregister");
                    help.setTargetBillPK("bos_user");
                    //需要转换的分录
                    help.addFiledConfig1("jrx_entrybyeducation", 1, 2, null, "jrx_entrybyeducation","jrx_entrybyeducation");
                    help.addFiledConfig1("jrx_entrybywork", 1, 2, null, "jrx_entrybywork", "jrx_entrybywork");
                    help.addFiledConfig1("jrx_entrybyfamily", 1, 2, null, "jrx_entrybyfamily","jrx_entrybyfamily");
                    help.addFiledConfig1("jrx_entrybysocial", 1, 2, null, "jrx_entrybysocial", "jrx_entrybysocial");
                    help.addFiledConfig1("jrx_entrybymajor", 1, 2, null, "jrx_entrybymajor","jrx_entrybymajor");
                    help.addFiledConfig1("jrx_entrybyocc", 1, 2, null, "jrx_entrybyocc", "jrx_entrybyocc");
                    help.addFiledConfig1("jrx_entrybyreward",1,2,null,"jrx_entrybyreward","jrx_entrybyreward");
                    help.addFiledConfig1("jrx_entrybyper",1,2,null,"jrx_entrybyper","jrx_entrybyper");
                    //亲属关系
                    help.addFiledConfig1("jrx_entrybykinship", 1, 2, null, "jrx_entrybykinship", "jrx_entrybykinship");
                    //执行转换
                    help.converBill1by1(staffregister, user);

                    // Runs after the conversion on the same user object; the user is not saved
                    // here but collected for the single save below.
                    UsersUtil.setDataDefaultVal(user);

                    // Pointing jrx_usercode at the converted user links the register to it for the
                    // later audit handling.
                    staffregister.set("jrx_usercode", user);
                    newbilllist.add(user);
                } else {
                    // Registers without a matching user are refused above, before anything is
                    // saved.
                    e.setCancelMessage("提交中止!未找到对应的用户编码为" + employeecode + "的信息!");
                    e.setCancel(true);
                }

            }
            if (!newbilllist.isEmpty()) {
                // All converted users are saved in one call. Validation error messages are
                // collected, one per line, and empty messages are skipped; a failed save without
                // them gives its result message.
                // Strict validation saves none of the users if any of them fails.
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue(OperateOptionConst.STRICTVALIDATION, String.valueOf(true));
                OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", newbilllist.toArray(new DynamicObject[0]), saveOption);
                List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                String errMsg = "";
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        String message = operateErrorInfo.getMessage();
                        if (message != null && message.length() > 0) {
                            errMsg = errMsg + message + "\n";
                        }
                    }
                }
                if (errMsg.length() == 0 && !saveOperate.isSuccess()) {
                    errMsg = saveOperate.getMessage() + "\n";
                }
                if (errMsg.length() > 0) {
                    e.setCancelMessage("提交中止!错误信息如下:" + errMsg);
                    e.setCancel(true);
                }
            }
        }
    }
    /**
     * Only the timing operation does work here; leave is recomputed once the transaction ends,
     * without reading the bills in e.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        //用户年假更新
        if ("timing".equals(key)) {
            upAnnualLeave();

        }
    }

    /**
     * Loads users whose name is in a fixed list and, for each, adds one to jrx_servicemonth before
     * setting jrx_should and jrx_remainingday by the current calendar month. January assigns a
     * whole-year amount by service band. February prorates only users at exactly 120 or 240 months
     * and takes five days off. Other months prorate only users at exactly 12, 120 or 240 months.
     * Users matching no branch keep their leave fields, but every user is saved one at a time,
     * which still stores the new service month.
     */
    private void upAnnualLeave() {
        List<String> list = new ArrayList();
        list.add("张三");
        list.add("王五");
        list.add("赵六");
        list.add("孙七");
        list.add("周八");
        list.add("吴九");
        // The in filter matches on display name, so every user sharing one of these names is
        // updated.
        QFilter filter = new QFilter("name","in",list.toArray());
        DynamicObjectCollection allid = QueryServiceHelper.query("bos_user", "id,name", filter.toArray());

        for (DynamicObject id:allid){
            // The query holds only id and name; the full user is loaded so its custom fields can
            // be read and saved.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(id.get("id"), "bos_user");

            //获取当前月份
            int month = new Date().getMonth() + 1;
            //工龄
            BigDecimal servicemonth = user.getBigDecimal("jrx_servicemonth");

            // The increment happens before any band check, so the thresholds test the new value: a
            // user at 11 months becomes 12 and, outside January and February, gets prorated leave
            // on this run.
            servicemonth = servicemonth.add(new BigDecimal(1));
            //服务月数+1
            user.set("jrx_servicemonth",servicemonth);

            //已经使用年假天数
            BigDecimal already = user.getBigDecimal("jrx_already");

            // month is new Date().getMonth() plus 1, read in the default time zone, so 1 is
            // January and 2 is February.
            if (month == 1){
                //一月份只计算服务月数和应有年假
                if(servicemonth.compareTo(new BigDecimal(12)) == -1){  //工作年数未满一年：即不满12月
                    // Below 12 months and from 12 to 119 months both give 0, 120 to 239 give 5,
                    // and 240 or more give 10; remaining is overwritten with the entitlement
                    // whatever jrx_already holds.
                    user.set("jrx_remainingday",0);
                    user.set("jrx_should",0);
                }else if(servicemonth.compareTo(new BigDecimal(120)) == -1&&servicemonth.compareTo(new BigDecimal(12)) != -1){  //满1年不满10年:大于12月且小于120月
                    user.set("jrx_remainingday",0);
                    user.set("jrx_should",0);
                }else if(servicemonth.compareTo(new BigDecimal(240)) == -1&&servicemonth.compareTo(new BigDecimal(120)) != -1){  //满10年不满20年：大于120月小于240月
                    user.set("jrx_remainingday",5);
                    user.set("jrx_should",5);
                }else if(servicemonth.compareTo(new BigDecimal(240)) != -1){  //满20年：大于等于240月
                    user.set("jrx_remainingday",10);
                    user.set("jrx_should",10);
                }
            }else if(month == 2){
                //服务月数恰为120个月时，按10天折算
                if(servicemonth.compareTo(new BigDecimal(120)) == 0){
                    // Example: on day 46 of a 365-day year, getAnnualLeave(10) is (365-46)/365*10
                    // ≈ 8.74; less 5 gives 3.74, so jrx_should becomes 3, and with 1 day already
                    // taken jrx_remainingday becomes 2.
                    double day = getAnnualLeave(10);
                    //减五天
                    day -= 5;
                    //剩余年假大于0才设置到人员信息里面
                    if (day > 0){
                        // new BigDecimal(double) keeps the exact binary value, and setScale(0,
                        // ROUND_DOWN) truncates toward zero, so a difference of -0.4 ends as 0 and
                        // -1.6 as -1.
                        user.set("jrx_remainingday",new BigDecimal(day).subtract(already).setScale(0,BigDecimal.ROUND_DOWN).longValue());
                        user.set("jrx_should",(int)day);
                    }else{
                        user.set("jrx_remainingday",0);
                        user.set("jrx_should",0);
                    }
                }else if(servicemonth.compareTo(new BigDecimal(240)) == 0){
                    //服务月数恰为240个月时，按15天折算
                    double day = getAnnualLeave(15);
                    //减五天
                    day -= 5;
                    //剩余年假大于0才设置到人员信息里面
                    if (day > 0){
                        // Same formula with 15 as the multiple: day 46 gives about 13.11, less 5
                        // is 8.11, so jrx_should is 8.
                        user.set("jrx_remainingday",new BigDecimal(day).subtract(already).setScale(0,BigDecimal.ROUND_DOWN).longValue());
                        user.set("jrx_should",(int)day);
                    }else{
                        user.set("jrx_remainingday",0);
                        user.set("jrx_should",0);
                    }

                }
            }else{
                //服务月数恰为12个月,剩余年假=折算天数-已休
                if(servicemonth.compareTo(new BigDecimal(12)) == 0){
                    // Outside January and February there is no five-day deduction. Example: on day
                    // 182 of a 365-day year, a user just reaching 12 months gets (365-182)/365*5 ≈
                    // 2.51, so jrx_should is 2, and with nothing taken yet jrx_remainingday is
                    // also 2.
                    double day = getAnnualLeave(5);
                    user.set("jrx_remainingday",new BigDecimal(day).subtract(already).setScale(0,BigDecimal.ROUND_DOWN).longValue());
                    user.set("jrx_should",(int)day);
                }else if(servicemonth.compareTo(new BigDecimal(120)) == 0){
                    //服务月数恰为120个月,剩余年假=折算天数-已休
                    double day = getAnnualLeave(10);
                    user.set("jrx_remainingday",new BigDecimal(day).subtract(already).setScale(0,BigDecimal.ROUND_DOWN).longValue());
                    user.set("jrx_should",(int)day);
                }else if(servicemonth.compareTo(new BigDecimal(240)) == 0){
                    //服务月数恰为240个月,剩余年假=折算天数-已休
                    double day = getAnnualLeave(15);
                    user.set("jrx_remainingday",new BigDecimal(day).subtract(already).setScale(0,BigDecimal.ROUND_DOWN).longValue());
                    user.set("jrx_should",(int)day);

                }
            }
            // Saved even when no leave branch matched, so the incremented service month is always
            // stored.
            SaveServiceHelper.save(new DynamicObject[]{user});
        }
    }

    /**
     * Returns multiple prorated by the part of the current year still to come: (day number of 31
     * December minus today's day number) / 365 * multiple. On 31 December the result is 0. In a
     * leap year 31 December is day 366 while the divisor stays 365, so the fraction is slightly
     * larger.
     */
    private double getAnnualLeave(int multiple) {
        //获取年份
        Date newdate = new Date();
        int newyear = newdate.getYear() + 1900;

        // SimpleDateFormat is not thread-safe, so the shared CBDUtils format is cloned and only
        // the copy is used here.
        SimpleDateFormat sdfdate = (SimpleDateFormat) CBDUtils.sdfDate.clone();
        double decday = 0; //12月31日是一年中的第几天
        double newday = 0;
        // If parsing fails, both day numbers stay 0 and the method returns 0, so no prorated leave
        // is granted instead of the call failing.
        try {
            //年份拼接字符串解析
            Date december = sdfdate.parse(newyear + "-" + "12-31");  //转字符串为时间格式
            decday = outDay(december);
            newday = outDay(newdate);
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }

        // Example: day 182 of a 365-day year with multiple 10 gives (365-182)/365*10 ≈ 5.01; the
        // division is in double and nothing is rounded here.
        return (decday-newday)/365*multiple;
    }

    /**
     * Registers one anonymous validator whose rules act only on the flowsave operation. Each
     * broken rule adds its own error to the affected bill, so one bill can collect several
     * messages.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator abstractValidator = new AbstractValidator() {
            @Override
            public void validate() {
                // 对flowsave操作的单据进行校验
                String key = this.getOperateKey();
                ExtendedDataEntity[] data = this.getDataEntities();
                if ("flowsave".equals(key)) {
                    for (int i = 0; i < data.length; i++) {
                        ExtendedDataEntity extendedDataEntity  = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        /**结婚状态必须填类型 当婚姻状况为‘已婚’，亲属关系-主要社会关系必须填写一行**/
                        String ismarry = dataEntity.getString("jrx_ismarry");  //婚姻情况
                        // Only the value B triggers this rule, the state the message calls
                        // married; the social relations entry then needs at least one row,
                        // whatever the row contains.
                        if ("B".equals(ismarry)) {
                            //主要社会关系
                            DynamicObjectCollection entrybysocials = dataEntity.getDynamicObjectCollection("jrx_entrybysocial");
                            if(entrybysocials.isEmpty()){  //主要社会关系为空不能点击提交
                                addErrorMessage(extendedDataEntity,"当婚姻状态为已婚时,主要社会关系必填一行!");
                            }
                        }
                        String politicaloutlook = dataEntity.getString("jrx_politicaloutlook");
                        // Values A, B and C of jrx_politicaloutlook require jrx_joinpartydate; any
                        // other value, including empty, skips the check.
                        if ("A".equals(politicaloutlook) || "B".equals(politicaloutlook) || "C".equals(politicaloutlook)) {
                            //政治面貌为中共党员、中共预备党员、共青团员时，加入日期需设为必填项
                            Date joinpartydate = dataEntity.getDate("jrx_joinpartydate");
                            if (joinpartydate == null) {
                                addErrorMessage(extendedDataEntity, "当政治面貌为中共党员、中共预备党员、共青团员时，加入日期需设为必填项;");
                            }
                        }

                        //手机号和邮箱格式的校验
                        String phone = dataEntity.getString("jrx_phone");
                        String email = dataEntity.getString("jrx_email");
                        // Phone and email are optional: null or empty skips the check, and only a
                        // non-empty value is passed to the HrUtil format checks.
                        if (phone != null && !"".equals(phone)) {
                            if (!HrUtil.isValidPhoneNumber(phone))
                                this.addErrorMessage(extendedDataEntity, "手机号格式不正确!");
                        }
                        if (email != null && !"".equals(email)) {
                            if (!HrUtil.isValidEmail(email))
                                this.addErrorMessage(extendedDataEntity, "邮箱格式不正确!");
                        }

                        //已参加社会保险时，社会保险及停缴日期必填
                        boolean isnosocialinsurance = dataEntity.getBoolean("jrx_isnosocialinsurance");
                        boolean issocialinsurance = dataEntity.getBoolean("jrx_issocialinsurance");
                        // Only jrx_issocialinsurance decides whether the insurance text and stop
                        // date are required; jrx_isnosocialinsurance being true on its own adds no
                        // error.
                        if(isnosocialinsurance == true || issocialinsurance == true){
                            if(issocialinsurance == true){
                                String socialinsurance = dataEntity.getString("jrx_socialinsurance");
                                Date stopdate = dataEntity.getDate("jrx_stopdate");
                                if(socialinsurance == null || "".equals(socialinsurance)){
                                    addErrorMessage(extendedDataEntity,"在北京已有社会保险,已参加社会保险必填!");
                                }
                                if(stopdate == null){
                                    addErrorMessage(extendedDataEntity,"在北京已有社会保险,原单位（预计）停缴日期必填!");
                                }
                            }
                        }

                        //员工关系：员工亲属关系分录姓名/公司/岗位必填
                        boolean isrelationship = dataEntity.getBoolean("jrx_isrelationship");
                        if (isrelationship == true) {
                            DynamicObjectCollection entrybykinship = dataEntity.getDynamicObjectCollection("jrx_entrybykinship");
                            // With the flag set, an empty kinship entry gives one error, and each
                            // row is checked for name, company and post separately, so a row
                            // missing all three adds three messages.
                            if (entrybykinship.size() == 0) {
                                addErrorMessage(extendedDataEntity, "与总部在职员工或列入管理范围子公司的在职员工有亲属关系时,员工关系至少需要一行");
                            }
                            for (DynamicObject item : entrybykinship) {
                                String namekinship = item.getString("jrx_namekinship");
                                String companykinship = item.getString("jrx_companykinship");
                                String postkinship = item.getString("jrx_postkinship");
                                if( namekinship == null || "".equals(namekinship) ){
                                    addErrorMessage(extendedDataEntity,"与总部在职员工或列入管理范围子公司的在职员工有亲属关系为是时,员工亲属关系分录姓名字段必填!");
                                }
                                if( companykinship == null || "".equals(companykinship) ){
                                    addErrorMessage(extendedDataEntity,"与总部在职员工或列入管理范围子公司的在职员工有亲属关系为是时,员工亲属关系分录公司字段必填!");
                                }
                                if( postkinship == null || "".equals(postkinship) ){
                                    addErrorMessage(extendedDataEntity,"与总部在职员工或列入管理范围子公司的在职员工有亲属关系为是时,员工亲属关系分录岗位字段必填!");
                                }
                            }

                        }

                    }
                }
            }
        };
        // Added before the base call; the key check inside validate limits its rules to flowsave.
        e.addValidator(abstractValidator);
        super.onAddValidators(e);
    }


    //审核时更新用户年假信息，提交时生成或更新员工承诺书
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // On audit, jrx_usercode holds the user set in beforeExecuteOperationTransaction, and that
        // user's leave fields are rewritten from the register here.
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        //审核
        if ("audit".equals(key)) {
            for (DynamicObject data : entities) {
                DynamicObject user = data.getDynamicObject("jrx_usercode");
                if (user != null) {
                    // The user is reloaded by primary key so that the full record is written and
                    // saved, not only the reference held on the register.
                    DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
                    //参加工作时间
                    bos_user.set("jrx_workingtime",data.get("jrx_datefield"));
                    //将员工主档的服务月数
                    bos_user.set("jrx_servicemonth",data.get("jrx_textfield1"));
                    //获取剩余天数和可享有年假
                    double annualLeave = AnnualLeave(data.getDate("jrx_inductiondate"), data.getInt("jrx_textfield1"));
                    // Both jrx_should and jrx_remainingday get the prorated value truncated to an
                    // int, and jrx_already is reset to 0, so all of it starts as remaining.
                    // jrx_textfield1 supplies both the stored service months and the band that
                    // AnnualLeave uses.
                    bos_user.set("jrx_should",(int) annualLeave);
                    bos_user.set("jrx_remainingday",(int) annualLeave);
                    //年假已休
                    bos_user.set("jrx_already",0);
                    //保存数据
                    SaveServiceHelper.save(new DynamicObject[]{bos_user});
                }
            }
        }
        //根据员工主档的信息自动生成员工承诺书(提交时)
        if ("submit".equals(key)) {
            // On submit, each register with a linked user gets a compliance promise; registers
            // without one are skipped.
            for (DynamicObject data : entities) {
                DynamicObject user = data.getDynamicObject("jrx_usercode");
                if (user == null) {
                    continue;
                }
                DynamicObject org = data.getDynamicObject("org");
                // An existing promise is reused only when signer id, department number and phone
                // all match. Any difference creates a new promise. A register without a user yet
                // gets no promise; org must be non-null here.
                QFilter qFilter = new QFilter("jrx_signer.id", "=",user.getPkValue());
                QFilter f1 = new QFilter("jrx_department.number","=", org.get("number"));
                QFilter f2 = new QFilter("jrx_phone", "=", data.get("jrx_phone"));
                QFilter qFilter2 = qFilter.and(f1).and(f2);
                //查询主档中是否存在此人的员工承诺书
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_compliancepromise",
                        "id,jrx_signer,jrx_department.number,jrx_position,jrx_phone,jrx_inductiondate,jrx_dateofsigning",
                        qFilter2.toArray());
                // An existing match has its fields rewritten from the register and its signing
                // date set to now; it is only saved, not submitted again as a new promise is.
                if (loadSingle != null) { //存在
                    loadSingle.set("jrx_signer",user);
                    loadSingle.set("jrx_department",org);
                    loadSingle.set("jrx_position",data.get("jrx_position"));
                    loadSingle.set("jrx_phone",data.get("jrx_phone"));
                    loadSingle.set("jrx_inductiondate",data.get("jrx_inductiondate"));
                    loadSingle.set("jrx_dateofsigning",new Date());
                    //保存数据
                    SaveServiceHelper.save(new DynamicObject[]{loadSingle});
                } else { //不存在
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_compliancepromise");
                    dynamicObject.set("jrx_signer",user);
                    dynamicObject.set("jrx_department",org);
                    dynamicObject.set("jrx_position",data.get("jrx_position"));
                    dynamicObject.set("jrx_phone",data.get("jrx_phone"));
                    dynamicObject.set("jrx_inductiondate",data.get("jrx_inductiondate"));
                    dynamicObject.set("jrx_dateofsigning",new Date());
                    // The code rule is looked up for the promise's entity type with the filled
                    // object passed in, after the fields above are set.
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);//获取编码规则信息
                    String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject); //根据编码规则生成编码
                    dynamicObject.set("billno",number);
                    // billstatus A is set before the first save; the saved bill is then submitted
                    // through a separate submit operation.
                    dynamicObject.set("billstatus","A");
                    //保存数据
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    //对新生成的员工承诺书进行提交
                    OperationResult operate = OperationServiceHelper.executeOperate("submit", "jrx_compliancepromise", new DynamicObject[]{dynamicObject});
                    if(!operate.isSuccess()){
                        //获取提交失败的详细信息
                        List<ValidateResult> errors = operate.getValidateResult().getValidateErrors();
                        // With no validation errors the result message is used; otherwise only the
                        // first validation result's error list is. Throwing ends this handler, so
                        // later registers in the loop get no promise.
                        String string = errors.isEmpty() ? operate.getMessage() : errors.get(0).getAllErrorInfo().toString();
                        throw new KDException(string);
                    }
                }
            }
        }
        // The base handler is called last, after the user updates and promises have been saved.
        super.afterExecuteOperationTransaction(e);
    }
    //根据入职日期和服务月数获取年假天数
    private double AnnualLeave(Date date,int month) {
        //获取年份
        Date newdate = new Date();
        // Returns prorated leave only when the induction date falls in the current year, otherwise
        // 0. The multiple is 0 below 12 months, 5 from 12 to 119, 10 from 120 to 239 and 15 from
        // 240 up, and it is applied to (day number of 31 December minus the induction day number)
        // / 365. date must be non-null, because its year is read directly.
        int newyear = newdate.getYear() + 1900;
        int year = date.getYear() + 1900;

        SimpleDateFormat sdfdate = (SimpleDateFormat) CBDUtils.sdfDate.clone();
        double decday = 0; //12月31日是一年中的第几天
        Date mar = null;
        // If parsing fails, mar stays null and decday stays 0, so the fraction uses 0 for 31
        // December and the 1 March comparison receives a null date.
        try {
            //年份拼接字符串解析
            Date december = sdfdate.parse(newyear + "-" + "12-31");  //转字符串为时间格式
            mar = sdfdate.parse(newyear + "-" + "03-01");
            decday = outDay(december);
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        double holiday = 0 ;
        if(newyear == year) {
            double day = outDay(date);
            if (month < 12) //未满一年不休
                holiday = 0;
            else if (month < 120 && month >= 12) { //大于一年不满十年
                // Example: induction on day 60 of a 365-day year with month 24 gives
                // (365-60)/365*5 ≈ 4.18 before the deduction below.
                holiday =(decday - day) / 365 * 5;
            } else if (month < 240 && month >= 120) { //大于十年不满二十年
                holiday = (decday - day) / 365 * 10;
            } else if (month >= 240){ //大于等于二十年
                holiday =(decday - day) / 365 *15;
            }
            //根据入职日期与3月1日的比较结果扣减5天，最少为0
            if (!CBDUtils.dateCompareTo(mar, date)) {
                // Five days come off only when CBDUtils.dateCompareTo(mar, date) is false, and the
                // result is clamped at 0; the 4.18 above would become 0 if the deduction applied.
                holiday -= 5;
                if (holiday < 0) {holiday = 0;}
            }
        }
        return holiday;
    }
    //计算具体日期为今年的第多少天
    private static int outDay(Date date) {
        // Converts a date to its day number within its own year, using the Gregorian leap rule:
        // divisible by 4 but not by 100, or divisible by 400. null gives 0, and an impossible
        // year, month or day gives -1. The day-count array is built on each call, so the leap
        // adjustment never carries into later calls.
        if (date == null){
            return 0;
        }
        // The deprecated Date getters read fields in the default time zone; getYear counts from
        // 1900 and getMonth from 0.
        int y = date.getYear()+1900;
        int m = date.getMonth()+1;
        int d = date.getDate();

        int[] day = {31,28,31,30,31,30,31,31,30,31,30,31};
        if((y%4==0&&y%100!=0)||(y%400==0)){
            day[1] = 29;
        }
        if(!(y>0&&m>0&&m<=12&&d>0&&d<=day[m-1])){
            return -1;
        }
        // Example: 1 March sums January and February, 31+28=59, then adds 1 for day 60; in a leap
        // year February counts 29, giving 61.
        int sum = 0;
        for(int i =0;i<m-1;i++){
            sum+=day[i];
        }
        return sum+d;
    }

    /**
     * Adds the fields the handlers read to the set loaded for the operation's bills, so they are
     * present on the entities in e and in the validator. Every register field named as a value in
     * getConverFiled is added too, so the conversion during audit finds its source fields loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("jrx_isnosocialinsurance");
        list.add("jrx_issocialinsurance");
        list.add("jrx_stopdate");
        list.add("jrx_socialinsurance");
        list.add("jrx_isrelationship");
        list.add("jrx_entrybykinship.jrx_namekinship");
        list.add("jrx_entrybykinship.jrx_companykinship");
        list.add("jrx_entrybykinship.jrx_postkinship");
        list.add("jrx_usercode");
        list.add("jrx_datefield");
        list.add("jrx_textfield1");
        list.add("jrx_usercode");
        list.add("jrx_dateofsigning");
        list.add("jrx_signdate");

        //获取对照字段并查询期字段值
        Map<String, String> converFiled = getConverFiled();
        // Only the values are added, because they are the register-side fields; the keys name
        // bos_user fields.
        Collection<String> values = converFiled.values();
        for (String s : values) {
            list.add(s);
        }
        super.onPreparePropertys(e);
    }

    /**
     * Builds a new map on each call, from bos_user field to the register field that supplies it.
     * Several user fields share one source: jrx_employeecode feeds number, jrx_cardnumber,
     * jrx_employeecode and jrx_crrcnumber, and jrx_signname feeds name and username. Entries of
     * the form entry.field refer to fields inside entry rows. The same map serves as
     * TransformationHelper's conversion map and as the load list in onPreparePropertys.
     */
    public Map<String, String> getConverFiled() {
        Map<String, String> map = new HashMap<>();
        map.put("name", "jrx_signname");   //name 是基础字段 jrx_signname是租户自己定义的字段
        map.put("picturefield", "jrx_picturefield");
        //工号 编号
        map.put("number", "jrx_employeecode");
        map.put("idcard", "jrx_idnumber");
        map.put("birthday","jrx_birthdate");
        map.put("gender","jrx_sex");
        map.put("username","jrx_signname");
        map.put("phone","jrx_phone");
        map.put("email","jrx_email");
        map.put("jrx_cardnumber","jrx_employeecode");
        map.put("jrx_employeecode","jrx_employeecode");
        map.put("jrx_crrcnumber","jrx_employeecode");
        // The register's org field, also used as the promise department on submit, is copied to
        // the user's jrx_department.
        map.put("jrx_department","org");
        map.put("jrx_position","jrx_position");
        map.put("jrx_post","jrx_position");
        map.put("jrx_inductiondate","jrx_inductiondate");
        map.put("jrx_phone","jrx_phone");
        map.put("jrx_email","jrx_email");
        map.put("jrx_contactsname","jrx_contactsname");
        map.put("jrx_contactsphone","jrx_contactsphone");
        map.put("jrx_nation","jrx_nation");
        map.put("jrx_native","jrx_native");
        map.put("jrx_ismarry","jrx_ismarry");
        map.put("jrx_birthplace","jrx_birthplace");
        map.put("jrx_regcategory","jrx_regcategory");
        map.put("jrx_politicaloutlook","jrx_politicaloutlook");
        map.put("jrx_joinpartydate","jrx_joinpartydate");
        map.put("jrx_partylocation","jrx_partylocation");
        map.put("jrx_regresidence","jrx_regresidence");
        map.put("jrx_archiveslocation","jrx_archiveslocation");
        map.put("jrx_isworkcard","jrx_isworkcard");
        map.put("jrx_isnosocialinsurance","jrx_isnosocialinsurance");
        map.put("jrx_issocialinsurance","jrx_issocialinsurance");
        map.put("jrx_socialinsurance","jrx_socialinsurance");
        map.put("jrx_isstopaccumulation","jrx_isstopaccumulation");
        map.put("jrx_stopdate","jrx_stopdate");
        map.put("jrx_isrelationship","jrx_isrelationship");
        // Kinship row fields appear here as well as in onPreparePropertys; the entry itself is
        // converted through the jrx_entrybykinship config set during audit.
        map.put("jrx_entrybykinship.jrx_namekinship","jrx_entrybykinship.jrx_namekinship");
        map.put("jrx_entrybykinship.jrx_companykinship","jrx_entrybykinship.jrx_companykinship");
        map.put("jrx_entrybykinship.jrx_postkinship","jrx_entrybykinship.jrx_postkinship");
        //分录字段
        map.put("jrx_entrybyeducation.jrx_edustartdate","jrx_entrybyeducation.jrx_edustartdate");
        map.put("jrx_entrybyeducation.jrx_eduenddate","jrx_entrybyeducation.jrx_eduenddate");
        map.put("jrx_entrybyeducation.jrx_academicdegree","jrx_entrybyeducation.jrx_academicdegree");
        map.put("jrx_entrybyeducation.jrx_school","jrx_entrybyeducation.jrx_school");
        map.put("jrx_entrybyeducation.jrx_faculty","jrx_entrybyeducation.jrx_faculty");
        map.put("jrx_entrybyeducation.jrx_major","jrx_entrybyeducation.jrx_major");
        map.put("jrx_entrybyeducation.jrx_educertifier","jrx_entrybyeducation.jrx_educertifier");
        map.put("jrx_entrybywork.jrx_workstartdate","jrx_entrybywork.jrx_workstartdate");
        map.put("jrx_entrybywork.jrx_workenddate","jrx_entrybywork.jrx_workenddate");
        map.put("jrx_entrybywork.jrx_workunit","jrx_entrybywork.jrx_workunit");
        map.put("jrx_entrybywork.jrx_workdept","jrx_entrybywork.jrx_workdept");
        map.put("jrx_entrybywork.jrx_workname","jrx_entrybywork.jrx_workname");
        map.put("jrx_entrybywork.jrx_workcertifier","jrx_entrybywork.jrx_workcertifier");
        map.put("jrx_entrybyfamily.jrx_relativename","jrx_entrybyfamily.jrx_relativename");
        map.put("jrx_entrybyfamily.jrx_relationfamily","jrx_entrybyfamily.jrx_relationfamily");
        map.put("jrx_entrybyfamily.jrx_occupationfamily","jrx_entrybyfamily.jrx_occupationfamily");
        map.put("jrx_entrybyfamily.jrx_workunitfamily","jrx_entrybyfamily.jrx_workunitfamily");
        map.put("jrx_entrybyfamily.jrx_politicaloutfamily","jrx_entrybyfamily.jrx_politicaloutfamily");
        map.put("jrx_entrybyfamily.jrx_birthdatefamily","jrx_entrybyfamily.jrx_birthdatefamily");
        map.put("jrx_entrybyfamily.jrx_phonefamily","jrx_entrybyfamily.jrx_phonefamily");
        map.put("jrx_entrybysocial.jrx_socialname","jrx_entrybysocial.jrx_socialname");
        map.put("jrx_entrybysocial.jrx_relationsocial","jrx_entrybysocial.jrx_relationsocial");
        map.put("jrx_entrybysocial.jrx_occupationsocial","jrx_entrybysocial.jrx_occupationsocial");
        map.put("jrx_entrybysocial.jrx_workunitsocial","jrx_entrybysocial.jrx_workunitsocial");
        map.put("jrx_entrybysocial.jrx_politicaloutsocial","jrx_entrybysocial.jrx_politicaloutsocial");
        map.put("jrx_entrybysocial.jrx_birthdatesocial","jrx_entrybysocial.jrx_birthdatesocial");
        map.put("jrx_entrybymajor.jrx_majorname","jrx_entrybymajor.jrx_majorname");
        map.put("jrx_entrybymajor.jrx_titlemajor","jrx_entrybymajor.jrx_titlemajor");
        map.put("jrx_entrybymajor.jrx_approvalunitmajor","jrx_entrybymajor.jrx_approvalunitmajor");
        map.put("jrx_entrybymajor.jrx_timemajor","jrx_entrybymajor.jrx_timemajor");
        map.put("jrx_entrybymajor.jrx_accessmajor","jrx_entrybymajor.jrx_accessmajor");
        map.put("jrx_entrybymajor.jrx_ishighestmajor","jrx_entrybymajor.jrx_ishighestmajor");
        map.put("jrx_entrybymajor.jrx_remarkmajor","jrx_entrybymajor.jrx_remarkmajor");
        map.put("jrx_entrybyocc.jrx_occlevel","jrx_entrybyocc.jrx_occlevel");
        map.put("jrx_entrybyocc.jrx_occname","jrx_entrybyocc.jrx_occname");
        map.put("jrx_entrybyocc.jrx_timeocc","jrx_entrybyocc.jrx_timeocc");
        map.put("jrx_entrybyocc.jrx_accessocc","jrx_entrybyocc.jrx_accessocc");
        map.put("jrx_entrybyocc.jrx_ishighestocc","jrx_entrybyocc.jrx_ishighestocc");
        map.put("jrx_entrybyocc.jrx_remarkocc","jrx_entrybyocc.jrx_remarkocc");
        map.put("jrx_entrybyreward.jrx_categoryreward","jrx_entrybyreward.jrx_categoryreward");
        map.put("jrx_entrybyreward.jrx_rewardtitle","jrx_entrybyreward.jrx_rewardtitle");
        map.put("jrx_entrybyreward.jrx_rewardlevel","jrx_entrybyreward.jrx_rewardlevel");
        map.put("jrx_entrybyreward.jrx_rewardtime","jrx_entrybyreward.jrx_rewardtime");
        map.put("jrx_entrybyreward.jrx_rewardunit","jrx_entrybyreward.jrx_rewardunit");
        map.put("jrx_entrybyper.jrx_categoryper","jrx_entrybyper.jrx_categoryper");
        map.put("jrx_entrybyper.jrx_starttimeper","jrx_entrybyper.jrx_starttimeper");
        map.put("jrx_entrybyper.jrx_endtimeper","jrx_entrybyper.jrx_endtimeper");
        map.put("jrx_entrybyper.jrx_firsttimeper","jrx_entrybyper.jrx_firsttimeper");
        map.put("jrx_entrybyper.jrx_remarkper","jrx_entrybyper.jrx_remarkper");
        return map;
    }



}
