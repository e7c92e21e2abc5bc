// Stand-in of the host platform: the workflow plug-in interface a workflow node calls.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    /** Called when the node is reached/handled. */
    default void notify(AgentExecution execution) {
    }

    /** Participants computed by the plug-in; none by default. */
    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }
}
