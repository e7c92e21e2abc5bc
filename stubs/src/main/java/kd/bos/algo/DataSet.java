// Stand-in of the host platform: a list of rows with their RowMeta, read once front to back; SQL-like steps run on H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import standin.Sql;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet from column names and rows; each column's type is that of its first non-null value. */
    public static DataSet of(String[] names, List<Object[]> rows) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    types[i] = DataType.of(r[i]);
                    break;
                }
            }
        }
        return new DataSet(new RowMeta(names, types), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet (the stand-in's own view). */
    public List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException("DataSet: no more rows");
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * This stub ignores field and distinct and returns the number of unread rows, duplicates
     * included. On the platform, distinct true counts each value of the field once.
     */
    public int count(String field, boolean distinct) {
        return remaining().size();
    }

    public DataSet copy() {
        return new DataSet(meta, remaining());
    }

    /** This DataSet's rows followed by the other's, under this one's columns (matched by position). */
    public DataSet union(DataSet other) {
        List<Object[]> all = remaining();
        all.addAll(other.remaining());
        pos = rows.size();
        other.close();
        return new DataSet(meta, all);
    }

    public DataSet union(DataSet[] others) {
        DataSet out = this;
        for (DataSet d : others) {
            out = out.union(d);
        }
        return out;
    }

    /** The rows the condition holds for (an empty condition keeps all); the condition is SQL, run on H2. */
    public DataSet filter(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            return copyAndConsume();
        }
        return runSql("select * from %T% where " + rewrite(expr), true);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    /** The named columns only. */
    public DataSet select(String[] fields) {
        int[] idx = new int[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i].trim());
            if (idx[i] < 0) {
                throw new IllegalArgumentException("DataSet.select: no field " + fields[i] + " in " + meta);
            }
            types[i] = meta.getDataType(idx[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] v = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                v[i] = r[idx[i]];
            }
            out.add(v);
        }
        pos = rows.size();
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].trim();
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** A select list ("a, b as c, (x/y*100) d"), run on H2 over these rows. */
    public DataSet select(String exprs) {
        return runSql("select " + rewrite(exprs) + " from %T%", false);
    }

    /** SQL over these rows with no FROM clause ("select ... where ... group by ..."), run on H2. */
    public DataSet executeSql(String sql) {
        String s = rewrite(sql);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s(where|group\\s+by|order\\s+by|having)\\s").matcher(s);
        if (m.find()) {
            s = s.substring(0, m.start()) + " from %T% " + s.substring(m.start());
        } else {
            s = s + " from %T%";
        }
        return runSql(s, false);
    }

    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            boolean seen = false;
            for (Object[] o : out) {
                seen |= sameRow(o, r);
            }
            if (!seen) {
                out.add(r);
            }
        }
        pos = rows.size();
        return new DataSet(meta, out);
    }

    /** Sorted by "field [asc|desc]" items. */
    public DataSet orderBy(final String[] fields) {
        List<Object[]> out = remaining();
        pos = rows.size();
        out.sort((a, b) -> {
            for (String f : fields) {
                String[] t = f.trim().split("\\s+");
                int i = meta.getFieldIndex(t[0]);
                int c = QFilter.compareValues(a[i], b[i]);
                if (c != 0) {
                    return t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> out = remaining();
        pos = rows.size();
        return new DataSet(meta, new ArrayList<>(out.subList(0, Math.min(n, out.size()))));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        GroupbyDataSet g = new GroupbyDataSet(meta, remaining(), fields == null ? new String[0] : fields);
        pos = rows.size();
        return g;
    }

    private DataSet copyAndConsume() {
        DataSet d = copy();
        pos = rows.size();
        return d;
    }

    private static boolean sameRow(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!QFilter.equalsValue(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /** The host's DataSet functions in H2 terms: DATEDIF(a, b, D) and decimal(x). */
    private static String rewrite(String expr) {
        String s = expr.replaceAll("(?i)DATEDIF\\s*\\(([^,()]+(?:\\([^()]*\\))?\\s*),([^,()]+(?:\\([^()]*\\))?\\s*),\\s*(\\w+)\\s*\\)", "DATEDIF($1,$2,'$3')");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?<![\\w.])decimal\\s*\\(").matcher(s);
        while (m.find()) {
            int depth = 1;
            int i = m.end();
            while (i < s.length() && depth > 0) {
                char c = s.charAt(i++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            s = s.substring(0, m.start()) + "CAST(" + s.substring(m.end(), i - 1) + " AS NUMERIC(38,10))" + s.substring(i);
            m = java.util.regex.Pattern.compile("(?i)(?<![\\w.])decimal\\s*\\(").matcher(s);
        }
        return s;
    }

    /** Runs a statement on a temporary H2 table that holds these rows (%T% names it); columns keep their names. */
    private DataSet runSql(String sql, boolean keepMeta) {
        List<Object[]> data = remaining();
        pos = rows.size();
        String[] names = meta.getFieldNames();
        DataSet out = Sql.tempQuery(sql, Sql.tempTable(names, meta.getDataTypes(), data));
        if (keepMeta) {
            return new DataSet(meta, out.remaining());
        }
        // H2 gives unquoted names in upper case: take the names back as this DataSet spells them
        String[] outNames = out.getRowMeta().getFieldNames();
        for (int i = 0; i < outNames.length; i++) {
            int k = meta.getFieldIndex(outNames[i]);
            if (k >= 0) {
                outNames[i] = names[k];
            } else {
                String alias = Sql.spelledAlias(sql, outNames[i]);
                outNames[i] = alias != null ? alias : outNames[i];
            }
        }
        return new DataSet(new RowMeta(outNames, out.getRowMeta().getDataTypes()), out.remaining());
    }

    @Override
    public String toString() {
        return meta + " x " + (rows.size() - pos);
    }

    /** The rows grouped by some columns, with the aggregates asked for. */
    public static class GroupbyDataSet {
        private final RowMeta meta;
        private final List<Object[]> rows;
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>(); // {function, field, alias}

        GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keys) {
            this.meta = meta;
            this.rows = rows;
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias);
        }

        public GroupbyDataSet count() {
            return add("count", null, "count");
        }

        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        public GroupbyDataSet min(String field) {
            return add("min", field, field);
        }

        private GroupbyDataSet add(String fn, String field, String alias) {
            aggs.add(new String[] {fn, field, alias});
            return this;
        }

        public DataSet finish() {
            RowMeta m = meta;
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = m.getFieldIndex(keys[i]);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> key = new ArrayList<>();
                for (int k : keyIdx) {
                    Object v = r[k];
                    key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
                }
                Object[] acc = groups.get(key);
                if (acc == null) {
                    acc = new Object[keys.length + aggs.size()];
                    for (int i = 0; i < keys.length; i++) {
                        acc[i] = r[keyIdx[i]];
                    }
                    groups.put(key, acc);
                }
                for (int a = 0; a < aggs.size(); a++) {
                    String[] ag = aggs.get(a);
                    int slot = keys.length + a;
                    Object v = ag[1] == null ? null : r[m.getFieldIndex(ag[1])];
                    switch (ag[0]) {
                        case "sum":
                            if (v != null) {
                                BigDecimal cur = acc[slot] == null ? BigDecimal.ZERO : (BigDecimal) acc[slot];
                                acc[slot] = cur.add(kd.bos.dataentity.entity.DynamicObject.toBigDecimal(v));
                            }
                            break;
                        case "count":
                            acc[slot] = (acc[slot] == null ? 0L : (Long) acc[slot]) + 1L;
                            break;
                        case "max":
                            if (v != null && (acc[slot] == null || QFilter.compareValues(v, acc[slot]) > 0)) {
                                acc[slot] = v;
                            }
                            break;
                        default:
                            if (v != null && (acc[slot] == null || QFilter.compareValues(v, acc[slot]) < 0)) {
                                acc[slot] = v;
                            }
                    }
                }
            }
            String[] names = new String[keys.length + aggs.size()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < keys.length; i++) {
                names[i] = keys[i];
                types[i] = keyIdx[i] >= 0 ? m.getDataType(keyIdx[i]) : DataType.AnyType;
            }
            for (int a = 0; a < aggs.size(); a++) {
                String[] ag = aggs.get(a);
                names[keys.length + a] = ag[2];
                types[keys.length + a] = "sum".equals(ag[0]) ? DataType.BigDecimalType : "count".equals(ag[0]) ? DataType.LongType
                        : m.getDataType(m.getFieldIndex(ag[1]));
            }
            return new DataSet(new RowMeta(names, types), new ArrayList<>(groups.values()));
        }

        @Override
        public String toString() {
            return Arrays.toString(keys) + " " + aggs.size();
        }
    }
}
