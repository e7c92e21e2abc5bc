// Stand-in of the host platform: the store's query engine (filters, field lists with paths and aliases, entry rows, copies).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored objects of an entity that every filter matches (the stored objects themselves). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        QFilter.check(entity, filters);
        List<DynamicObject> out = new ArrayList<>();
        // A load from the host's database gives new objects. This stub returns the instances held
        // in the store, so a caller that changes them changes the stored data at once, without a
        // save.
        for (DynamicObject o : Store.all(entity)) {
            if (QFilter.matchAll(filters, o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** As {@link #load(String, QFilter[])}, sorted by an order-by text ("f1 desc, f2") and cut to top rows (top <= 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = load(entity, filters);
        final List<String[]> order = parseOrder(orderBy);
        if (!order.isEmpty()) {
            Collections.sort(list, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    for (String[] o : order) {
                        int c = QFilter.compareValues(first(a, o[0], null), first(b, o[0], null));
                        if (c != 0) {
                            return o[1] != null ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        return top > 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
    }

    /** Deep copies of objects as a load returns them: entries copied, references read afresh from the store. */
    public static DynamicObject[] copies(List<DynamicObject> objs) {
        DynamicObject[] out = new DynamicObject[objs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = copy(objs.get(i));
        }
        return out;
    }

    public static DynamicObject copy(DynamicObject o) {
        return copy(o, 0);
    }

    private static DynamicObject copy(DynamicObject o, int depth) {
        if (o == null) {
            return null;
        }
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    rows.add(copy(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = QFilter.stored((DynamicObject) v);
                v = depth < 2 ? copy(ref, depth + 1) : ref;
            } else if (v instanceof java.util.Date) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            c.set(e.getKey(), v);
        }
        return c;
    }

    // ---------------------------------------------------------------- saving

    /** Writes objects to the store under their type's entity (a new id for a new object), prints each; returns them. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objs) {
            if (o == null) {
                throw new NullPointerException("a null object in the objects to save");
            }
            if (isNewId(o.getPkValue())) {
                o.set("id", ID.genLongId());
            }
            giveRowIds(o);
            String entity = o.getDynamicObjectType().getName();
            Store.put(entity, copy(o));
            Out.print("saved", entity + " " + o.getPkValue() + " " + Out.fmt(o));
        }
        return objs;
    }

    private static void giveRowIds(DynamicObject o) {
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isNewId(row.getPkValue()) && !row.values().containsKey("fbasedataid")) {
                        row.set("id", ID.genLongId());
                    }
                    if (row.values().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    giveRowIds(row);
                }
            }
        }
    }

    static boolean isNewId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** Removes the stored objects of an entity that the filters match; prints and counts them. */
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : load(entity, filters)) {
            ids.add(o.getPkValue());
        }
        return deleteIds(entity, ids);
    }

    public static int deleteIds(String entity, List<Object> ids) {
        int n = 0;
        for (Object id : ids) {
            if (Store.remove(entity, id)) {
                n++;
                Out.print("deleted", entity + " " + id);
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- flat queries

    /** One field of a field list: its path and the name the row gives it. */
    private static final class Field {
        final String path;
        final String name;

        Field(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static List<Field> parseFields(String entity, String text) {
        List<Field> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        for (String part : text.split(",")) {
            String s = part.trim();
            if (s.isEmpty() && entity != null) {
                throw kd.bos.entity.property.FieldProp.unknownField(entity, s);
            }
            if (s.isEmpty()) {
                continue;
            }
            String[] t = s.split("\\s+");
            if (t.length >= 3 && "as".equalsIgnoreCase(t[t.length - 2])) {
                out.add(new Field(t[0], t[t.length - 1]));
            } else if (t.length == 2) {
                out.add(new Field(t[0], t[1]));
            } else {
                out.add(new Field(t[0], t[0]));
            }
        }
        return out;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t.length == 0 || t[0].isEmpty()) {
                continue;
            }
            boolean desc = t.length > 1 && "desc".equalsIgnoreCase(t[1]);
            out.add(new String[] {t[0], desc ? "desc" : null});
        }
        return out;
    }

    /**
     * The host's flat query: one row per stored object matching the filters, or per entry row when a field (or
     * the filter) reaches into an entry that a field selects; row properties are named by the field text or alias.
     */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        final List<Field> fs = parseFields(entity, fields);
        QFilter.check(entity, filters);
        List<Object[]> found = new ArrayList<>(); // {object, bound rows}
        for (DynamicObject o : Store.all(entity)) {
            List<Field> own = expandStars(o, fs);
            Set<String> collPaths = new LinkedHashSet<>();
            for (Field f : own) {
                collectionPaths(o, f.path, collPaths);
            }
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new LinkedHashMap<String, DynamicObject>());
            for (String p : collPaths) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    Object coll = one(o, p, ctx);
                    if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
                        for (DynamicObject row : (DynamicObjectCollection) coll) {
                            Map<String, DynamicObject> m = new LinkedHashMap<>(ctx);
                            m.put(p, row);
                            next.add(m);
                        }
                    } else {
                        Map<String, DynamicObject> m = new LinkedHashMap<>(ctx);
                        m.put(p, new DynamicObject(new DynamicObjectType(p)));
                        next.add(m);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> ctx : contexts) {
                if (QFilter.matchAll(filters, o, ctx)) {
                    found.add(new Object[] {o, ctx, own});
                }
            }
        }
        final List<String[]> order = parseOrder(orderBy);
        if (!order.isEmpty()) {
            Collections.sort(found, new Comparator<Object[]>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object[] a, Object[] b) {
                    for (String[] ord : order) {
                        String path = pathOf(fs, ord[0]);
                        int c = QFilter.compareValues(first((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]),
                                first((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]));
                        if (c != 0) {
                            return ord[1] != null ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) f[1];
            @SuppressWarnings("unchecked")
            List<Field> own = (List<Field>) f[2];
            DynamicObject row = new DynamicObject(rowType);
            for (Field fd : own) {
                Object v = first((DynamicObject) f[0], fd.path, ctx);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof DynamicObjectCollection) {
                    v = null;
                }
                row.set(fd.name, v);
            }
            out.add(row);
        }
        return out;
    }

    /** The field names of a field list, in order (for a DataSet's columns). */
    public static List<String> fieldNames(String fields) {
        List<String> out = new ArrayList<>();
        for (Field f : parseFields(null, fields)) {
            out.add(f.name);
        }
        return out;
    }

    private static String pathOf(List<Field> fs, String name) {
        for (Field f : fs) {
            if (f.name.equals(name)) {
                return f.path;
            }
        }
        return name;
    }

    /** "x.*" and "*" stand for every property the object (or the first row of entry x) holds. */
    private static List<Field> expandStars(DynamicObject o, List<Field> fs) {
        boolean any = false;
        for (Field f : fs) {
            any |= f.path.endsWith("*");
        }
        if (!any) {
            return fs;
        }
        List<Field> out = new ArrayList<>();
        for (Field f : fs) {
            if (!f.path.endsWith("*")) {
                out.add(f);
                continue;
            }
            String prefix = f.path.length() > 1 ? f.path.substring(0, f.path.length() - 2) : "";
            Object holder = prefix.isEmpty() ? o : one(o, prefix, Collections.<String, DynamicObject>emptyMap());
            if (holder instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) holder;
                holder = rows.isEmpty() ? null : rows.get(0);
            }
            if (holder instanceof DynamicObject) {
                for (String k : ((DynamicObject) holder).values().keySet()) {
                    String p = prefix.isEmpty() ? k : prefix + "." + k;
                    out.add(new Field(p, p));
                }
            }
        }
        return out;
    }

    /** Adds each prefix of the path that holds an entry collection on this object (outer entries first). */
    private static void collectionPaths(DynamicObject o, String path, Set<String> out) {
        String[] parts = path.split("\\.");
        Object cur = o;
        String prefix = "";
        for (int i = 0; i < parts.length - 1; i++) {
            if (cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(cur instanceof DynamicObject)) {
                return;
            }
            cur = QFilter.stored((DynamicObject) cur).get(parts[i]);
            prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
            if (cur instanceof DynamicObjectCollection) {
                out.add(prefix);
            }
        }
    }

    /** The one value a path reaches, entry rows taken from the bound ones (the raw collection at the path's end). */
    private static Object one(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        String[] parts = path.split("\\.");
        Object cur = o;
        String prefix = "";
        for (String part : parts) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = QFilter.stored((DynamicObject) cur).get(part);
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            if (cur instanceof DynamicObjectCollection && bound.containsKey(prefix)) {
                cur = bound.get(prefix);
            }
        }
        return cur;
    }

    /** The first value a path reaches (entry rows bound as given). */
    public static Object first(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        List<Object> vals = QFilter.resolve(o, path, bound == null ? Collections.<String, DynamicObject>emptyMap() : bound);
        return vals.isEmpty() ? null : vals.get(0);
    }
}
