// Stand-in of the host platform: a toolbar control.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public interface Toolbar {

    String getKey();

    void addItemClickListener(ItemClickListener listener);
}
