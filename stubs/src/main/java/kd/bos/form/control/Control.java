// Stand-in of the host platform: a control of a form (key, owning view, visible/enable state, click listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * The controls the stand-in hands out: FormView.getControl(key) has no form metadata telling which kind a key is,
 * so it makes an {@link AnyControl} (a Button that also implements every other control type, which are interfaces
 * here) unless the open step names the class (see FormView.createControl). A class of its own is kept only for
 * Control and Button, the two the project instantiates or extends.
 */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A user click: each click listener gets click(EventObject) with this control as the source. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }

    public void setEnable(boolean enable) {
        if (view != null) {
            view.setEnable(enable, key);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
