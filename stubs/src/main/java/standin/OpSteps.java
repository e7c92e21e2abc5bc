// Stand-in of the host platform: the Host steps "operation", "convert" and "task".
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;

public final class OpSteps {
    private OpSteps() {
    }

    public static void run(String kind, JSONObject step) throws Exception {
        switch (kind) {
            case "operation":
                operation(step);
                break;
            case "convert":
                convert(step);
                break;
            case "task":
                task(step);
                break;
            default:
                throw new IllegalArgumentException("not an operation step: " + kind);
        }
    }

    /** {"operation": OPKEY, "entity": E, "pks": [...], "plugins": [...], "option": {k: v}} */
    private static void operation(JSONObject step) {
        String opKey = step.getString("operation");
        String entity = step.getString("entity");
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : list(step, "pks")) {
            DynamicObject o = Store.get(entity, pk);
            if (o == null) {
                throw new IllegalArgumentException("no stored " + entity + " #" + pk);
            }
            data.add(o);
        }
        List<Object> plugins = new ArrayList<>();
        for (Object c : list(step, "plugins")) {
            plugins.add(Operations.newInstance(Operations.load(c.toString())));
        }
        OperateOption option = OperateOption.create();
        JSONObject opt = step.getJSONObject("option");
        if (opt != null) {
            for (String k : opt.keySet()) {
                option.setVariableValue(k, opt.getString(k));
            }
        }
        Operations.asking(opKey, option, o -> {
            OperationResult r = Operations.execute(opKey, entity, data.toArray(new DynamicObject[0]), plugins, o);
            Operations.print(opKey, entity, r);
            return r;
        });
    }

    /** {"convert": CLASS, "source": E1, "target": E2, "pks": [...], "fieldmap": {...}} */
    private static void convert(JSONObject step) {
        String cls = step.getString("convert");
        IConvertPlugIn plugin = cls == null || cls.isEmpty() ? null : (IConvertPlugIn) Operations.newInstance(Operations.load(cls));
        String source = step.getString("source");
        String target = step.getString("target");
        Map<String, String> fieldmap = new LinkedHashMap<>();
        JSONObject fm = step.getJSONObject("fieldmap");
        if (fm != null) {
            for (String k : fm.keySet()) {
                fieldmap.put(k, fm.getString(k));
            }
        }
        List<DynamicObject> targets = Converter.push(source, target, list(step, "pks"), fieldmap, plugin);
        for (DynamicObject t : targets) {
            Out.print("convert", source + " -> " + target + "#" + t.getPkValue() + " " + Out.fmt(t));
        }
        OperationResult r = Operations.execute("save", target, targets.toArray(new DynamicObject[0]), Operations.plugins(target), null);
        Operations.print("save", target, r);
    }

    /** {"task": CLASS, "params": {...}} */
    private static void task(JSONObject step) {
        String cls = step.getString("task");
        AbstractTask task = (AbstractTask) Operations.newInstance(Operations.load(cls));
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject p = step.getJSONObject("params");
        if (p != null) {
            params.putAll(p);
        }
        task.execute(RequestContext.get(), params);
        Out.print("task", cls + " done");
    }

    private static List<Object> list(JSONObject step, String key) {
        JSONArray a = step.getJSONArray(key);
        return a == null ? new ArrayList<>() : new ArrayList<>(a);
    }
}
