/*
 * Keeps leave balances in step when a leave bill is submitted or audited, for two leave types:
 * "A", charged against the applicant's annual balance, and "D", charged against monthly
 * leave-in-lieu entries. On submit, a validator checks the bill's days against the balances stored
 * on it, then the applicant's audited A bills get a fresh per-period written-off total
 * (jrx_cancel). On audit, the work happens in three steps. The before-transaction hook can cancel
 * the batch, the end-transaction hook rewrites jrx_cancel and jrx_remaining on A bills, and the
 * after-transaction hook updates the counters on bos_user. The key "test" recomputes every user's
 * jrx_daysoff.
 */
package com.torvilix.cbc.hr.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;
import com.torvilix.data.GetWorkDay;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no fields, so each hook reloads users and bills itself. The audit hooks pass results to
 * each other only through what they save.
 */
public class VacationOp extends AbstractOperationServicePlugIn {
    /**
     * On audit, compares each A bill's actual days with the applicant's jrx_remainingday on
     * bos_user. A shortfall on any bill cancels the whole operation, so one over-limit bill blocks
     * every bill in the batch.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        if("audit".equals(key)){
            String errMsg = "";
            List<DynamicObject> newbilllist = new ArrayList<DynamicObject>();
            for(int i=0;i<data.length;i++){
                DynamicObject vacation = data[i];
                // Bills without a creator are skipped here; the audit validator in onAddValidators
                // reports them as errors.
                DynamicObject beassesseduser = vacation.getDynamicObject("creator");
                if(beassesseduser != null){
                    String userid = beassesseduser.getString("id");
                    // Loads the applicant's full bos_user record, which holds the annual balance
                    // this check reads.
                    DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
                    String leavetype = vacation.getString("jrx_leavetype");
                    BigDecimal actualleveldays = vacation.getBigDecimal("jrx_actualleveldays");
                    if("A".equals(leavetype)) {
                        BigDecimal remainingday = userinfo.getBigDecimal("jrx_remainingday");
                        // A missing balance counts as 10 days. With that default, an actual leave
                        // of 12 days fails the check below and 10 days passes.
                        if (remainingday == null) {
                            remainingday = new BigDecimal("10");
                        }
                        // compareTo returns -1 only when the balance is strictly smaller, so
                        // taking exactly the remaining balance passes.
                        if (remainingday.compareTo(actualleveldays) == -1) {
                            // Messages from several failing bills are joined with no separator
                            // into one text.
                            errMsg += "请假实际天数已超过可休年假天数!审核不通过!当前可休年假天数为" + remainingday;
                        }else {
                            // Nothing on the passing user is changed here. The save below only
                            // runs bos_user's save operation, and any validation errors it reports
                            // are added to the message.
                            newbilllist.add(userinfo);
                        }
                    }
                }
            }
            if(!newbilllist.isEmpty()){
                // The same user is added once per passing bill, so an applicant with several bills
                // in the batch appears several times.
                OperationResult saveOperate = SaveServiceHelper.saveOperate("bos_user", newbilllist.toArray(new DynamicObject[0]), (OperateOption)null);
                // Only validation errors are read from the result, and each non-empty message gets
                // its own line.
                List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        String message = operateErrorInfo.getMessage();
                        if(message !=null && message.length()>0){
                            errMsg += message+"\n";
                        }
                    }
                }
            }
            // Any collected text, whether a balance shortfall or a save error, cancels the audit
            // before its transaction begins.
            if(errMsg.length() > 0){
                e.setCancelMessage("审核中止!生成用户基本信息失败!错误信息如下:" + errMsg);
                e.setCancel(true);
            }
        }
    }

    /**
     * Runs at the end of the operation transaction for three keys. On audit, a date or calculation
     * failure is rethrown and stops the operation. On submit, the same failure is only printed.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if ("test".equals(key)) { //重新计算所有用户的可倒休时长
            // Ignores the selected bills and recomputes jrx_daysoff for every user linked to a
            // leave-in-lieu record.
            getVacation();

        }
        if("audit".equals(key)){
            for (DynamicObject data :entities){
                Object leavetype = data.get("jrx_leavetype");
                if("A".equals(leavetype)) {
                    //根据请假类型=已审核,请假类型=年假,真到请假人名字对应的单据,当为当前时间时的单据，获取其可休年假进行计算后,设置为最新可休年假
                    DynamicObject creator = data.getDynamicObject("creator");
                    if(creator != null) {
                        // Reloads the applicant for the jrx_should and jrx_already totals that the
                        // remaining-days formula below uses.
                        DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.get("id"), "bos_user");
                        //按单据创建时间所在期间计算实际请假天数
                        Date date = data.getDate("createtime");
                        SimpleDateFormat sdate = CBDUtils.sDate;
                        // The formatted createtime is the period key. Later steps append month and
                        // day to it and parse the result as yyyy-MM-dd, so the code relies on
                        // sDate producing a year.
                        String newdate = sdate.format(date);
                        GetWorkDay getWorkDay = new GetWorkDay();
                        // Stays zero when either actual date is missing or when neither end of the
                        // leave falls in the period.
                        BigDecimal actualleveldays = new BigDecimal(BigInteger.ZERO);
                        try {
                            if(data.getDate("jrx_actualstarttime") != null && data.getDate("jrx_actualendtime") != null){
                                // Splits the leave by period in three cases. If both ends are
                                // inside, the bill's own jrx_actualleveldays is used. If only the
                                // start is inside, the days calcLeaveTime reports from the start
                                // to 31 December are used. If only the end is inside, the days
                                // from 1 January to the end are used. For example, a leave
                                // starting on 28 December of the period year and ending the next
                                // January counts calcLeaveTime(start, 31 December).
                                if(newdate.equals(sdate.format(data.getDate("jrx_actualstarttime"))) && newdate.equals(sdate.format(data.getDate("jrx_actualendtime")))){
                                    actualleveldays = data.getBigDecimal("jrx_actualleveldays");
                                }else if(newdate.equals(sdate.format(data.getDate("jrx_actualstarttime")))){
                                    Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-12-31 00:00:00");
                                    Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(data.getDate("jrx_actualstarttime"), end);
                                    // Without a leaveDays entry the amount stays zero. A
                                    // non-numeric value makes the BigDecimal constructor throw
                                    // into the catch below.
                                    if(calcLeaveTime.containsKey("leaveDays")){
                                        actualleveldays = new BigDecimal(calcLeaveTime.get("leaveDays"));
                                    }
                                }else if(newdate.equals(sdate.format(data.getDate("jrx_actualendtime")))){
                                    Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-01-01 00:00:00");
                                    Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(start, data.getDate("jrx_actualendtime"));
                                    if(calcLeaveTime.containsKey("leaveDays")){
                                        actualleveldays = new BigDecimal(calcLeaveTime.get("leaveDays"));
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            // A parse or calculation failure stops the audit.
                            throw new RuntimeException(e1);
                        }
                        // Loads the applicant's audited (billstatus B) annual-leave bills, with
                        // only the fields summed or rewritten below.
                        QFilter filter = new QFilter("creator.id", "=", creator.get("id"));
                        filter.and("billstatus", "=", "B").and("jrx_leavetype","=","A");
                        DynamicObject[] vacation = BusinessDataServiceHelper.load("jrx_vacation",
                                "createtime,jrx_actualstarttime,jrx_actualendtime,jrx_cancel,jrx_leveldays,jrx_remaining", filter.toArray());
                        //单据的已核销天数
                        BigDecimal sumday = new BigDecimal(BigInteger.ZERO);
                        // Uses the same three-way split as above, except that a bill wholly inside
                        // the period adds its jrx_leveldays rather than its actual days. For
                        // example, two such bills of 2 and 1.5 days give a sumday of 3.5.
                        for (DynamicObject vac : vacation) {
                            try {
                                if(vac.getDate("jrx_actualstarttime") != null && vac.getDate("jrx_actualendtime") != null){
                                    if(newdate.equals(sdate.format(vac.getDate("jrx_actualstarttime"))) && newdate.equals(sdate.format(vac.getDate("jrx_actualendtime")))){
                                        sumday = sumday.add(vac.getBigDecimal("jrx_leveldays"));
                                    }else if(newdate.equals(sdate.format(vac.getDate("jrx_actualstarttime")))){
                                        Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-12-31 00:00:00");
                                        Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(vac.getDate("jrx_actualstarttime"), end);
                                        if(calcLeaveTime.containsKey("leaveDays")){
                                            sumday = sumday.add(new BigDecimal(calcLeaveTime.get("leaveDays")));
                                        }
                                    }else if(newdate.equals(sdate.format(vac.getDate("jrx_actualendtime")))){
                                        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-01-01 00:00:00");
                                        Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(start, vac.getDate("jrx_actualendtime"));
                                        if(calcLeaveTime.containsKey("leaveDays")){
                                            sumday = sumday.add(new BigDecimal(calcLeaveTime.get("leaveDays")));
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                // Unlike the submit branch, a failure here is rethrown and stops
                                // the audit.
                                throw new RuntimeException(e1);
                            }
                        }
                        // Only bills created in the same period receive the new total and
                        // remaining figure; bills from other periods keep theirs.
                        for (DynamicObject vac : vacation) {
                            if(vac.getDate("createtime") != null){
                                String da = sdate.format(vac.getDate("createtime"));
                                if(newdate.equals(da)){
                                    //根据createtime 取当天更新的单据
                                    vac.set("jrx_cancel",sumday);
                                    if(actualleveldays != null) {
                                        // The first test compares createtime with the key taken
                                        // from that same createtime. In effect, the branch depends
                                        // on whether today falls in the bill's period.
                                        if (newdate.equals(sdate.format(data.getDate("createtime"))) && newdate.equals(sdate.format(new Date()))) {
                                            // Rebuilds the remaining balance from the user. This
                                            // hook never changes jrx_already, because the audit's
                                            // afterExecuteOperationTransaction adds the leave
                                            // there, so the leave is added explicitly here.
                                            // Example: jrx_should 10, jrx_already 3 and a 2-day
                                            // leave give 5.
                                            vac.set("jrx_remaining", user.getBigDecimal("jrx_should").subtract(user.getBigDecimal("jrx_already").add(actualleveldays)));
                                        } else {
                                            // Every matching bill gets a value based on the
                                            // audited bill's jrx_remaining, not on its own.
                                            vac.set("jrx_remaining", data.getBigDecimal("jrx_remaining").subtract(actualleveldays));
                                        }
                                    }
                                }
                            }
                        }

                        //设置当前选中单据的已核销天数
                        data.set("jrx_cancel",0);
                        // The audited bill gets the same remaining figure as the bills updated
                        // above.
                        if(actualleveldays != null) {
                            if (newdate.equals(sdate.format(data.getDate("createtime"))) && newdate.equals(sdate.format(new Date()))) {
                                data.set("jrx_remaining", user.getBigDecimal("jrx_should").subtract(user.getBigDecimal("jrx_already").add(actualleveldays)));
                            } else {
                                data.set("jrx_remaining", data.getBigDecimal("jrx_remaining").subtract(actualleveldays));
                            }
                        }
                        // Saves the audited bill first, then the loaded bills. This hook writes
                        // nothing to bos_user.
                        SaveServiceHelper.save(new DynamicObject[]{data});
                        SaveServiceHelper.save(vacation);
                    }
                }
            }
        }
        //提交时,按申请人汇总已审核年假单据的已核销天数
        if("submit".equals(key)){
            // On submit, refreshes jrx_cancel on the applicant's audited A bills. The period comes
            // from today's date, and the split uses jrx_starttime and jrx_endtime instead of the
            // actual times.
            for (DynamicObject data :entities) {
                Object leavetype = data.get("jrx_leavetype");
                if("A".equals(leavetype)) {
                    DynamicObject creator = data.getDynamicObject("creator");
                    if (creator != null) {
                        QFilter filter = new QFilter("creator.id", "=", creator.get("id"));
                        filter.and("billstatus", "=", "B").and("jrx_leavetype","=","A");
                        DynamicObject[] vacation = BusinessDataServiceHelper.load("jrx_vacation", "createtime,jrx_starttime,jrx_endtime,jrx_cancel,jrx_leveldays", filter.toArray());
                        BigDecimal sumday = new BigDecimal(BigInteger.ZERO);
                        Date date = new Date();//当前时间
                        SimpleDateFormat sdate = CBDUtils.sDate;
                        // For example, a bill submitted in January counts only the part from 1
                        // January onward of a leave that began the previous December.
                        String newdate = sdate.format(date);
                        GetWorkDay getWorkDay = new GetWorkDay();
                        for (DynamicObject vac : vacation) {
                            try {
                                if (vac.getDate("jrx_starttime") != null && vac.getDate("jrx_endtime") != null) {
                                    if (newdate.equals(sdate.format(vac.getDate("jrx_starttime"))) && newdate.equals(sdate.format(vac.getDate("jrx_endtime")))) {
                                        sumday = sumday.add(vac.getBigDecimal("jrx_leveldays"));
                                    } else if (newdate.equals(sdate.format(vac.getDate("jrx_starttime")))) {
                                        Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate + "-12-31 00:00:00");
                                        Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(vac.getDate("jrx_starttime"), end);
                                        if (calcLeaveTime.containsKey("leaveDays")) {
                                            sumday = sumday.add(new BigDecimal(calcLeaveTime.get("leaveDays")));
                                        }
                                    } else if (newdate.equals(sdate.format(vac.getDate("jrx_endtime")))) {
                                        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate + "-01-01 00:00:00");
                                        Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(start, vac.getDate("jrx_endtime"));
                                        if (calcLeaveTime.containsKey("leaveDays")) {
                                            sumday = sumday.add(new BigDecimal(calcLeaveTime.get("leaveDays")));
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                // A failure here is only printed. That bill adds nothing, the loop
                                // goes on, and the submit proceeds with a smaller total.
                                e1.printStackTrace();
                            }
                        }
                        for (DynamicObject vac : vacation) {
                            if (vac.getDate("createtime") != null) {
                                String da = sdate.format(vac.getDate("createtime"));
                                if (newdate.equals(da)) {
                                    //根据createtime 取当天更新的单据
                                    vac.set("jrx_cancel", sumday);
                                }
                            }
                        }

                        // Saves only the loaded audited bills; the submitted A bill itself is not
                        // written here.
                        SaveServiceHelper.save(vacation);
                    }
                }else{
                    // Any non-A bill, D included, has its written-off figure reset to 0. An A bill
                    // without a creator is left as it is.
                    data.set("jrx_cancel",0);
                    SaveServiceHelper.update (new DynamicObject[] { data });
                }
            }
        }
    }

    /**
     * After the audit transaction, moves the leave into the applicant's counters on bos_user. If
     * the date calculation throws, the error is printed and the amount stays zero, so the counters
     * are saved unchanged.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if("audit".equals(key)){
            //已休加上实际请假天数,剩余未休减去实际请假天数
            for (DynamicObject data :entities){
                Object leavetype = data.get("jrx_leavetype");
                if("A".equals(leavetype)){
                    DynamicObject creator = data.getDynamicObject("creator");
                    if(creator != null) {
                        DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.get("id"), "bos_user");
                        Date date = new Date();
                        SimpleDateFormat sdate = CBDUtils.sDate;
                        // The period key here comes from today, whereas endOperationTransaction
                        // uses the bill's createtime. The two agree only when the audit happens in
                        // the bill's creation period.
                        String newdate = sdate.format(date);
                        GetWorkDay getWorkDay = new GetWorkDay();
                        BigDecimal actualleveldays = new BigDecimal(BigInteger.ZERO);
                        try {
                            if(data.getDate("jrx_actualstarttime") != null && data.getDate("jrx_actualendtime") != null){
                                if(newdate.equals(sdate.format(data.getDate("jrx_actualstarttime"))) && newdate.equals(sdate.format(data.getDate("jrx_actualendtime")))){
                                    actualleveldays = data.getBigDecimal("jrx_actualleveldays");
                                }else if(newdate.equals(sdate.format(data.getDate("jrx_actualstarttime")))){
                                    Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-12-31 00:00:00");
                                    Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(data.getDate("jrx_actualstarttime"), end);
                                    if(calcLeaveTime.containsKey("leaveDays")){
                                        actualleveldays = new BigDecimal(calcLeaveTime.get("leaveDays"));
                                    }
                                }else if(newdate.equals(sdate.format(data.getDate("jrx_actualendtime")))){
                                    Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newdate+"-01-01 00:00:00");
                                    Map<String, String> calcLeaveTime = getWorkDay.calcLeaveTime(start, data.getDate("jrx_actualendtime"));
                                    if(calcLeaveTime.containsKey("leaveDays")){
                                        actualleveldays = new BigDecimal(calcLeaveTime.get("leaveDays"));
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if(actualleveldays != null) {
                            // Example: jrx_already 3, jrx_remainingday 7 and 2 counted days give 5
                            // for both.
                            user.set("jrx_already", user.getBigDecimal("jrx_already").add(actualleveldays));//已休加上实际请假天数
                            user.set("jrx_remainingday", user.getBigDecimal("jrx_remainingday").subtract(actualleveldays));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{user});
                    }
                }
                // Leave in lieu uses the bill's whole jrx_actualleveldays, with no split by
                // period.
                if("D".equals(leavetype)) {
                    //修改可倒休天数
                    updateVacation(data);
                    DynamicObject creator = data.getDynamicObject("creator");
                    if (creator != null) {
                        DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.get("id"), "bos_user");
                        BigDecimal actualleveldays = data.getBigDecimal("jrx_actualleveldays");
                        if(actualleveldays != null) {
                            // Days are scaled by 8, the same factor getVacation uses when it fills
                            // jrx_daysoff. Example: 40 minus 1.5 times 8 gives 28.
                            user.set("jrx_daysoff", user.getBigDecimal("jrx_daysoff").subtract(actualleveldays.multiply(new BigDecimal(8))));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{user});
                    }
                }
            }

        }
    }

    /**
     * Consumes a D bill's actual days from the applicant's monthly entries in jrx_uservacation. It
     * visits the six calendar months before the current one, oldest first, and raises each entry's
     * jrx_alreadyvacation until the days are used up. It then saves the record.
     */
    private void updateVacation(DynamicObject data) {
        DynamicObject creator = data.getDynamicObject("creator");
        if(creator != null) {
            //以当前日期为基准往前推算月份
            Date starttime = new Date();
            int y = starttime.getYear() + 1900;
            // Date.getMonth is zero-based, so m starts six months before the current month. In
            // March, getMonth is 2, m is -3, and the normalisation below turns it into September
            // of the previous year.
            int m = starttime.getMonth() - 5;
            QFilter filter = new QFilter("jrx_user.id", "=", creator.get("id"));
            String field = "jrx_uservacation,jrx_datetime,jrx_validdate,jrx_vacation,jrx_alreadyvacation";
            // Loads the applicant's leave-in-lieu record with its entries. Without one, nothing is
            // consumed here, although the caller still lowers jrx_daysoff.
            DynamicObject leaveinlieu = BusinessDataServiceHelper.loadSingle("jrx_leaveinlieu", field, filter.toArray());
            if(leaveinlieu != null){
                BigDecimal actualleveldays = data.getBigDecimal("jrx_actualleveldays");//实际天数
                DynamicObjectCollection uservacation = leaveinlieu.getDynamicObjectCollection("jrx_uservacation");
                // In the March example, the six passes visit September to December. Then m reaches
                // 13 and wraps to January of the current year, and the last pass is February.
                for (int i = 0; i < 6; i++) {
                    // 可休倒休期限
                    //到年份
                    if (m == 0) { //代表正好到了年份的交接
                        m = 12;
                        y--;
                    } else if (m < 0) {
                        m = 12 + m;
                        y--;
                    } else if (m > 12) {
                        m = m - 12;
                        y++;
                    }
                    for (DynamicObject vacation : uservacation) {
                        String time = null;
                        // Builds the yyyy-MM key that jrx_datetime must match exactly, padding
                        // single-digit months with a zero.
                        if (m < 10) {
                            time = y + "-0" + m;
                        } else {
                            time = y + "-" + m;
                        }
                        if (time.equals(vacation.getString("jrx_datetime"))) {
                            BigDecimal residue = vacation.getBigDecimal("jrx_vacation").subtract(vacation.getBigDecimal("jrx_alreadyvacation"));//用户剩余的携带天数
                            // Entries with nothing left, where the residue is zero or less, are
                            // skipped.
                            if (residue.compareTo(new BigDecimal(BigInteger.ZERO)) == 1) {
                                //如果用户剩余的携带天数大于0
                                if (residue.compareTo(actualleveldays) != -1) {
                                    //剩余天数大于等于实际天数，已休天数加上实际天数
                                    vacation.set("jrx_alreadyvacation", vacation.getBigDecimal("jrx_alreadyvacation").add(actualleveldays));
                                    actualleveldays = new BigDecimal(BigInteger.ZERO);
                                } else {
                                    //剩余天数小于实际天数，已休天数等于总携带天数，实际天数减去剩余天数
                                    vacation.set("jrx_alreadyvacation", vacation.getBigDecimal("jrx_vacation"));
                                    // Example: residues of 1 in September and 2 in October, with
                                    // 2.5 days to take. September is filled and 1.5 days remain.
                                    // October's jrx_alreadyvacation then grows by 1.5 and the loop
                                    // stops.
                                    actualleveldays = (actualleveldays).subtract(residue);
                                }
                            }
                        }
                    }
                    // Checked only after all of a month's entries. After the sixth month the loop
                    // ends even if days remain.
                    if (actualleveldays.compareTo(new BigDecimal(BigInteger.ZERO)) == 0) {
                        //剩余天数为0时跳出循环
                        break;
                    }
                    //转下个月
                    m = m + 1;
                }
                // Saves the record once with all entry changes, even when no entry matched.
                SaveServiceHelper.save(new DynamicObject[]{leaveinlieu});
            }
        }
    }
    /**
     * Adds one validator. On audit, it rejects bills without a creator. On submit, it checks the
     * requested days against balances stored on the bill itself.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if("audit".equals(key)) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (int i = 0; i < dataEntities.length; i++) {
                        ExtendedDataEntity extendedDataEntity = dataEntities[i];
                        DynamicObject billobj = extendedDataEntity.getDataEntity();
                        DynamicObject creator = billobj.getDynamicObject("creator");
                        if (creator == null) {
                            addErrorMessage(extendedDataEntity, "申请人不能为空!");
                        }
                    }
                }else if("submit".equals(key)){
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for(int i=0;i<dataEntities.length;i++){
                        ExtendedDataEntity extendedDataEntity = dataEntities[i];
                        DynamicObject obj = extendedDataEntity.getDataEntity();
                        String leavetype = obj.getString("jrx_leavetype");
                        if("A".equals(leavetype)) {
                            // Adds the actual days to the already written-off days and compares
                            // the sum with jrx_remaining, where a missing value counts as 0.
                            // Example: actual 2, written-off 3 and remaining 4 give 5 > 4, which
                            // is an error.
                            BigDecimal actualleveldays = obj.getBigDecimal("jrx_actualleveldays").add(obj.getBigDecimal("jrx_cancel"));
                            BigDecimal remaining = obj.getBigDecimal("jrx_remaining") == null ? new BigDecimal ( "0" ) : obj.getBigDecimal("jrx_remaining");
                            if (actualleveldays != null && actualleveldays.compareTo(remaining) == 1) {
                                addErrorMessage(extendedDataEntity, "请假实际天数与未核销年假已超过可休年假天数!审核不通过!当前可休年假天数为" + remaining);
                            }else if (remaining == null){
                                addErrorMessage(extendedDataEntity, "请假实际天数与未核销年假已超过可休年假天数!审核不通过!当前可休年假天数为" + remaining);
                            }
                        }else if("D".equals(leavetype)) {
                            BigDecimal offduty = obj.getBigDecimal("jrx_offduty");
                            BigDecimal leveldays = obj.getBigDecimal("jrx_leveldays");
                            // Compares jrx_leveldays with jrx_offduty. A missing offduty is always
                            // an error, while a missing leveldays with offduty present passes.
                            if (offduty != null && leveldays != null && leveldays.compareTo(offduty) == 1) {
                                addErrorMessage(extendedDataEntity, "请假实际天数已超过可倒休天数!审核不通过!当前可倒休天数为" + offduty);
                            }else if (offduty == null){
                                addErrorMessage(extendedDataEntity, "请假实际天数已超过可倒休天数!审核不通过!当前可倒休天数为" + offduty);
                            }
                        }
                    }

                }
            }
        });
    }
    /**
     * Recomputes jrx_daysoff for every user linked to a leave-in-lieu record. It sums the unused
     * days (jrx_vacation minus jrx_alreadyvacation) over the same six-month window updateVacation
     * uses, then stores the sum times 8.
     */
    private void getVacation() {
        QFilter filter = new QFilter("jrx_user","!=",null);
        // Only ids are queried here; each record is then loaded in full to reach its entries.
        DynamicObjectCollection leaveinlieu = QueryServiceHelper.query("jrx_leaveinlieu", "id", filter.toArray());
        Date starttime = new Date();
        int y = starttime.getYear() + 1900;
        int m = starttime.getMonth() - 5;
        for (DynamicObject le : leaveinlieu) {
            y = starttime.getYear() + 1900;
            // y and m are reset for each record because the month loop below advances them.
            m = starttime.getMonth() - 5;
            DynamicObject all = BusinessDataServiceHelper.loadSingle(le.get("id"),"jrx_leaveinlieu");
            DynamicObjectCollection uservacation = all.getDynamicObjectCollection("jrx_uservacation");
            BigDecimal day = new BigDecimal ( BigInteger.ZERO );
            for (int i = 0;i <6;i++){
                if(m == 0){ //代表正好到了年份的交接
                    m = 12;
                    y--;
                }else if (m < 0){
                    m = 12 + m;
                    y--;
                }else if (m > 12){
                    m = m - 12;
                    y++;
                }
                for (DynamicObject vacation :uservacation){
                    String time = null;
                    if (m < 10){
                        time = y + "-0" + m;
                    }else {
                        time = y + "-" + m;
                    }
                    if (time.equals(vacation.getString("jrx_datetime"))){
                        // Residues are added as they are, negatives included. Example: residues of
                        // 1 and 0.5 give 1.5 days, stored as 12.
                        day = day.add(vacation.getBigDecimal("jrx_vacation").subtract(vacation.getBigDecimal("jrx_alreadyvacation")));
                    }
                }
                m++;
            }
            // Each record loads and saves its own user, so a user linked to several records keeps
            // the value from the last one.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(all.getDynamicObject("jrx_user").get("id"), "bos_user");
            user.set("jrx_daysoff",day.multiply(new BigDecimal ( 8 )));
            SaveServiceHelper.save(new DynamicObject[]{user});
        }

    }

    /**
     * The hooks read creator, createtime and the listed jrx_ fields from the operation's entities,
     * so each of them is registered here to be loaded with the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //给e对象添加需要的字段信息
        List<String> list = e.getFieldKeys();
        list.add("creator");
        list.add("createtime");
        list.add("jrx_actualleveldays");
        list.add("jrx_leavetype");
        list.add("jrx_remaining");
        list.add("jrx_leavetype");
        list.add("jrx_offduty");
        list.add("jrx_leveldays");
        list.add("jrx_cancel");
        list.add("jrx_actualstarttime");
        list.add("jrx_actualendtime");
        super.onPreparePropertys(e);
    }
}
