// Stand-in of the host platform: the current workflow task as a workflow plug-in sees it.
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class AgentTask {
    private final Long id;
    private final String name;
    private final List<Long> assignees;
    private final Map<String, Object> variables;

    public AgentTask(Long id, String name, List<Long> assignees, Map<String, Object> variables) {
        this.id = id;
        this.name = name;
        this.assignees = assignees;
        this.variables = variables;
    }

    public Long getId() {
        return id;
    }

    /** The node (task) name. */
    public LocaleString getName() {
        return new LocaleString(name);
    }

    public Object getVariable(String key) {
        return variables.get(key);
    }

    /** The first assignee of the task. */
    public Long getAssigneeId() {
        return assignees.isEmpty() ? null : assignees.get(0);
    }
}
