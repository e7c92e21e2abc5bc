// Stand-in of the host platform: the operation pipeline (plug-in events, validators, save/submit/audit/unaudit/delete on the store).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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

    private Operations() {
    }

    public static synchronized void reset() {
        PLUGINS.clear();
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
        // validators: an object with an error leaves the operation
        Map<DynamicObject, Boolean> failed = new IdentityHashMap<>();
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
        if (valid.isEmpty() && data.length > 0) {
            return;
        }
        DynamicObject[] objs = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objs);
        for (AbstractOperationServicePlugIn op : ops) {
            op.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                String msg = before.getCancelMessage();
                result.setMessage(msg);
                if (msg != null && !msg.isEmpty()) {
                    result.addErrorInfo(new OperateErrorInfo(OperateErrorInfo.ERROR, msg, null));
                }
                return;
            }
        }
        objs = before.getDataEntities();
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objs);
        for (AbstractOperationServicePlugIn op : ops) {
            op.beginOperationTransaction(begin);
        }
        apply(opKey, entity, objs);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, objs);
        for (AbstractOperationServicePlugIn op : ops) {
            op.endOperationTransaction(end);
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
