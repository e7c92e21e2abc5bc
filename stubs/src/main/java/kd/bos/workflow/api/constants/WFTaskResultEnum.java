// Stand-in of the host platform: the keys of a workflow task's result.
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditMessage, auditName, auditType
}
