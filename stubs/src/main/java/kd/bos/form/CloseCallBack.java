// Stand-in of the host platform: names the plug-in (and action id) that hears when a child form closes.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;
    private final Object plugin;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in object that made it, or null when only its class was named. */
    public Object getPlugin() {
        return plugin;
    }
}
