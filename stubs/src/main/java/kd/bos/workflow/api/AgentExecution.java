// Stand-in of the host platform: the workflow execution handed to a workflow plug-in.
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

public class AgentExecution {
    private final String businessKey;
    private final String entityNumber;
    private final AgentTask currentTask;
    private final Map<String, Object> result;
    private final List<Long> currentApprover;
    private final List<Long> allApprover;
    private final FlowElement flowElement;

    public AgentExecution(String businessKey, String entityNumber, AgentTask currentTask, Map<String, Object> result,
            List<Long> currentApprover, List<Long> allApprover, FlowElement flowElement) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.currentTask = currentTask;
        this.result = result;
        this.currentApprover = currentApprover;
        this.allApprover = allApprover;
        this.flowElement = flowElement;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public AgentTask getCurrentTask() {
        return currentTask;
    }

    public Long getCurrentTaskId() {
        return currentTask == null ? null : currentTask.getId();
    }

    /** The value the approver gave for this result key (e.g. auditMessage, auditName, auditType). */
    public Object getCurrentTaskResult(WFTaskResultEnum key) {
        return result.get(key.name());
    }

    /** The approvers of the current node. */
    public List<Long> getCurrentApprover() {
        return new ArrayList<>(currentApprover);
    }

    /** Every approver of this process instance so far (a new, changeable list). */
    public List<Long> getAllApprover() {
        return new ArrayList<>(allApprover);
    }

    public FlowElement getCurrentFlowElement() {
        return flowElement;
    }
}
