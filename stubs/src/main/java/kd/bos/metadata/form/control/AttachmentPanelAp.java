// Stand-in of the host platform: the design of an attachment panel.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Control> {
}
