// Stand-in of the host platform: the view of an open form: model, page cache, show parameter, control states and plug-ins; what it shows is printed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AnyControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import standin.Out;
import standin.Store;

public class FormView implements IFormView {
    /** Operations of the form itself; every other operation key runs the operation pipeline on the form's data. */
    private static final List<String> FORM_OPERATIONS = Arrays.asList("refresh", "close", "new", "modify", "view", "copy", "edit",
            "deleteentry");
    /** Operation keys with work of their own; any other key is a Donothing operation (only the plug-in events run). */
    private static final List<String> BUILT_IN_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "refresh", "close", "new", "modify", "view", "copy", "edit", "deleteentry");
    private static int pages;

    protected String formId;
    protected FormModel model;
    protected FormShowParameter showParameter = new FormShowParameter();
    protected final Map<String, String> cache = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final List<Object> opPlugins = new ArrayList<>();
    private String deleteEntry; // the entry whose delete-row button runs deleteentry
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    /** The open step's "controls": the class of a control key (simple or full name). */
    protected final Map<String, String> controlClasses = new HashMap<>();
    protected final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    protected final Map<String, CloseCallBack> closeCallBacks = new HashMap<>();
    protected final Map<String, ConfirmCallBackListener> confirmListeners = new HashMap<>();
    protected final List<String> shown = new ArrayList<>();
    /** The forms this form showed that no open step has opened yet, by form id (the next open step of that form opens it). */
    protected final Map<String, FormShowParameter> shownForms = new HashMap<>();
    protected final String pageId = "page" + (++pages);
    protected IFormView parentView;
    protected Object returnData;
    protected boolean closed;

    public FormView() {
        this("");
    }

    public FormView(String formId) {
        this.formId = formId;
        this.model = new FormModel(this, formId, newData(formId));
        showParameter.setFormId(formId);
        showParameter.setPageId(pageId);
    }

    /** A new data object of an entity (id 0 until it is saved). */
    public static DynamicObject newData(String entity) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        o.set("id", 0L);
        return o;
    }

    /** A copy of a stored object: entry rows are copied, referenced objects are shared. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject o = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), o);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                v = rows;
            }
            o.set(e.getKey(), v);
        }
        return o;
    }

    // ------------------------------------------------------------------ set-up by the host

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setData(DynamicObject data) {
        model.setData(data);
    }

    public FormModel getFormModel() {
        return model;
    }

    public void setFormShowParameter(FormShowParameter parameter) {
        this.showParameter = parameter;
        parameter.setPageId(pageId);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<Object> getOpPlugins() {
        return opPlugins;
    }

    public Map<String, String> getControlClasses() {
        return controlClasses;
    }

    /** The form this form showed last with that form id, now opened by the user (null when it showed none). */
    public FormShowParameter takeShown(String id) {
        return shownForms.remove(id);
    }

    /** The form shown with that close callback and not opened by a step, now closed (null when none). */
    public FormShowParameter takeShownFor(String actionId) {
        for (FormShowParameter p : shownForms.values()) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                return shownForms.remove(p.getFormId());
            }
        }
        return null;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Fires an event on each plug-in of the form, in their order. */
    public void firePlugins(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** A state of a control the plug-ins set (visible, enable, mustInput, text ...), null when never set. */
    public Object getState(String key, String name) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : s.get(name);
    }

    public void recordState(String key, String name, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
        Out.print(name, key + " = " + FormModel.show(value));
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (key.isEmpty()) {
            return null; // the host has no control of a blank key
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The controls made so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    /**
     * The control of a key. The stand-in has no form metadata, so: the control a plug-in hands out in onGetControl;
     * else the class the open step names for the key ("controls"); else, by the designer's key names, a bill list
     * ("billlist"), report list ("reportlist") or filter container ("filtercontainer"); else an AnyControl, which is
     * of every control type of kd.bos.form (they are interfaces here), so any cast a plug-in makes succeeds.
     */
    protected Control createControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        firePlugins(p -> p.onGetControl(args));
        if (args.getControl() != null) {
            return args.getControl();
        }
        String cls = controlClasses.get(key);
        String k = key.toLowerCase();
        if (cls == null && k.contains("billlist")) {
            cls = "kd.bos.list.BillList";
        } else if (cls == null && k.contains("reportlist")) {
            cls = "kd.bos.report.ReportList";
        } else if (cls == null && k.contains("filtercontainer")) {
            cls = "kd.bos.filter.FilterContainer";
        }
        if (cls == null) {
            return new AnyControl(key);
        }
        for (String prefix : new String[] {"", "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.",
                "kd.bos.report.", "kd.bos.filter.", "kd.bos.form.mcontrol.mobtable."}) {
            try {
                Class<?> c = Class.forName(prefix + cls);
                if (c.isInterface()) {
                    return new AnyControl(key);
                }
                return (Control) c.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't make control " + cls, e);
            }
        }
        throw new IllegalArgumentException("unknown control class " + cls + " for " + key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class || type == ClientViewProxy.class) {
            return (T) new ClientViewProxy(this);
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        setStates("visible", visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setStates("enable", enable, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        String[] rowKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rowKeys[i] = keys[i] + "[" + row + "]";
        }
        setStates("enable", enable, rowKeys);
    }

    private void setStates(String name, Object value, String... keys) {
        for (String key : keys) {
            states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
        }
        Out.print(name, String.join(", ", keys) + " = " + value);
    }

    private void show(String tag, Object text) {
        shown.add(tag + ": " + text);
        Out.print(tag, text);
    }

    /** What the form showed so far (messages, notifications, confirms, forms), as "tag: text". */
    public List<String> getShown() {
        return shown;
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        show("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener != null) {
            confirmListeners.put(listener.getCallBackId(), listener);
        }
        show("confirm", message + " (" + options + (listener != null ? ", callback " + listener.getCallBackId() : "") + ")");
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show("operation", result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        shownForms.put(parameter.getFormId(), parameter);
        if (parameter.getCloseCallBack() != null) {
            closeCallBacks.put(parameter.getCloseCallBack().getActionId(), parameter.getCloseCallBack());
        }
        String text = parameter.toString();
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            text = "list of " + list.getBillFormId() + " " + text
                    + (list.getListFilterParameter() != null && !list.getListFilterParameter().getQFilters().isEmpty()
                            ? " filters " + list.getListFilterParameter().getQFilters() : "");
        }
        show("form", text);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Out.print("return", FormModel.show(data));
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        Out.print("close", formId);
        firePlugins(p -> p.pageRelease(new EventObject(this)));
        if (parentView instanceof FormView && standin.FormSteps.current() == this) {
            standin.FormSteps.setCurrent((FormView) parentView); // the user is back in the form that showed this one
        }
        if (parentView instanceof FormView && showParameter.getCloseCallBack() != null) {
            ((FormView) parentView).fireClosed(showParameter.getCloseCallBack().getActionId(), returnData);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void download(String url) {
        show("download", url);
    }

    @Override
    public void openUrl(String url) {
        show("url", url);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        recordState(key, "metadata", metadata);
    }

    @Override
    public void createControlIndex(List<?> items) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // ------------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** A form operation, asking the user first when its validators warn (see standin.Operations.asking). */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return standin.Operations.asking(operateKey, option, o -> doOperation(operateKey, o));
    }

    /**
     * The delete-row button of an entry grid: the form operation deleteentry on the rows selected in the grid
     * (beforeDoOperation, a cancel keeps them; the rows deleted; afterDoOperation).
     */
    public OperationResult deleteEntry(String entry) {
        deleteEntry = entry;
        try {
            return invokeOperation("deleteentry");
        } finally {
            deleteEntry = null;
        }
    }

    /** A form operation: beforeDoOperation (a cancel stops it), the operation, afterDoOperation with its result. */
    private OperationResult doOperation(String operateKey, OperateOption option) {
        FormOperate operate = createOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Out.print("do", operateKey + " cancelled" + (before.getCancelMessage() != null ? ": " + before.getCancelMessage() : ""));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, operate.getListSelectedData());
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    /** The FormOperate handed to the plug-ins as the event source (a list view adds its selected rows). */
    protected FormOperate createOperate(String operateKey) {
        if (!BUILT_IN_OPERATIONS.contains(operateKey)) {
            return new Donothing(operateKey, this);
        }
        return new FormOperate(operateKey, this);
    }

    /** The data an operation works on: the form's object. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if (FORM_OPERATIONS.contains(operateKey)) {
            if ("refresh".equals(operateKey)) {
                reload();
            } else if ("close".equals(operateKey)) {
                close();
            } else if ("copy".equals(operateKey)) {
                standin.FormSteps.copy(this, model.getDataEntity());
            } else if ("deleteentry".equals(operateKey) && deleteEntry != null) {
                // the delete-row button's own work: the rows selected in its entry grid are deleted (beforeDeleteRow, afterDeleteRow)
                int[] rows = ((kd.bos.form.control.EntryGrid) getControl(deleteEntry)).getSelectRows();
                int before = model.getEntryEntity(deleteEntry).size();
                model.deleteEntryRows(deleteEntry, rows);
                int left = model.getEntryEntity(deleteEntry).size();
                Out.print("do", "deleteentry: " + deleteEntry + " rows " + Arrays.toString(rows) + (left < before ? " deleted" : " kept") + ", " + left + " left");
            }
            OperationResult ok = new OperationResult();
            ok.setSuccess(true);
            Out.print("do", operateKey);
            return ok;
        }
        OperationResult result = standin.Operations.execute(operateKey, formId, operationData(), opPlugins, option);
        Out.print("do", operateKey + (result != null && result.isSuccess() ? " succeeded" : " failed"));
        if (result != null && result.isSuccess()) {
            if (BUILT_IN_OPERATIONS.contains(operateKey)) {
                reload(); // a Donothing operation leaves the form's (unsaved) data as it is
            }
        } else if (result != null) {
            standin.Operations.print(operateKey, formId, result);
        }
        return result;
    }

    /** Reads the form's object again from the store (after it was saved or changed there). */
    protected void reload() {
        DynamicObject bill = model.getDataEntity();
        Object pk = bill.getPkValue();
        DynamicObject stored = pk == null ? null : Store.get(formId, pk);
        if (stored != null && stored != bill) {
            model.setData(copy(stored));
        }
    }

    // ------------------------------------------------------------------ callbacks from children and confirm boxes

    /** A child form closed: closedCallBack on the plug-in its CloseCallBack named (all plug-ins when none was recorded). */
    public void fireClosed(String actionId, Object data) {
        CloseCallBack cb = closeCallBacks.get(actionId);
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (cb == null || cb.getPlugin() == p || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(event);
            }
        }
    }

    /** A confirm box was answered: confirmCallBack on the plug-in of its listener (all plug-ins when none was recorded). */
    public void fireConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListeners.get(callBackId);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (l == null || l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(event);
            }
        }
    }

    @Override
    public String toString() {
        return "FormView(" + formId + ")";
    }
}
