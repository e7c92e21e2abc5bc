// Stand-in of the host platform: task-center list helpers.
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.IFormView;

public final class WorkflowTCDataPluginUtil {
    public static final String SELECTED = "selectedRows";

    private WorkflowTCDataPluginUtil() {
    }

    /** Forgets the rows selected in the task list. */
    public static void clearSelectData(IFormView view) {
        view.getPageCache().remove(SELECTED);
    }
}
