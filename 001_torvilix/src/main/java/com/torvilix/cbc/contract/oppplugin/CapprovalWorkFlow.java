/*
 * Fills a contract document's signatory during the workflow, using the assignee of a later
 * mandatory approval node. On notify it loads the document behind the workflow's business key and
 * stops if jrx_signatory is already set. Otherwise it walks the next mandatory nodes of the
 * current task. The contract type in jrx_csno, the department number, the jrx_cstax amount and the
 * current account number decide which node's assignee counts. That assignee name is resolved to a
 * bos_user id, which is written to jrx_signatory and saved.
 */
package com.torvilix.cbc.contract.oppplugin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/*
 * 根据条件
 * 获取后续必经节点中的人员，作为本次单据中的签约人
 * */
public class CapprovalWorkFlow implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        IWorkflowPlugin.super.notify(execution);
        execution.getCurrentTask();
        String bid = execution.getBusinessKey();
        // The business key is the document id as a string; it is parsed to a Long and loaded with
        // the workflow's entity number.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(bid), execution.getEntityNumber());
        // Returning here keeps an existing signatory, so the lookup and save below run only while
        // the field is empty.
        if (obj.getDynamicObject("jrx_signatory") != null) {
            return;
        }
        // The account number is used only in the type 01–03 cascade, where one account takes the
        // 副职审批 node.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        String accountNumber = account.getAccountNumber();

        DynamicObject jrx_csno = obj.getDynamicObject("jrx_csno");
        DynamicObject jrx_department = obj.getDynamicObject("jrx_department");
        List<Map<String, Object>> nextMandatoryNodes = WorkflowServiceHelper
                .getNextMandatoryNodes(execution.getCurrentTaskId());
        DynamicObject bos_user = null;
        // The loop never breaks, so when several nodes match the rules, the last matching node in
        // list order decides the signatory.
        for (Map<String, Object> map : nextMandatoryNodes) {
            // 优先根据合同类型获取签约人
            if (map.get("nodeName").toString().equals("总经理审批") && ("05".equals(jrx_csno.get("number"))
                    || "06".equals(jrx_csno.get("number")))) {
                // Users are matched by name against the node's assingeeName entry, and only the id
                // is loaded because that is all that gets stored.
                QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
                bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
            }else if(map.get("nodeName").toString().equals("董事长审批") && "04".equals(jrx_csno.get("number"))){
            	 QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
                 bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
			} 
            else if ("01".equals(jrx_csno.get("number")) || "02".equals(jrx_csno.get("number")) || "03".equals(jrx_csno.get("number"))) 
            {
                // For contract types 01, 02 and 03, the listed departments go through the cascade
                // below; any other department takes the 分管领导 node.
                String depNo = jrx_department.getString("number");
                if("08".equals(depNo) || "09".equals(depNo) || "10".equals(depNo) || "11".equals(depNo)|| "15".equals(depNo) || "16".equals(depNo)
                		|| "20".equals(depNo) || "22".equals(depNo) || "23".equals(depNo)|| "24".equals(depNo)|| "25".equals(depNo))
                {
                	 // Example: type 02, department 08 and jrx_cstax "3500000" gives 3,500,000,
                	 // which is at least 3,000,000, so only 分管领导 qualifies. With "2000000" the
                	 // check fails and the account rule or 部门负责人审批 applies.
                	 if("02".equals(jrx_csno.get("number")) && (Double.parseDouble(obj.getString("jrx_cstax"))>= 3000000)) {
                     	if (map.get("nodeName").toString().equals("分管领导")) {
                               QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
                               bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
                       	}
                    }

                     else if("comic-sk".equals(accountNumber)){
                     	if (map.get("nodeName").toString().equals("副职审批")) {
                             QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
                             bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
                     	}
                     }
                     else {
                     	if (map.get("nodeName").toString().equals("部门负责人审批")) {
                               QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
                               bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
                     	}
                     }
                }
                else {
	                if (map.get("nodeName").toString().equals("分管领导")) {
	                    QFilter filter = new QFilter("name", "=", map.get("assingeeName").toString());
	                    bos_user = BusinessDataServiceHelper.loadSingle("bos_user", "id", filter.toArray());
	                }
                }
            }        
        }
        // When no node matched, the document is neither changed nor saved.
        if(bos_user != null)
        {
            obj.set("jrx_signatory", bos_user.get("id"));
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
