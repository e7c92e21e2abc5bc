// Stand-in of the host platform: the workflow service.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.TaskService;

public interface WorkflowService {
    TaskService getTaskService();
}
