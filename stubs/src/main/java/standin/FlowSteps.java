// Stand-in of the host platform: runs the workflow and REST (open-API) steps of a Host script.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.FlowElement;

/**
 * Step kinds:
 * <pre>
 * {"workflow": CLASS, "entity": E, "businessKey": "N", "task": NAME, "result": {"auditType": "approve",
 *  "auditName": "同意", "auditMessage": "ok"}, "call": "notify",
 *  optional: "approvers": [user ids] (default: the script's user), "variables": {...}, "node": NUMBER,
 *  "taskId": N, "open": true (the task stays to be handled; default: handled when a result is given),
 *  "nextNodes": [{"nodeName": ..., "assingeeName": ...}]}
 * {"api": CLASS, "method": M, "body": {...}}
 * </pre>
 * A workflow step makes the node's task (stored as wf_task), records the approver's decision in the
 * approval record, builds the execution and calls the plug-in's method; it prints what the method returned.
 */
public final class FlowSteps {
    private FlowSteps() {
    }

    public static void run(String kind, JSONObject step) throws Exception {
        if ("workflow".equals(kind)) {
            workflow(step);
        } else if ("api".equals(kind)) {
            api(step);
        } else {
            throw new IllegalArgumentException("FlowSteps: unknown step kind " + kind);
        }
    }

    static void workflow(JSONObject step) throws Exception {
        String cls = step.getString("workflow");
        String entity = step.getString("entity");
        String businessKey = step.getString("businessKey");
        String taskName = step.getString("task");
        String call = step.containsKey("call") ? step.getString("call") : "notify";
        Map<String, Object> result = new LinkedHashMap<>();
        if (step.getJSONObject("result") != null) {
            result.putAll(step.getJSONObject("result"));
        }
        List<Long> approvers = new ArrayList<>();
        JSONArray a = step.getJSONArray("approvers");
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                approvers.add(a.getLong(i));
            }
        } else {
            approvers.add(Session.userId);
        }
        Map<String, Object> variables = new LinkedHashMap<>(result);
        if (step.getJSONObject("variables") != null) {
            variables.putAll(step.getJSONObject("variables"));
        }
        boolean open = step.containsKey("open") ? step.getBooleanValue("open") : result.isEmpty();

        String node = step.containsKey("node") ? step.getString("node") : taskName;
        DynamicObject task = FlowRecord.newTask(step.getLong("taskId"), entity, businessKey, taskName, node,
                approvers, open);
        if (step.getJSONArray("nextNodes") != null) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (int i = 0; i < step.getJSONArray("nextNodes").size(); i++) {
                next.add(new LinkedHashMap<>(step.getJSONArray("nextNodes").getJSONObject(i)));
            }
            task.set("nextnodes", next);
        }
        Long taskId = task.getLong("id");
        if (!result.isEmpty()) {
            Object decision = result.containsKey("auditName") ? result.get("auditName") : result.get("auditType");
            Object message = result.get("auditMessage");
            FlowRecord.addRecord(businessKey, taskName, approvers.isEmpty() ? null : approvers.get(0),
                    text(message), text(decision));
        }
        LinkedHashSet<Long> all = new LinkedHashSet<>();
        for (DynamicObject t : FlowRecord.tasks(businessKey)) {
            all.addAll(FlowRecord.participants(t));
        }
        AgentTask agentTask = new AgentTask(taskId, taskName, approvers, variables);
        AgentExecution execution = new AgentExecution(businessKey, entity, agentTask, result, approvers,
                new ArrayList<>(all), new FlowElement(node, taskName));

        if (cls == null || cls.isEmpty()) {
            return;
        }
        Object plugin = Class.forName(cls).getDeclaredConstructor().newInstance();
        Method m = find(plugin.getClass(), call, 1);
        Object ret = invoke(m, plugin, execution);
        String simple = plugin.getClass().getSimpleName();
        if (m.getReturnType() == void.class) {
            Out.print("workflow", simple + "." + call + " done (" + taskName + ")");
        } else {
            Out.print("workflow", simple + "." + call + " returned " + ret);
        }
    }

    static void api(JSONObject step) throws Exception {
        String cls = step.getString("api");
        Object endpoint = Class.forName(cls).getDeclaredConstructor().newInstance();
        String name = step.getString("method");
        Method m = null;
        for (Method c : endpoint.getClass().getMethods()) {
            if (c.getName().equals(name) && (m == null || c.getParameterCount() > m.getParameterCount())) {
                m = c;
            }
        }
        if (m == null) {
            throw new NoSuchMethodException(cls + "." + name);
        }
        JSONObject body = step.getJSONObject("body");
        Parameter[] ps = m.getParameters();
        Object[] args = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            Object value = body;
            ApiParam p = ps[i].getAnnotation(ApiParam.class);
            if (ps.length > 1 && ps[i].getAnnotation(ApiRequestBody.class) == null && p != null && body != null) {
                value = body.get(p.value());
            }
            args[i] = value == null ? null : JSON.parseObject(JSON.toJSONString(value), ps[i].getParameterizedType());
            if (args[i] != null && value instanceof JSONObject) {
                // a model field is bound by its @ApiParam name too (its accessors may be named otherwise)
                for (java.lang.reflect.Field f : args[i].getClass().getDeclaredFields()) {
                    ApiParam ap = f.getAnnotation(ApiParam.class);
                    Object v = ap == null ? null : ((JSONObject) value).get(ap.value());
                    f.setAccessible(true);
                    if (v != null && f.get(args[i]) == null) {
                        f.set(args[i], JSON.parseObject(JSON.toJSONString(v), f.getGenericType()));
                    }
                }
            }
        }
        Object ret = invoke(m, endpoint, args);
        Out.print("api", endpoint.getClass().getSimpleName() + "." + name + " -> " + ret);
    }

    /** A result value as text; a multilingual value {"zh_CN": ...} gives its Chinese text. */
    static String text(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).get("zh_CN") != null) {
            return String.valueOf(((Map<?, ?>) v).get("zh_CN"));
        }
        return v == null ? null : v.toString();
    }

    static Method find(Class<?> c, String name, int params) throws NoSuchMethodException {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }
}
