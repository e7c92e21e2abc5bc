// Stand-in of the host platform: the workflow task service (task-center queries over the stored tasks).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.FlowRecord;
import standin.Query;
import standin.Store;

/**
 * Task-center data: the stored wf_task objects of a user (participant) and entity, by state
 * ("toHandle": open tasks, "handled": completed ones), that match the SQL condition text (columns of the
 * task tables, "?" parameters), in the order of the order text (newest first when none), paged.
 */
public class TaskService {
    private static final Pattern TOKEN = Pattern.compile("[()?,]|[<>=!]+|'[^']*'|[\\w.]+");

    public DynamicObjectCollection getTaskCenterData(int start, int limit, String userId, String categoryId,
            String entityNumber, String type, String filter, List<Object> params, String orderBy) {
        List<DynamicObject> rows = select(userId, type, entityNumber, filter, params, orderBy);
        DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(FlowRecord.TASK), null);
        for (int i = Math.max(0, start); i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            col.add(rows.get(i));
        }
        return col;
    }

    public long getTaskCenterDataCount(String userId, String type, String entityNumber, String filter,
            List<Object> params) {
        return select(userId, type, entityNumber, filter, params, null).size();
    }

    private static List<DynamicObject> select(String userId, String type, String entityNumber, String filter, List<Object> params,
            String orderBy) {
        for (DynamicObject t : Store.all(FlowRecord.TASK)) {
            if (!t.values().containsKey("suspensionstate")) {
                t.set("suspensionstate", "1"); // a task not suspended (the host's task table holds 1)
            }
        }
        StringBuilder order = new StringBuilder();
        for (String part : orderBy == null || orderBy.trim().isEmpty() ? new String[] {"a.fcreatedate desc"} : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            order.append(order.length() > 0 ? "," : "").append(field(t[0])).append(t.length > 1 ? " " + t[1] : "");
        }
        List<DynamicObject> rows = new ArrayList<>();
        QFilter where = null;
        if (filter != null && !filter.trim().isEmpty()) {
            List<String> tokens = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(filter); m.find();) {
                tokens.add(m.group());
            }
            where = expr(tokens, new int[1], params == null ? new ArrayList<>().iterator() : params.iterator());
        }
        for (DynamicObject t : Query.load(FlowRecord.TASK, new QFilter[] {where}, order.toString(), 0)) {
            if (entityNumber != null && !entityNumber.isEmpty() && !entityNumber.equals(t.getString("entitynumber"))) {
                continue;
            }
            boolean open = FlowRecord.isOpen(t);
            if ("toHandle".equals(type) != open) {
                continue;
            }
            if (userId != null && !FlowRecord.participants(t).contains(Store.key(userId))) {
                continue;
            }
            rows.add(t);
        }
        return rows;
    }

    /** The task field of a column: "a.fbillno" is billno (fisactive: active, fprocinstid: processinstanceid, the delegation's
     * p.fcreatedate: delegatetime); a name without a table alias is the field itself. */
    private static String field(String column) {
        String c = column.toLowerCase();
        String f = c.contains(".") ? c.substring(c.indexOf('.') + 2).replaceAll("format$", "") : c;
        return c.startsWith("p.") ? "delegatetime" : "isactive".equals(f) ? "active" : "procinstid".equals(f) ? "processinstanceid" : f;
    }

    /** Conditions linked by and/or ("and" binding tighter, as in SQL). */
    private static QFilter expr(List<String> t, int[] pos, Iterator<Object> params) {
        QFilter f = term(t, pos, params);
        while (pos[0] < t.size() && t.get(pos[0]).matches("(?i)and|or")) {
            boolean and = t.get(pos[0]++).equalsIgnoreCase("and");
            QFilter next = term(t, pos, params);
            f = and ? f.and(next) : f.or(next);
        }
        return f;
    }

    /** "(" conditions ")", or COLUMN OPERATOR ? / COLUMN [not] in (?, ...) / COLUMN is [not] null. */
    private static QFilter term(List<String> t, int[] pos, Iterator<Object> params) {
        if ("(".equals(t.get(pos[0]))) {
            pos[0]++;
            QFilter group = expr(t, pos, params);
            pos[0]++;
            return QFilter.isNotNull("id").and(group); // every task has an id: the group alone decides
        }
        String field = field(t.get(pos[0]++));
        StringBuilder cp = new StringBuilder();
        while (pos[0] < t.size() && !t.get(pos[0]).matches("[?(]|'.*|\\d+") && !(cp.length() > 0 && t.get(pos[0]).matches("(?i)and|or|\\)"))) {
            cp.append(cp.length() > 0 ? " " : "").append(t.get(pos[0]++).toLowerCase());
        }
        if (cp.toString().endsWith("null")) {
            return new QFilter(field, cp.toString());
        }
        if ("(".equals(t.get(pos[0]))) {
            List<Object> values = new ArrayList<>();
            for (pos[0]++; !")".equals(t.get(pos[0])); pos[0]++) {
                if (!",".equals(t.get(pos[0]))) {
                    values.add(value(t.get(pos[0]), params));
                }
            }
            pos[0]++;
            return new QFilter(field, cp.toString(), values);
        }
        return new QFilter(field, cp.toString(), value(t.get(pos[0]++), params));
    }

    private static Object value(String token, Iterator<Object> params) {
        return "?".equals(token) ? params.next() : token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
    }
}
