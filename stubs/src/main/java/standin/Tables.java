// Stand-in of the host platform: the store's bills and entry rows and the tk_ tables of schema.sql are one database.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/*
 * A table tk_<key> with a fid column (and no fpkid) holds the bills of entity <key>, or with fentryid the rows of
 * entry <key> (fid: the bill). Its columns fid, fentryid, fbillno, fbillstatus and fk_<field> hold id, the row id,
 * billno, billstatus and <field>; other columns are left alone. Each table keeps the rows last seen on both sides:
 * before a statement names a table, what the store changed since is written to it; after a statement that writes
 * it, what the table changed since is written to the store.
 */
final class Tables {
    private static final Map<String, Table> TABLES = new HashMap<>();
    /** Ids of the bills and entry rows a statement deleted, per entity or entry: a later save of a copy loaded before does not bring them back. */
    private static final Map<String, Set<Object>> DELETED = new HashMap<>();
    private static final Pattern NAME = Pattern.compile("(?i)\\btk_\\w+");

    static final class Table {
        final String name;
        final String key;
        final boolean entry;
        final Map<String, Integer> cols = new LinkedHashMap<>();
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();

        Table(String name, boolean entry) {
            this.name = name;
            this.key = name.substring(3);
            this.entry = entry;
        }

        String idCol() {
            return entry ? "fentryid" : "fid";
        }
    }

    private Tables() {
    }

    static synchronized void reset() {
        TABLES.clear();
        DELETED.clear();
    }

    /** Reads the tk_ tables in the naming from the new database (H2's or MariaDB's). */
    static synchronized void load(Connection c) throws SQLException {
        Map<String, Map<String, Integer>> found = new LinkedHashMap<>();
        boolean upper = c.getMetaData().storesUpperCaseIdentifiers();
        try (ResultSet rs = c.getMetaData().getColumns(c.getCatalog(), c.getSchema(), upper ? "TK\\_%" : "tk\\_%", null)) {
            while (rs.next()) {
                found.computeIfAbsent(rs.getString("TABLE_NAME").toLowerCase(), k -> new LinkedHashMap<>())
                        .put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
            }
        }
        for (Map.Entry<String, Map<String, Integer>> e : found.entrySet()) {
            Map<String, Integer> cols = e.getValue();
            if (!cols.containsKey("fid") || cols.containsKey("fpkid")) {
                continue;
            }
            Table t = new Table(e.getKey(), cols.containsKey("fentryid"));
            for (Map.Entry<String, Integer> col : cols.entrySet()) {
                String n = col.getKey();
                if (n.equals("fid") || n.equals("fentryid") || n.equals("fbillno") || n.equals("fbillstatus") || n.startsWith("fk_")) {
                    t.cols.put(n, col.getValue());
                }
            }
            TABLES.put(t.name, t);
        }
    }

    /** The tables of the naming that a statement names. */
    static synchronized List<Table> named(String sql) {
        List<Table> out = new ArrayList<>();
        Matcher m = NAME.matcher(sql);
        while (m.find()) {
            Table t = TABLES.get(m.group().toLowerCase());
            if (t != null && !out.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- store -> table

    /** Writes to each table the rows the store added, changed or removed since the table was last seen. */
    static synchronized void push(Connection c, List<Table> tables) throws SQLException {
        for (Table t : tables) {
            Map<Object, Map<String, Object>> now = fromStore(t);
            for (Object id : t.rows.keySet()) {
                if (!now.containsKey(id)) {
                    run(c, "delete from " + t.name + " where " + t.idCol() + " = ?", id);
                }
            }
            for (Map.Entry<Object, Map<String, Object>> e : now.entrySet()) {
                Map<String, Object> row = e.getValue();
                if (!same(row, t.rows.get(e.getKey()))) {
                    List<Object> vals = new ArrayList<>(row.values());
                    vals.add(e.getKey());
                    String set = String.join(" = ?, ", row.keySet()) + " = ?";
                    if (run(c, "update " + t.name + " set " + set + " where " + t.idCol() + " = ?", vals.toArray()) == 0) {
                        String marks = String.join(", ", Collections.nCopies(row.size(), "?"));
                        run(c, "insert into " + t.name + " (" + String.join(", ", row.keySet()) + ") values (" + marks + ")", row.values().toArray());
                    }
                }
            }
            t.rows = now;
        }
    }

    private static Map<Object, Map<String, Object>> fromStore(Table t) {
        Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            if (!t.entry && !entity.equals(t.key)) {
                continue;
            }
            for (DynamicObject o : Store.all(entity)) {
                Object v = t.entry ? o.values().get(t.key) : o;
                if (v instanceof DynamicObject && o.getPkValue() != null) {
                    out.put(Store.key(o.getPkValue()), row(t, o, o));
                } else if (v instanceof DynamicObjectCollection && o.getPkValue() != null) {
                    for (DynamicObject r : (DynamicObjectCollection) v) {
                        if (r.getPkValue() != null) {
                            out.put(Store.key(r.getPkValue()), row(t, o, r));
                        }
                    }
                }
            }
        }
        out.values().removeIf(r -> r.get(t.idCol()) == null);
        return out;
    }

    private static Map<String, Object> row(Table t, DynamicObject bill, DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> col : t.cols.entrySet()) {
            Object v = col.getKey().equals("fid") ? bill.getPkValue() : o.values().get(property(col.getKey()));
            row.put(col.getKey(), sqlValue(v, col.getValue()));
        }
        return row;
    }

    private static String property(String col) {
        switch (col) {
            case "fid":
            case "fentryid":
                return "id";
            case "fbillno":
                return "billno";
            case "fbillstatus":
                return "billstatus";
            default:
                return col.substring(3);
        }
    }

    /** A store value as its column holds it (a reference as its id); null where it does not convert. */
    private static Object sqlValue(Object v, int type) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof DynamicObjectCollection) {
            return null;
        }
        String num = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString().trim();
        try {
            switch (type) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    long n = new BigDecimal(num).longValueExact();
                    return type == Types.BIGINT ? (Object) n : (Object) (int) n;
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.REAL:
                case Types.FLOAT:
                    BigDecimal dec = new BigDecimal(num).stripTrailingZeros();
                    return dec.scale() < 0 ? dec.setScale(0) : dec;
                case Types.TIMESTAMP:
                case Types.DATE:
                    Date d = DynamicObject.toDate(v);
                    return d == null ? null : new Timestamp(d.getTime());
                default:
                    if (v instanceof Boolean) {
                        return num;
                    }
                    if (v instanceof Date) {
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                    }
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- table -> store

    /** Writes to the store the rows a statement added to, changed in or deleted from each table. */
    static synchronized void pull(Connection c, List<Table> tables) throws SQLException {
        for (Table t : tables) {
            Map<Object, Map<String, Object>> now = new LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement("select " + String.join(", ", t.cols.keySet()) + " from " + t.name);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<String, Integer> col : t.cols.entrySet()) {
                        row.put(col.getKey(), sqlValue(rs.getObject(col.getKey()), col.getValue()));
                    }
                    if (row.get(t.idCol()) != null) {
                        now.put(Store.key(row.get(t.idCol())), row);
                    }
                }
            }
            Map<Object, Map<String, Object>> kept = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> e : t.rows.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    remove(t, e.getKey(), e.getValue().get("fid"));
                }
            }
            for (Map.Entry<Object, Map<String, Object>> e : now.entrySet()) {
                Map<String, Object> old = t.rows.get(e.getKey());
                DynamicObject target = old != null ? find(t, e.getKey(), old.get("fid")) : mirror(t, e.getKey(), e.getValue().get("fid"));
                if (target == null) {
                    continue;
                }
                for (Map.Entry<String, Object> col : e.getValue().entrySet()) {
                    boolean changed = old == null ? col.getValue() != null : !same(col.getValue(), old.get(col.getKey()));
                    if (changed && !col.getKey().equals("fid") && !col.getKey().equals("fentryid")) {
                        set(target, property(col.getKey()), col.getValue());
                    }
                }
                kept.put(e.getKey(), e.getValue());
            }
            t.rows = kept;
        }
    }

    /** The store object or entry row of a table row (null when the store has none). */
    private static DynamicObject find(Table t, Object id, Object fid) {
        if (!t.entry) {
            return Store.entities().contains(t.key) ? Store.get(t.key, id) : null;
        }
        DynamicObject bill = owner(t, fid);
        if (bill != null) {
            for (DynamicObject r : bill.getDynamicObjectCollection(t.key)) {
                if (id.equals(Store.key(r.getPkValue()))) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The store object or entry row for a row new to the table, made when the store has none; null when no bill holds the entry. */
    private static DynamicObject mirror(Table t, Object id, Object fid) {
        DELETED.getOrDefault(t.key, new HashSet<>()).remove(id);
        DynamicObject found = find(t, id, fid);
        if (found != null) {
            return found;
        }
        DynamicObject bill = t.entry ? owner(t, fid) : null;
        if (t.entry && bill == null) {
            return null;
        }
        DynamicObject o = t.entry ? bill.getDynamicObjectCollection(t.key).addNew() : new DynamicObject(new DynamicObjectType(t.key));
        o.set("id", id);
        if (!t.entry) {
            Store.put(t.key, o);
        }
        return o;
    }

    /** The stored bill with that id that holds the entry, or of the entity whose bills hold it. */
    private static DynamicObject owner(Table t, Object fid) {
        String holder = null;
        for (String entity : Store.entities()) {
            for (DynamicObject o : Store.all(entity)) {
                if (o.values().get(t.key) instanceof DynamicObjectCollection) {
                    if (fid != null && Store.key(fid).equals(Store.key(o.getPkValue()))) {
                        return o;
                    }
                    holder = holder == null ? entity : holder;
                }
            }
        }
        return holder == null || fid == null ? null : Store.get(holder, fid);
    }

    private static void remove(Table t, Object id, Object fid) {
        DELETED.computeIfAbsent(t.key, k -> new HashSet<>()).add(id);
        if (!t.entry) {
            Store.remove(t.key, id);
            return;
        }
        DynamicObject bill = owner(t, fid);
        if (bill != null) {
            bill.getDynamicObjectCollection(t.key).removeIf(r -> id.equals(Store.key(r.getPkValue())));
        }
    }

    /** Sets a column's value on the store object: an id on a reference field as the stored object it names. */
    private static void set(DynamicObject o, String prop, Object v) {
        Object cur = o.values().get(prop);
        if (cur instanceof DynamicObject && v != null) {
            String entity = ((DynamicObject) cur).getDynamicObjectType().getName();
            DynamicObject ref = Store.entities().contains(entity) ? Store.get(entity, v) : null;
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(entity));
                ref.set("id", v);
            }
            v = ref;
        }
        o.set(prop, v);
    }

    /** Drops from an object to be stored the entry rows a statement deleted; false when the object itself was deleted. */
    static synchronized boolean dropDeleted(String entity, DynamicObject o) {
        if (DELETED.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Set<Object> gone = DELETED.get(e.getKey());
            if (gone != null && e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).removeIf(r -> r.getPkValue() != null && gone.contains(Store.key(r.getPkValue())));
            }
        }
        return o.getPkValue() == null || !DELETED.getOrDefault(entity, new HashSet<>()).contains(Store.key(o.getPkValue()));
    }

    // ----------------------------------------------------------------

    private static int run(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    private static boolean same(Map<String, Object> a, Map<String, Object> b) {
        if (b == null) {
            return false;
        }
        for (Map.Entry<String, Object> e : a.entrySet()) {
            if (!same(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }
}
