/*
 * Handles a workflow task notification for a scheme approval record. It picks the opinion text
 * from the current task's audit message and appends it, with the current user's name, to the
 * record's opinion field. It then sets the pass and unpass flags from the audit type and saves the
 * record.
 */
package com.torvilix.cbc.finance.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ksql.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**   
 * @Description 项目成立方案审批流程-回调
 */
public class ProjectSchemeApproveWorkFlowPlugin implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution e) {
        IWorkflowPlugin.super.notify(e);
        Object currentResule = e.getCurrentTaskResult(WFTaskResultEnum.auditMessage);//流程审批结果
        String opinion = currentResule == null ? "" : currentResule.toString();
        Object auditType = e.getCurrentTaskResult(WFTaskResultEnum.auditType);//审批标识
        String resultStr = "";
      // At the flow element numbered "YunzhijiaTask0" the message is used as plain text. At any
      // other element only a JSON object message yields text, its "zh_CN" value; anything else
      // leaves the text empty, so only "user:" is written.
      if("YunzhijiaTask0".equals(e.getCurrentFlowElement().getNumber())){
          resultStr = opinion;
      }else{
          if(JSONObject.isValidObject(opinion)){
              JSONObject jo= (JSONObject) JSONObject.parse(opinion);
              resultStr = jo.getString("zh_CN");
          }
      }

        if(e.getBusinessKey() != null){
            String userName = RequestContext.get().getUserName();
            String pk = e.getBusinessKey();//获取到业务单据pk
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "jrx_schemeapprove");
            // Opinions accumulate as name:text entries joined by semicolons; for example "A:ok"
            // followed by user B with "fine" becomes "A:ok;B:fine".
            if(StringUtil.isEmpty(obj.getString("jrx_opinion"))){
                obj.set("jrx_opinion",userName+":"+resultStr);
            }else{
                obj.set("jrx_opinion",obj.getString("jrx_opinion")+";"+userName+":"+resultStr);
            }
            // An audit type other than approve or reject still appends the opinion but leaves both
            // flags as they were.
            if(auditType != null && "approve".equals(auditType.toString())){
                obj.set("jrx_pass",true);
                obj.set("jrx_unpass",false);
            }
            if(auditType != null && "reject".equals(auditType.toString())){
                obj.set("jrx_pass",false);
                obj.set("jrx_unpass",true);
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
