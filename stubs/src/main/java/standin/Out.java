// Stand-in of the host platform: what the host shows a user during a Host run, printed one line at a time.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Out {
    private Out() {
    }

    /** Prints {@code [tag] text}: a message, notification, opened form, changed value, saved object... */
    public static void print(String tag, Object text) {
        System.out.println("  [" + tag + "] " + (text instanceof String ? text : fmt(text)));
    }

    /** A value as the runner shows it: objects with their values, references as entity#id, dates as text. */
    public static String fmt(Object v) {
        return fmt(v, 0);
    }

    private static String fmt(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (depth > 0) {
                Object label = o.values().get("number") != null ? o.values().get("number") : o.values().get("name");
                return o.getDynamicObjectType().getName() + "#" + o.getPkValue() + (label != null ? "(" + fmt(label, depth + 1) + ")" : "");
            }
            return fmt(o.values(), depth);
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                Object val = e.getValue();
                sb.append(e.getKey()).append('=').append(val instanceof Collection ? fmtRows((Collection<?>) val, depth) : fmt(val, depth + 1));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            return fmtRows((Collection<?>) v, depth);
        }
        if (v instanceof Object[]) {
            return fmtRows(java.util.Arrays.asList((Object[]) v), depth);
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    private static String fmtRows(Collection<?> rows, int depth) {
        StringBuilder sb = new StringBuilder("[");
        for (Object r : rows) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(r instanceof DynamicObject ? fmt(((DynamicObject) r).values(), depth) : fmt(r, depth + 1));
        }
        return sb.append(']').toString();
    }
}
