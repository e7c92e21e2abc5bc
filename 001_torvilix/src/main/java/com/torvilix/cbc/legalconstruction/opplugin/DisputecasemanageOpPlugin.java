/*
 * When a jrx_disputecasemanage bill is audited, this creates one jrx_lawdisputecase record for it,
 * copies the case fields across and turns the bill's letter codes into text labels. All new
 * records go through a single save operation, and a failure throws KDBizException. On unaudit it
 * reloads each bill, blanks jrx_auditresult and updates the bills directly. Both branches run in
 * endOperationTransaction and reload each bill by primary key. They do not read fields from the
 * passed entities, because this plugin adds no field keys for the operation to load.
 */
package com.torvilix.cbc.legalconstruction.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//提交审核后自动生成纠纷案
public class DisputecasemanageOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        // Only the audit and unaudit keys do anything; any other operation key falls past both
        // branches.
        if(key.equals("audit")) {
            DynamicObject[] disdata = e.getDataEntities();
            //准备存入的数据
            List<DynamicObject> list = new ArrayList<>();
            // Each audited bill yields exactly one new case. The cases are only collected inside
            // the loop and are saved together after it.
            for (DynamicObject datapk :  disdata) {
                //准备生成一条新的数据
                DynamicObject lawd = BusinessDataServiceHelper.newDynamicObject("jrx_lawdisputecase");
                //准备加载dypk的数据
                DynamicObject data = BusinessDataServiceHelper.loadSingle(datapk.getPkValue(),"jrx_disputecasemanage");
                //赋值：单据状态：暂存
                lawd.set("billstatus", "A");
                //赋值：归属组织
                lawd.set("jrx_createorg", data.getDynamicObject("org"));
                //赋值：单号
                lawd.set("jrx_caseno", data.get("jrx_caseno"));
                //赋值：案件类别
                String casetype = data.get("jrx_casetype").toString();
                // Example: a bill with jrx_casetype "C" gets jrx_casesort "被诉". A code outside A–D
                // leaves jrx_casesort unset, and a null jrx_casetype throws on the toString above.
                if (casetype.equals("A")) {
                    lawd.set("jrx_casesort", "起诉");
                } else if (casetype.equals("B")) {
                    lawd.set("jrx_casesort", "仲裁申诉");
                } else if (casetype.equals("C")) {
                    lawd.set("jrx_casesort", "被诉");
                } else if (casetype.equals("D")) {
                    lawd.set("jrx_casesort", "被申请仲裁");
                }
                //赋值：案件名称
                lawd.set("jrx_casename", data.get("jrx_casename"));
                //赋值：纠纷类别
                String disputesort = data.get("jrx_disputesort").toString();
                // Dispute type has only the codes A–C; any other code leaves jrx_disputesort unset
                // on the new case.
                if (disputesort.equals("A")) {
                    lawd.set("jrx_disputesort", "诉讼");
                } else if (disputesort.equals("B")) {
                    lawd.set("jrx_disputesort", "仲裁");
                } else if (disputesort.equals("C")) {
                    lawd.set("jrx_disputesort", "劳动仲裁");
                }
                //赋值：原告
                lawd.set("jrx_plaintiff", data.get("jrx_cname"));
                //赋值：被告
                lawd.set("jrx_defendant", data.getDynamicObject("org").get("name"));
                //赋值：对方性质
                String cnature = data.get("jrx_cnature").toString();
                // Counterparty nature codes A–D map to labels; an unknown code leaves
                // jrx_opposingunit unset.
                if (cnature.equals("A")) {
                    lawd.set("jrx_opposingunit", "国有企业");
                } else if (cnature.equals("B")) {
                    lawd.set("jrx_opposingunit", "集体企业");
                } else if (cnature.equals("C")) {
                    lawd.set("jrx_opposingunit", "民营企业");
                } else if (cnature.equals("D")) {
                    lawd.set("jrx_opposingunit", "个人");
                }
                //赋值：当方单位
                lawd.set("jrx_party", data.getDynamicObject("org").get("name"));
                //赋值：争议标的额
                lawd.set("jrx_aimsum", data.getBigDecimal("jrx_involvedsum"));
                //赋值：归属组织
                lawd.set("org", data.get("org"));
                //赋值：案件由来
                lawd.set("jrx_casefrom", data.get("jrx_reason"));
                //基础案件
                lawd.set("jrx_basicase", data.get("jrx_condition"));
                // 创建人=案件管理单的审核人
                lawd.set("creator", data.getDynamicObject("auditor"));
                // 创建时间= 案件管理单的审核日期
                lawd.set("createtime", data.getDate("auditdate"));
                //将数据放入存储集合
                list.add(lawd);
            }
            // Saving through the jrx_lawdisputecase save operation runs that entity's save
            // operation rather than writing rows directly. If no bills arrived, an empty array is
            // passed.
            OperationResult saveResult = SaveServiceHelper.saveOperate("save", "jrx_lawdisputecase", list.toArray(new DynamicObject[0]), OperateOption.create());
            if (saveResult == null || !saveResult.isSuccess()) {
                // The exception carries the result's message, or the entity name when no result
                // came back.
                throw new KDBizException(saveResult == null ? "jrx_lawdisputecase" : saveResult.getMessage());
            }
        } else if(key.equals("unaudit")) {
            // 反审核时只需要清空审核结果
            DynamicObject[] disdata = e.getDataEntities();
            // 准备修改的数据
            List<DynamicObject> list = new ArrayList<>();
            // 清空审核结果
            for (DynamicObject datapk : disdata) {
                // The bill is reloaded by primary key, so the copy written back holds its stored
                // field values.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(datapk.getPkValue(), "jrx_disputecasemanage");
                data.set("jrx_auditresult", "");
                list.add(data);
            }
            // update writes the changed bills directly without running a save operation, unlike
            // the audit branch.
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }
}
