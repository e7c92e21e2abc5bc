/*
 * Workflow callback for case release that puts the current approver's opinion at the front of a
 * jrx_disputecasemanage bill's audit log. It reads the task's audit message and takes its zh_CN
 * text. When a business key exists, it writes "user name: opinion  time" ahead of the existing
 * jrx_auditresult and saves, so the newest entry always comes first.
 */
package com.torvilix.cbc.legalconstruction.opplugin;

import com.alibaba.fastjson.JSONObject;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

//案件解托
public class LegalConstructionOut_ProcessMessageOP implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        //获取提交结果
        Object currentResule = execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage);
        //字符串转Json格式
        String opinion = currentResule == null ? "" : currentResule.toString();
        // The message may be plain text or a JSON map from language to text. Plain text is
        // wrapped, for example "同意" becomes {"zh_CN":"同意"}, so both forms are read the same way.
        JSONObject resultStr = JSONObject.isValidObject(opinion) ? JSONObject.parseObject(opinion) : new JSONObject().fluentPut("zh_CN", opinion);
        //流程启动成功才会有businessKey
        if (execution.getBusinessKey() != null) {
//                 获取当前单据数据包
            String pk = execution.getBusinessKey();
//                加载我们当前单据
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(pk), "jrx_disputecasemanage");
            // 获取已有的审核意见
            String jrx_auditresult = obj.getString("jrx_auditresult");
            //拼接审核意见
            StringBuilder allMessage = new StringBuilder();
            // 获取当前提交人信息
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
                //登记人：+提交意见（备注）+提交时间
                allMessage.append(user.getString("name"));
                allMessage.append(": ");
                allMessage.append(resultStr.getString("zh_CN"));
                allMessage.append("  ");

                // 提交时间
                Date date = new Date();
                // The timestamp uses the shared CBDUtils.sdfDateTime formatter, so it follows that
                // formatter's pattern.
                SimpleDateFormat sddate =CBDUtils.sdfDateTime;
                String format = sddate.format(date.getTime());
                date.toString();
                allMessage.append(format);

                // A carriage return separates this entry from the older log that follows it. A
                // missing log adds an empty string rather than "null".
                allMessage.append("\r");

                allMessage.append(jrx_auditresult == null ? "" : jrx_auditresult);


            //赋值
            obj.set("jrx_auditresult", allMessage.toString());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
