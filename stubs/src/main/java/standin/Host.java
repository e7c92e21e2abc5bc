// Stand-in of the host platform: the start. Runs a JSON script of user actions against the real handlers
// (see the README): builds the store, seeds it and the SQL tables, runs each step and prints what it shows.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

public final class Host {
    private static final List<String> FORM = Arrays.asList("open", "set", "click", "item", "do", "f7", "hyperlink", "rowclick", "closed", "confirm");
    private static final List<String> LIST = Arrays.asList("report", "print", "import");
    private static final List<String> OP = Arrays.asList("operation", "convert", "task");
    private static final List<String> FLOW = Arrays.asList("workflow", "api");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: standin.Host <script.json>");
            System.exit(2);
        }
        System.exit(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)) ? 0 : 1);
    }

    /** Runs one script; false when a step ended in an exception. */
    public static boolean run(String script) {
        JSONObject s = JSON.parseObject(script, Feature.OrderedField);
        Store.reset();
        Sql.reset();
        Operations.reset();
        Links.reset();
        kd.bos.cache.CacheFactory.reset();
        JSONObject user = s.getJSONObject("user");
        if (user != null) {
            Session.userId = user.getLongValue("id");
            Session.userName = user.getString("name");
            Session.orgId = user.containsKey("org") ? user.getLongValue("org") : 1L;
        }
        seed(s.getJSONObject("seed"));
        JSONObject settings = s.getJSONObject("settings");
        for (String k : settings == null ? new JSONObject().keySet() : settings.keySet()) {
            System.setProperty(k, settings.getString(k));
        }
        try {
            if (s.containsKey("servers")) {
                Servers.start(s.getJSONObject("servers"));
            }
            return steps(s);
        } catch (Exception e) {
            throw new IllegalStateException("the outside servers did not start", e);
        } finally {
            Servers.stop();
            Sql.reset();
            for (String k : settings == null ? new JSONObject().keySet() : settings.keySet()) {
                System.clearProperty(k);
            }
        }
    }

    private static boolean steps(JSONObject s) {
        boolean ok = true;
        JSONArray sql = s.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            Sql.execute(sql.getString(i));
        }
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String kind = step.keySet().iterator().next();
            System.out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                step(kind, step);
            } catch (Throwable e) {
                Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                if (t instanceof kd.bos.exception.KDException) {
                    // a business exception a handler throws reaches the user as an error box
                    Out.print("error", t.getMessage());
                    continue;
                }
                ok = false;
                System.out.println("  [exception] " + t);
                for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
                    if (c != t) {
                        System.out.println("    caused by " + c);
                    }
                    for (StackTraceElement el : c.getStackTrace()) {
                        if (el.getClassName().startsWith("com.torvilix")) {
                            System.out.println("      at " + el);
                        }
                    }
                }
            }
        }
        return ok;
    }

    private static void step(String kind, JSONObject step) throws Exception {
        if (FORM.contains(kind)) {
            FormSteps.run(kind, step);
        } else if (LIST.contains(kind)) {
            ListSteps.run(kind, step);
        } else if (OP.contains(kind)) {
            OpSteps.run(kind, step);
        } else if (FLOW.contains(kind)) {
            FlowSteps.run(kind, step);
        } else if ("dump".equals(kind)) {
            for (DynamicObject o : Store.all(step.getString("dump"))) {
                Out.print("dump", step.getString("dump") + "#" + o.getPkValue() + " " + Out.fmt(o));
            }
        } else if ("query".equals(kind)) {
            for (Map<String, Object> row : Sql.query(step.getString("query"))) {
                Out.print("row", row);
            }
        } else {
            throw new IllegalArgumentException("unknown step kind: " + kind);
        }
    }

    /** Stores the seed objects; references ({"$entity": E, "id": N}) are resolved once all are stored. */
    private static void seed(JSONObject seed) {
        if (seed == null) {
            return;
        }
        for (String entity : seed.keySet()) {
            JSONArray objs = seed.getJSONArray(entity);
            for (int i = 0; i < objs.size(); i++) {
                DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
                o.set("id", ID.genLongId());
                Object content = objs.getJSONObject(i).remove("$content");
                fill(o, objs.getJSONObject(i));
                Store.put(entity, o);
                if (content != null) {
                    kd.bos.servicehelper.AttachmentServiceHelper.seed(o, content.toString());
                }
            }
        }
        for (String entity : Store.entities()) {
            for (DynamicObject o : Store.all(entity)) {
                resolve(o);
            }
        }
    }

    private static void fill(DynamicObject o, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            o.set(e.getKey(), value(o, e.getKey(), e.getValue()));
        }
    }

    /** A seed value as the store keeps it (see the README's script format). */
    public static Object value(DynamicObject owner, String name, Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.containsKey("$entity")) {
                return new Ref(j.getString("$entity"), j.get("id"));
            }
            DynamicObject nested = new DynamicObject(new DynamicObjectType(name));
            fill(nested, j);
            return nested;
        }
        if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), owner);
            for (Object r : (JSONArray) v) {
                DynamicObject row = rows.addNew();
                fill(row, (JSONObject) r);
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Short) {
            // an integer field ("$meta" type "integer", seeded before it) holds an Integer, as the host keeps it
            if (owner != null && isIntegerField(owner.getDynamicObjectType().getName(), name)) {
                return ((Number) v).intValue();
            }
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            // a stored date reads back as a timestamp, as the host's data does
            return new java.sql.Timestamp(DynamicObject.toDate(v).getTime());
        }
        return v;
    }

    private static boolean isIntegerField(String entity, String name) {
        for (DynamicObject m : kd.bos.entity.property.FieldProp.metaRows(entity)) {
            if (name.equals(m.getString("field")) && "integer".equalsIgnoreCase(m.getString("type"))) {
                return true;
            }
        }
        return false;
    }

    private static void resolve(DynamicObject o) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Ref) {
                Ref r = (Ref) v;
                DynamicObject target = Store.get(r.entity, r.id);
                if (target == null) {
                    target = new DynamicObject(new DynamicObjectType(r.entity));
                    target.set("id", Store.key(r.id));
                }
                e.setValue(target);
            } else if (v instanceof DynamicObject) {
                resolve((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row);
                }
            }
        }
    }

    private static final class Ref {
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }
}
