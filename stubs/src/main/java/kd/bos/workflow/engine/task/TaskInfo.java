// Stand-in of the host platform: a workflow task (read from the stored wf_task object).
package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskInfo {
    private final DynamicObject task;

    public TaskInfo(DynamicObject task) {
        this.task = task;
    }

    public Long getId() {
        return task.getLong("id");
    }

    public String getName() {
        return task.getString("name");
    }

    public String getBusinessKey() {
        return task.getString("businesskey");
    }

    /** The form (entity number) of the bill the task is about. */
    public String getFormKey() {
        return task.getString("entitynumber");
    }

    public String getHandleState() {
        return task.getString("handlestate");
    }
}
