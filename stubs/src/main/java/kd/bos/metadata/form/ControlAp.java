// Stand-in of the host platform: the design of a control (id, key, name, parent, hidden).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean hidden;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean getVisible() {
        return !hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The control this design makes at runtime. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }

    /** The design as the client gets it: id, key, name (and items for containers). */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        m.put("name", name == null ? null : name.toString());
        return m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
