// Stand-in of the host platform: the operation pipeline (plug-in events, validators, save/submit/audit/unaudit/delete on the store).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.id.ID;

public final class Operations {
    /** Operation plug-in classes per entity, as the steps named them; nested calls from code run with them. */
    private static final Map<String, List<Class<?>>> PLUGINS = new LinkedHashMap<>();
    private static int depth;
    /** The option variable of an operation the user runs: its validators' warnings ask the user first. */
    private static final String ASK = "$ask";
    private static final java.util.Set<OperationResult> ASKED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<String, Runnable> CONFIRMS = new LinkedHashMap<>();

    private Operations() {
    }

    public static synchronized void reset() {
        PLUGINS.clear();
        CONFIRMS.clear();
        ASKED.clear();
        depth = 0;
    }

    /** Registers the operation plug-ins (instances or class names) of an entity. */
    public static synchronized void register(String entity, List<?> plugins) {
        if (plugins == null || plugins.isEmpty()) {
            return;
        }
        List<Class<?>> classes = new ArrayList<>();
        for (Object p : plugins) {
            classes.add(p instanceof String ? load((String) p) : p.getClass());
        }
        PLUGINS.put(entity, classes);
    }

    /** New instances of the plug-ins registered for an entity. */
    public static synchronized List<Object> plugins(String entity) {
        List<Object> out = new ArrayList<>();
        for (Class<?> c : PLUGINS.getOrDefault(entity, Collections.emptyList())) {
            out.add(newInstance(c));
        }
        return out;
    }

    /**
     * An operation the user runs: when its validators warn, it stops and asks the user (a confirm box whose callback is
     * named after the operation); the answer Yes runs it again past the warnings.
     */
    public static OperationResult asking(String opKey, OperateOption option, java.util.function.Function<OperateOption, OperationResult> op) {
        OperateOption o = option == null ? OperateOption.create() : option;
        o.setVariableValue(ASK, "true");
        OperationResult r = op.apply(o);
        o.removeVariable(ASK);
        if (ASKED.remove(r)) {
            Out.print("confirm", "the warnings above: go on with " + opKey + "? (YesNo, callback " + opKey + ")");
            CONFIRMS.put(opKey, () -> op.apply(o));
        }
        return r;
    }

    /** A confirm box answered: the operation that asked by this callback runs on Yes; false when none asked. */
    public static boolean answer(String callBackId, boolean yes) {
        Runnable r = CONFIRMS.remove(callBackId);
        if (r != null && yes) {
            r.run();
        }
        return r != null;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] data, List<Object> opPlugins, OperateOption option) {
        if (option == null) {
            option = OperateOption.create();
        }
        List<Object> plugins = new ArrayList<>();
        for (Object p : opPlugins == null ? Collections.emptyList() : opPlugins) {
            plugins.add(p instanceof String ? newInstance(load((String) p)) : p);
        }
        register(entity, plugins);
        OperationResult result = new OperationResult();
        if (depth >= 20) {
            throw new IllegalStateException("operations nested too deep: " + opKey + " " + entity);
        }
        depth++;
        try {
            run(opKey, entity, data == null ? new DynamicObject[0] : data, plugins, option, result);
        } catch (kd.bos.exception.KDException ex) {
            // a business exception thrown by a plug-in: the host reports the operation as failed with its message
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, ex.getMessage(), null));
        } finally {
            depth--;
        }
        return result;
    }

    private static void run(String opKey, String entity, DynamicObject[] data, List<Object> plugins, OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> ops = new ArrayList<>();
        for (Object p : plugins) {
            if (p instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) p;
                op.setHostContext(entity, opKey, option, result);
                ops.add(op);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn op : ops) {
            op.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(data);
        for (AbstractOperationServicePlugIn op : ops) {
            op.onAddValidators(add);
        }
        // validators: an object with an error leaves the operation; the host's own first: each operation takes the statuses it changes
        Map<DynamicObject, Boolean> failed = new IdentityHashMap<>();
        String from = "submit".equals(opKey) ? "AD" : "audit".equals(opKey) || "unsubmit".equals(opKey) ? "B" : "unaudit".equals(opKey) ? "C" : null;
        ValidateResult statuses = new ValidateResult();
        for (DynamicObject o : data) {
            String status = o.getString("billstatus") == null || o.getString("billstatus").isEmpty() ? "A" : o.getString("billstatus");
            if (from != null && !from.contains(status)) {
                statuses.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, opKey + " takes a bill of status " + String.join(" or ", from.split(""))
                        + ", this one is " + status, o.getPkValue()));
                failed.put(o, Boolean.TRUE);
            }
        }
        result.getValidateResult().addValidateError(statuses);
        // a save or submit refuses an object that leaves blank a header field a "$meta" row marks "mustinput": true
        ValidateResult blanks = new ValidateResult();
        // Only rows whose "entry" is empty are checked here, so a must-input field on an entry row
        // is never refused. The host's own must-input check covers entry fields as well.
        for (DynamicObject m : "save".equals(opKey) || "submit".equals(opKey) ? kd.bos.entity.property.FieldProp.metaRows(entity) : Collections.<DynamicObject>emptyList()) {
            for (DynamicObject o : data) {
                if (m.getBoolean("mustinput") && m.getString("entry").isEmpty() && o.getString(m.getString("field")).trim().isEmpty()) {
                    String caption = m.getString("name").isEmpty() ? m.getString("field") : m.getString("name");
                    blanks.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, "\"" + caption + "\" must be filled in", o.getPkValue()));
                    failed.put(o, Boolean.TRUE);
                }
            }
        }
        result.getValidateResult().addValidateError(blanks);
        for (AbstractValidator v : add.getValidators()) {
            List<ExtendedDataEntity> ext = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!failed.containsKey(data[i])) {
                    ext.add(new ExtendedDataEntity(data[i], i, 0));
                }
            }
            if (ext.isEmpty()) {
                break;
            }
            v.initialize(entity, opKey, option, ext.toArray(new ExtendedDataEntity[0]));
            v.validate();
            ValidateResult vr = v.getValidateResult();
            result.getValidateResult().addValidateError(vr);
            for (ExtendedDataEntity x : ext) {
                if (Boolean.TRUE.equals(x.getValue("$error"))) {
                    failed.put(x.getDataEntity(), Boolean.TRUE);
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject o : data) {
            if (!failed.containsKey(o)) {
                valid.add(o);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        // with the option "strictvalidation" "true", one object's error leaves every object out
        if (valid.isEmpty() && data.length > 0 || !failed.isEmpty() && "true".equals(option.getVariableValue(kd.bos.entity.operate.OperateOptionConst.STRICTVALIDATION))) {
            return;
        }
        if (depth == 1 && option.containsVariable(ASK) && result.getValidateResult().getAllErrorInfo().stream().anyMatch(i -> OperateErrorInfo.WARNING.equals(i.getLevel()))) {
            // an operation the user runs: its validators' warnings ask the user first
            result.setSuccess(false);
            ASKED.add(result);
            return;
        }
        DynamicObject[] objs = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objs);
        for (AbstractOperationServicePlugIn op : ops) {
            op.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                String msg = before.getCancelMessage();
                if (msg != null && !msg.isEmpty()) {
                    // an empty cancel message leaves the message the plug-in put on the result
                    result.setMessage(msg);
                    result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, msg, null));
                }
                return;
            }
        }
        objs = before.getDataEntities();
        // The host runs the begin-transaction events, its own writes and the end-transaction
        // events inside a database transaction. This stub has no database. It copies the values of
        // every stored object and of the operation's objects, including their entry rows, and
        // writes those copies back if a runtime exception is thrown.
        Runnable rollback = snapshot(objs);
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objs);
            for (AbstractOperationServicePlugIn op : ops) {
                op.beginOperationTransaction(begin);
            }
            apply(opKey, entity, objs);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, objs);
            for (AbstractOperationServicePlugIn op : ops) {
                op.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
            // a refusal (or any error) inside the transaction rolls the whole operation back
            rollback.run();
            Out.print("rollback", opKey + " " + entity + ": what it wrote is undone");
            throw ex;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objs) {
            pks.add(o.getPkValue());
        }
        result.setSuccessPkIds(pks);
        AfterOperationArgs after = new AfterOperationArgs(opKey, objs);
        for (AbstractOperationServicePlugIn op : ops) {
            op.afterExecuteOperationTransaction(after);
        }
    }

    /** The operation's own work on the store. */
    private static void apply(String opKey, String entity, DynamicObject[] objs) {
        String status = null;
        switch (opKey) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject o : objs) {
                    Store.remove(entity, o.getPkValue());
                    Links.removeTarget(entity, o.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject o : objs) {
            save(entity, o);
            if (status != null) {
                o.set("billstatus", status);
            }
            Out.print("saved", entity + " " + o.getPkValue() + " " + Out.fmt(o));
        }
    }

    /** The store's tables and the values of its objects and of the operation's (entry rows too), and how to put them back. */
    @SuppressWarnings("unchecked")
    private static Runnable snapshot(DynamicObject[] objs) {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        Map<Object, Object> kept = new IdentityHashMap<>();
        for (String e : Store.entities()) {
            tables.put(e, new LinkedHashMap<>(Store.table(e)));
            Store.table(e).values().forEach(o -> keep(o, kept));
        }
        Arrays.asList(objs).forEach(o -> keep(o, kept));
        return () -> {
            for (String e : Store.entities()) {
                Store.table(e).clear();
                Store.table(e).putAll(tables.getOrDefault(e, Collections.emptyMap()));
            }
            kept.forEach((o, v) -> {
                if (o instanceof DynamicObject) {
                    ((DynamicObject) o).values().clear();
                    ((DynamicObject) o).values().putAll((Map<String, Object>) v);
                } else {
                    ((DynamicObjectCollection) o).clear();
                    ((DynamicObjectCollection) o).addAll((List<DynamicObject>) v);
                }
            });
        };
    }

    private static void keep(Object o, Map<Object, Object> kept) {
        if (kept.containsKey(o)) {
            return;
        }
        List<Object> inner = new ArrayList<>();
        if (o instanceof DynamicObject) {
            kept.put(o, new LinkedHashMap<>(((DynamicObject) o).values()));
            ((DynamicObject) o).values().values().stream().filter(v -> v instanceof DynamicObjectCollection).forEach(inner::add);
        } else {
            kept.put(o, new ArrayList<>((DynamicObjectCollection) o));
            inner.addAll((DynamicObjectCollection) o);
        }
        inner.forEach(i -> keep(i, kept));
    }

    /** Stores an object; a new one gets an id (and a bill status A). */
    public static void save(String entity, DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            o.set("id", ID.genLongId());
            if (o.get("billstatus") == null) {
                o.set("billstatus", "A");
            }
        }
        Store.put(entity, o);
    }

    /** Prints an operation result as the host shows it. */
    public static void print(String opKey, String entity, OperationResult r) {
        Out.print("operation", opKey + " " + entity + ": " + (r.isSuccess() ? "success" : "failed") + ", pks " + r.getSuccessPkIds()
                + (r.getMessage() != null && !r.getMessage().isEmpty() ? ", message " + r.getMessage() : ""));
        for (kd.bos.entity.operate.result.IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            Out.print(OperateErrorInfo.WARNING.equals(i.getLevel()) ? "warning" : "error", (i.getPkValue() != null ? "#" + i.getPkValue() + " " : "") + i.getMessage());
        }
        if (r.getInteractionContext() != null) {
            Out.print("interaction", r.getInteractionContext().getCustShowParameter());
        }
    }

    static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no plug-in class " + name, e);
        }
    }

    static Object newInstance(Class<?> c) {
        try {
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + c.getName(), e);
        }
    }
}
