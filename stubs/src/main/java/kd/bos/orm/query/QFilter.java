// Stand-in of the host platform: a query condition (property, operator, value) with and/or nests, evaluated against stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** One and/or link to another filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        @Override
        public String toString() {
            return " " + op + " " + filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, QEmptyValue.value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, QEmptyValue.value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, QEmptyValue.value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean all) {
        if (!all) {
            return nests;
        }
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            out.addAll(n.getFilter().getNests(true));
        }
        return out;
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!(value instanceof QEmptyValue)) {
            sb.append(' ').append(valueText(value));
        }
        for (QFilterNest n : nests) {
            sb.append(" ").append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private static String valueText(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        List<Object> list = asList(v);
        return list == null ? String.valueOf(v) : list.toString();
    }

    // ---------------------------------------------------------------- evaluation

    /** True when every filter (null ones skipped) holds for the object. */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        return matchAll(filters, obj, Collections.<String, DynamicObject>emptyMap());
    }

    /**
     * As {@link #matchAll(QFilter[], DynamicObject)}, with entry rows already bound: a path whose prefix is a key of
     * {@code bound} is read from that row instead of from every row of the entry.
     */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject obj) {
        return matches(obj, Collections.<String, DynamicObject>emptyMap());
    }

    /** This condition and its nests, left to right with "and" binding tighter than "or". */
    public boolean matches(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = false;
        boolean term = matchSelf(obj, bound);
        for (QFilterNest n : nests) {
            boolean next = n.getFilter().matches(obj, bound);
            if (n.isAnd()) {
                term = term && next;
            } else {
                result = result || term;
                term = next;
            }
        }
        return result || term;
    }

    private static final Pattern DATE_PART = Pattern.compile("(?i)(year|month|day)\\((.+)\\)");

    /** A blank property or operator is an error of the query, as the host's unknown field (whatever rows there are). */
    public static void check(String entity, QFilter[] filters) {
        if ("".equals(entity)) {
            throw kd.bos.entity.property.FieldProp.unknownEntity(entity);
        }
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].check(entity);
            }
        }
    }

    private void check(String entity) {
        checkSelf(entity);
        for (QFilterNest n : nests) {
            n.getFilter().check(entity);
        }
    }

    private void checkSelf(String entity) {
        if (property.isEmpty() || cp.isEmpty()) {
            throw kd.bos.entity.property.FieldProp.unknownField(entity, property.isEmpty() ? property : property + " " + cp);
        }
    }

    private boolean matchSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        checkSelf(obj.getDynamicObjectType().getName());
        if ("1".equals(property) && "=".equals(cp) && value != null && "1".equals(value.toString())) {
            return true;
        }
        List<Object> values;
        java.util.regex.Matcher fn = DATE_PART.matcher(property);
        if (fn.matches()) {
            // year(f) / month(f) / day(f): the part of the date field's value
            values = new ArrayList<>();
            for (Object v : resolve(obj, fn.group(2).trim(), bound)) {
                if (v instanceof Date) {
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    c.setTime((Date) v);
                    String part = fn.group(1).toLowerCase();
                    values.add("year".equals(part) ? c.get(java.util.Calendar.YEAR)
                            : "month".equals(part) ? c.get(java.util.Calendar.MONTH) + 1 : c.get(java.util.Calendar.DAY_OF_MONTH));
                } else {
                    values.add(null);
                }
            }
        } else {
            values = resolve(obj, property, bound);
        }
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return asList(value) != null ? inList(actual, asList(value)) : equalsValue(actual, value);
            case "!=":
            case "<>":
                return asList(value) != null ? !inList(actual, asList(value)) : !equalsValue(actual, value);
            case ">":
                return compareValues(actual, value) > 0 && actual != null;
            case ">=":
                return actual != null && compareValues(actual, value) >= 0;
            case "<":
                return actual != null && compareValues(actual, value) < 0;
            case "<=":
                return actual != null && compareValues(actual, value) <= 0;
            case "in":
                return inList(actual, asList(value) == null ? Collections.singletonList(value) : asList(value));
            case "not in":
                return !inList(actual, asList(value) == null ? Collections.singletonList(value) : asList(value));
            case "like":
                return like(actual, value);
            case "ftlike":
                return like(actual, "%" + value + "%");
            case "not like":
                return !like(actual, value);
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            default:
                throw new IllegalArgumentException("QFilter: unknown operator " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        String text = actual instanceof DynamicObject ? String.valueOf(((DynamicObject) actual).getPkValue()) : plain(actual);
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean inList(Object actual, List<Object> list) {
        for (Object o : list) {
            if (equalsValue(actual, o)) {
                return true;
            }
        }
        return false;
    }

    /** A collection or array value as a list, else null. */
    static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
            return out;
        }
        return null;
    }

    /** Equality as the host compares: ids for objects, numbers by value whatever their type, dates by time. */
    public static boolean equalsValue(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        return compareValues(a, b) == 0;
    }

    private static Object unwrap(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof QEmptyValue) {
            return null;
        }
        return v;
    }

    /** Orders two values: numbers numerically, dates by time, booleans as 1/0, else as text. Nulls first. */
    public static int compareValues(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return plain(a).compareTo(plain(b));
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String plain(Object v) {
        if (v instanceof Date) {
            String s = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- paths

    /**
     * The values a dotted path reaches from an object: an entry collection on the way fans out to each of its rows
     * (or the bound row, when its path is bound); a reference is read from its stored version.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, "", bound, out);
        return out;
    }

    private static void walk(Object cur, String[] parts, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        if (i == parts.length) {
            out.add(cur);
            return;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = stored((DynamicObject) cur);
        String name = parts[i];
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        Object v = o.values().containsKey(name) || !"id".equals(name) ? o.get(name) : o.getPkValue();
        if (v instanceof DynamicObjectCollection) {
            if (bound != null && bound.containsKey(path)) {
                walk(bound.get(path), parts, i + 1, path, bound, out);
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (i + 1 == parts.length) {
                // a multi-valued field compared as a whole: its base data ids (fbasedataid) or rows
                for (DynamicObject row : rows) {
                    Object base = row.values().get("fbasedataid");
                    out.add(base != null ? base : row);
                }
                if (rows.isEmpty()) {
                    out.add(null);
                }
                return;
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                Object base = row.values().get("fbasedataid");
                if (base instanceof DynamicObject && !row.values().containsKey(parts[i + 1])) {
                    walk(base, parts, i + 1, path, bound, out);
                } else {
                    walk(row, parts, i + 1, path, bound, out);
                }
            }
            return;
        }
        walk(v, parts, i + 1, path, bound, out);
    }

    /** The stored version of a referenced object, when the store has it; else the object itself. */
    public static DynamicObject stored(DynamicObject o) {
        Object id = o.getPkValue();
        if (id == null) {
            return o;
        }
        DynamicObject s = standin.Store.get(o.getDynamicObjectType().getName(), id);
        return s != null ? s : o;
    }
}
