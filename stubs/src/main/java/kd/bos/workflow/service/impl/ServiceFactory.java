// Stand-in of the host platform: hands out the workflow services.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == WorkflowService.class) {
            final TaskService taskService = new TaskService();
            return (T) (WorkflowService) () -> taskService;
        }
        throw new IllegalArgumentException("no workflow service " + type.getName());
    }
}
