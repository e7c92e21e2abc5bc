// Stand-in of the host platform: the design of a flex panel holding other controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Control> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean collapsible;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    /** A panel control (a {@link Container}) holding the runtime controls of the items. */
    @Override
    public Control buildRuntimeControl() {
        Panel p = new Panel();
        p.setKey(getKey());
        for (ControlAp<?> ap : items) {
            p.getItems().add(ap.buildRuntimeControl());
        }
        return p;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> ap : items) {
            list.add(ap.createControl());
        }
        m.put("items", list);
        return m;
    }

    /** The runtime panel. */
    public static class Panel extends Control implements Container {
        private final List<Control> items = new ArrayList<>();

        @Override
        public List<Control> getItems() {
            return items;
        }
    }
}
