// Stand-in of the host platform: the channel of a form to its client: records the control property updates.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.recordState(key, property, value);
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        view.recordState(key, property, value);
    }
}
