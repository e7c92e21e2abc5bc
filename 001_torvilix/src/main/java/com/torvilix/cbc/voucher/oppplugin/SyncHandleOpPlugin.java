/*
 * After the operation's transaction, loads the gl_voucher records whose bizdate is at or after a
 * fixed cutoff and whose billstatus is "A". For each one it runs submit, then audit, then saves
 * it. A submit failure that carries validation errors is written to the jrx_synchandlelog record
 * with the voucher's billno, updating that record or creating one; audit failures only go to the
 * log. field() supplies the property list for the load, so any voucher property read or set in the
 * loop must appear there. Vouchers are handled one at a time, so a failed result for one does not
 * stop the rest.
 */
package com.torvilix.cbc.voucher.oppplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证同步日志单据插件
 */
public class SyncHandleOpPlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SyncHandleOpPlugin.class);

    /**
     * Adds no field keys here; the vouchers processed below are loaded separately, with the field
     * list from field().
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 操作完成后 查询凭证并处理
        super.afterExecuteOperationTransaction(e);
        // Lower bound on bizdate for the query; the string must match the pattern on the next line
        // or parsing fails.
        String dateString = "2025-03-01 00:00:00";
        String pattern = "yyyy-MM-dd HH:mm:ss";

        // 创建 SimpleDateFormat 对象
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        // 解析字符串为 Date 对象
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // 查询待提交的凭证
        QFilter filter = new QFilter("bizdate", ">=", date);
        // Status "A" selects the vouchers not yet submitted; the per-record check in the loop
        // repeats this test on the loaded value.
        QFilter qFilter2 = new QFilter("billstatus", "=", "A");
        QFilter qFilter3 = filter.and(qFilter2);
        // One load for all matching vouchers, carrying only the properties listed in field().
        DynamicObject[] load = BusinessDataServiceHelper.load("gl_voucher", field(), qFilter3.toArray());
        // 提交凭证
        if (load != null && load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                String status = dynamicObject.getString("billstatus");
                if (StringUtils.isNotEmpty(status)) {
                    if ("A".equals(status)) {
                        // 提交凭证
                        OperationResult result = OperationServiceHelper.executeOperate("submit", "gl_voucher", new DynamicObject[]{dynamicObject});
                        // A result is recorded only when it failed and has at least one validation
                        // error, and only the first error's text is kept. A failure without
                        // validation errors goes unrecorded, and the audit below still runs.
                        if (!result.isSuccess() && result.getValidateResult().getValidateErrors().size() > 0) {
                            // 将提交错误信息写入
                            String submitName = result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString();
                            // Log records are matched to the voucher by billno, so the log and the
                            // voucher must share the same number.
                            QFilter qFilter = new QFilter("billno", "=", dynamicObject.getString("billno"));
                            DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_synchandlelog", qFilter.toArray());
                            if (single != null) {
                                single.set("jrx_errormsg", submitName);
                                SaveServiceHelper.save(new DynamicObject[]{single});
                                log.warn("凭证提交结果" + submitName);
                            } else {
                                // 生成新的同步日志
                                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_synchandlelog");
                                newDynamicObject.set("billno", dynamicObject.getString("billno"));
                                newDynamicObject.set("billstatus", "A");
                                newDynamicObject.set("jrx_errormsg", submitName);
                                SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
                                log.warn("凭证提交结果" + submitName);
                            }
                        }
                        // 凭证审核
                        OperationResult result1 = OperationServiceHelper.executeOperate("audit", "gl_voucher", new DynamicObject[]{dynamicObject});
                        if (!result1.isSuccess() && result1.getValidateResult().getValidateErrors().size() > 0) {
                            // 记录审核错误信息
                            String auditName = result1.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().toString();
                            log.warn("凭证审核结果" + auditName);
                        }
                        // ispost is set to "1" only when the loaded object's billstatus reads "C";
                        // for any other value the voucher is saved as it stands.
                        String state = dynamicObject.getString("billstatus");
                        if ("C".equals(state)) {
                            dynamicObject.set("ispost", "1");
                        }
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }

            }
        }
    }

    /**
     * Builds the comma-separated property list for the voucher load. Every entry but the last ends
     * with a comma, so a field added at the end needs a comma put after the previous one.
     */
    public String field() {
        StringBuilder field = new StringBuilder();
        field.append("id,"); // 主键
        field.append("billstatus,"); // 单据状态
        field.append("billno,"); // 凭证编号
        field.append("bizdate,"); // 业务发生日期
        field.append("bookeddate,"); // 记账日期
        field.append("vouchertype,"); // 凭证类别
        field.append("period,"); // 会计期间
        field.append("ispost,"); // 是否过账
        field.append("booktype,");
        field.append("org,");
        field.append("book,"); // 账簿
        field.append("localcur,"); // 本位币
        field.append("sourcetype,"); // 数据源系统
        field.append("sourcesys,"); // 来源系统
        field.append("sourcebilltype,"); // 来源单据类型
        field.append("creator,"); // 创建人
        field.append("mainstatus,"); // 凭证状态
        field.append("suppstatus,"); // 补充辅助核算状态
        field.append("isreverse,"); // 红冲
        field.append("sourcebill,"); // 来源单据
        field.append("modifier,"); // 更新人
        field.append("auditor,"); // 审核人
        field.append("modifytime,"); // 修改时间
        field.append("createtime,"); // 创建时间
        field.append("errorstatus,");
        field.append("ischeck,"); // 是否记账
        field.append("attachment,"); // 附件
        field.append("vdescription,"); // 摘要
        field.append("debitlocamount,"); // 本位币借方合计
        field.append("creditlocamount,"); // 本位币贷方合计
        field.append("sendnotice,"); // 发送银企联
        field.append("auditdate,"); // 审核日期
        field.append("poster,"); // 过账人
        field.append("posttime,"); // 过账日期
        field.append("errormsg,"); // 失败原因
        field.append("submitter"); // 提交人
        return field.toString();
    }
}
