// Stand-in of the host platform: the design of a label.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Control> {
    private boolean controlLoading;
    private String labelStyle;

    public boolean isControlLoading() {
        return controlLoading;
    }

    public void setControlLoading(boolean controlLoading) {
        this.controlLoading = controlLoading;
    }

    public String getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }
}
