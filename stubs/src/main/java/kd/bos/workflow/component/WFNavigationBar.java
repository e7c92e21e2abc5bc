// Stand-in of the host platform: the task-center navigation bar control.
package kd.bos.workflow.component;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import standin.Out;

public class WFNavigationBar extends Control {
    /** Recounts the task-center numbers shown on the bar. */
    public void refreshData(IFormView view) {
        Out.print("control", "wfnavigationbar refreshed");
    }
}
