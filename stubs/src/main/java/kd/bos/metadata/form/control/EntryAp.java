// Stand-in of the host platform: the design of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Control> {
}
