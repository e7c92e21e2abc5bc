// Stand-in of the host platform: the run's SQL database, an in-memory H2 created from the project's schema.sql, or a
// fresh database on the MariaDB server that the setting standin.db names (a JDBC url), created from the same file.
package standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;

public final class Sql {
    private static final AtomicInteger RUN = new AtomicInteger();
    private static final AtomicInteger TEMP = new AtomicInteger();
    private static Connection connection;
    /** The DataSet's own temporary tables: the run's H2 database, or one of their own beside a MariaDB database. */
    private static Connection h2;
    /** The run's MariaDB database, or null on H2. */
    private static String mariadb;
    /** The MariaDB databases of the run: its own and those schema.sql makes (a schema is a database there). */
    private static final List<String> DATABASES = new ArrayList<>();

    private Sql() {
    }

    /** The run's database: created on first use with schema.sql (classpath, else the 001 module's file). */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                String url = System.getProperty("standin.db");
                connection = url == null ? h2() : DriverManager.getConnection(url);
                try (Statement st = connection.createStatement()) {
                    if (url != null) {
                        mariadb = "standin_" + Long.toString(System.nanoTime(), 36) + "_" + RUN.incrementAndGet();
                        DATABASES.add(mariadb);
                        st.execute("create database " + mariadb + " character set utf8mb4");
                        connection.setCatalog(mariadb);
                    }
                    for (String stmt : schema().split(";")) {
                        String plain = stmt.replaceAll("(?m)^\\s*--.*$", "").trim();
                        Matcher schema = Pattern.compile("(?i)create\\s+schema\\s+(\\w+)").matcher(plain);
                        if (url != null && schema.matches()) {
                            // another run's database of that name is a left-over: the run makes its own
                            DATABASES.add(schema.group(1));
                            st.execute("drop database if exists " + schema.group(1));
                        }
                        if (!plain.isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
                Tables.load(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Sql: cannot create the database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** The in-memory H2 database, with the functions of the host's SQL that H2 lacks. */
    private static Connection h2() throws SQLException {
        if (h2 == null) {
            h2 = DriverManager.getConnection("jdbc:h2:mem:standin" + RUN.incrementAndGet() + ";MODE=MySQL;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1");
            try (Statement st = h2.createStatement()) {
                for (String[] f : new String[][] {{"DATE_FORMAT", "dateFormat"}, {"PERIOD_DIFF", "periodDiff"},
                        {"DATEDIF", "datedif"}, {"TODECIMAL", "toDecimal"}, {"DATE_SUB", "dateSub"}}) {
                    st.execute("CREATE ALIAS IF NOT EXISTS " + f[0] + " FOR 'standin.Sql." + f[1] + "'");
                }
            }
        }
        return h2;
    }

    private static String schema() {
        try (InputStream in = Sql.class.getResourceAsStream("/schema.sql")) {
            if (in != null) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
            for (Path p : new Path[] {Paths.get("001_torvilix/src/main/resources/schema.sql"), Paths.get("../001_torvilix/src/main/resources/schema.sql")}) {
                if (Files.exists(p)) {
                    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                }
            }
            return "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Drops the database: the next use makes a new one. */
    public static synchronized void reset() {
        try {
            if (mariadb != null) {
                try (Statement st = connection.createStatement()) {
                    for (String db : DATABASES) {
                        st.execute("drop database if exists " + db);
                    }
                }
                connection.close();
            }
            if (h2 != null) {
                h2.close();
            }
        } catch (SQLException e) {
            // the in-memory database goes with it
        }
        connection = null;
        h2 = null;
        mariadb = null;
        DATABASES.clear();
        Tables.reset();
    }

    public static void execute(String sql) {
        update(sql, null);
    }

    /** Runs an insert/update/delete/DDL statement with parameters; the count of rows changed. */
    public static synchronized int update(String sql, Object[] params) {
        Connection c = connection();
        String s = dialect(sql, mariadb != null);
        List<Tables.Table> tables = Tables.named(s);
        try (PreparedStatement ps = c.prepareStatement(s)) {
            Tables.push(c, tables);
            bind(ps, params);
            ps.execute();
            int n = Math.max(ps.getUpdateCount(), 0);
            Tables.pull(c, tables);
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n  " + s, e);
        }
    }

    public static List<Map<String, Object>> query(String sql) {
        return query(sql, null);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        DataSet ds = queryDataSet(sql, params);
        String[] names = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] r : ds.remaining()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], r[i]);
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Runs a query; columns are named by their label as the SQL spells it. A MySQL-style select of a column not in
     * GROUP BY (accepted by the host's database) is retried with that column taken as ANY_VALUE.
     */
    public static synchronized DataSet queryDataSet(String sql, Object[] params) {
        Connection c = connection();
        return query(c, dialect(sql, mariadb != null), params);
    }

    /** A query of a temporary table that tempTable made (%T% names it), which it then drops. */
    public static synchronized DataSet tempQuery(String sql, String table) {
        try {
            return query(h2(), dialect(sql.replace("%T%", table), false), new Object[0]);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        } finally {
            try (Statement st = h2.createStatement()) {
                st.execute("drop table if exists " + table);
            } catch (SQLException e) {
                // the in-memory database goes at the run's end
            }
        }
    }

    private static DataSet query(Connection c, String sql, Object[] params) {
        String s = sql;
        for (int attempt = 0;; attempt++) {
            try (PreparedStatement ps = c.prepareStatement(s)) {
                if (attempt == 0) {
                    Tables.push(c, Tables.named(s));
                }
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    String[] names = new String[md.getColumnCount()];
                    for (int i = 0; i < names.length; i++) {
                        String label = md.getColumnLabel(i + 1);
                        String spelled = spelledAlias(s, label);
                        names[i] = spelled != null ? spelled : label.toLowerCase();
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] r = new Object[names.length];
                        for (int i = 0; i < r.length; i++) {
                            r[i] = value(rs.getObject(i + 1));
                        }
                        rows.add(r);
                    }
                    return DataSet.of(names, rows);
                }
            } catch (SQLException e) {
                String fixed = e.getErrorCode() == 90016 && attempt < 30 ? anyValue(s, e.getMessage()) : null;
                if (fixed == null || fixed.equals(s)) {
                    throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n  " + s, e);
                }
                s = fixed;
            }
        }
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Double || v instanceof Float) {
            v = new BigDecimal(v.toString());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            d = (d.scale() > 10 ? d.setScale(10, java.math.RoundingMode.HALF_UP) : d).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.entity.DynamicObject) {
                p = ((kd.bos.dataentity.entity.DynamicObject) p).getPkValue();
            }
            if (p instanceof Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    /**
     * The host's two SQL dialects in H2 terms (MySQL mode), or MariaDB's: SQL Server's isnull, convert, top; a
     * trailing ';'. On MariaDB a statement marked dialect, MySQL's, runs as written.
     */
    static String dialect(String sql, boolean mariadb) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (mariadb && s.startsWith("/*dialect*/")) {
            return s;
        }
        s = s.replaceAll("(?i)\\bisnull\\s*\\(", "COALESCE(");
        s = mariadb ? s : dateArithmetic(s);
        // PostgreSQL names an unnamed count(...) column "count"
        s = s.replaceAll("(?i)((?:\\bselect|,)\\s*)(count\\s*\\([^()]*\\))(\\s*)(?=,|\\bfrom\\b)", "$1$2 AS count$3");
        // a cast to DECIMAL with no precision keeps the fraction (PostgreSQL's numeric)
        s = s.replaceAll("(?i)\\bAS\\s+DECIMAL\\s*(?=\\))", "AS DECIMAL(38,10) ");
        s = s.replaceAll("(?i)\\bconvert\\s*\\(\\s*(datetime|date)\\s*,\\s*([^,()]+?)\\s*(,\\s*\\d+\\s*)?\\)", "CAST($2 AS " + (mariadb ? "DATETIME" : "TIMESTAMP") + ")");
        Matcher top = Pattern.compile("(?i)^(\\s*(?:/\\*.*?\\*/\\s*)?select\\s+)top\\s+(\\d+)\\s+(.*)$", Pattern.DOTALL).matcher(s);
        if (top.matches()) {
            s = top.group(1) + top.group(3) + " LIMIT " + top.group(2);
        }
        return s;
    }

    /** MySQL's date_sub(d, INTERVAL n UNIT) as a call of the function below: DATE_SUB(d, n, 'UNIT'). */
    private static String dateArithmetic(String s) {
        Matcher m = Pattern.compile("(?i)\\bdate_sub\\s*\\(").matcher(s);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (m.find(from)) {
            int depth = 0;
            int comma = -1;
            int end = -1;
            for (int i = m.end(); i < s.length() && end < 0; i++) {
                char ch = s.charAt(i);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')' && depth-- == 0) {
                    end = i;
                } else if (ch == ',' && depth == 0 && comma < 0) {
                    comma = i;
                }
            }
            Matcher iv = Pattern.compile("(?is)\\s*interval\\s+(.+?)\\s+(\\w+)\\s*").matcher(comma < 0 || end < 0 ? "" : s.substring(comma + 1, end));
            if (!iv.matches()) {
                out.append(s, from, m.end());
                from = m.end();
                continue;
            }
            out.append(s, from, m.start()).append("DATE_SUB(")
                    .append(dateArithmetic(s.substring(m.end(), comma))).append(", ").append(iv.group(1)).append(", '").append(iv.group(2).toUpperCase()).append("')");
            from = end + 1;
        }
        return out.append(s.substring(from)).toString();
    }

    /** The SQL with the select-list use of the column an H2 GROUP BY error names wrapped in ANY_VALUE. */
    private static String anyValue(String sql, String message) {
        Matcher m = Pattern.compile("(?i)Column \"([^\"]+)\" must be in the GROUP BY list").matcher(message);
        if (!m.find()) {
            return null;
        }
        String col = m.group(1);
        String name = col.contains(".") ? col.substring(col.lastIndexOf('.') + 1) : col;
        Matcher use = Pattern.compile("(?i)(?<![\\w.])((?:\\w+\\.)?" + Pattern.quote(name) + ")(?![\\w.(])(\\s*(?:,|as\\s|from\\b|\\w+\\s*,|\\w+\\s+from\\b)?)").matcher(sql);
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        while (use.find()) {
            String before = sql.substring(0, use.start()).toLowerCase().replaceAll("\\s", " ");
            int sel = before.lastIndexOf("select");
            int from = before.lastIndexOf(" from ");
            int group = before.lastIndexOf("group by");
            String lead = before.replaceAll("\\s+$", "");
            boolean inAggregate = Pattern.compile("(sum|avg|count|max|min|group_concat|any_value)\\s*\\(\\s*(distinct)?$").matcher(lead).find();
            if (sel > from && sel > group && !inAggregate) {
                String tail = use.group(2);
                String sinceSelect = before.substring(sel);
                boolean inCall = sinceSelect.length() - sinceSelect.replace("(", "").length()
                        > sinceSelect.length() - sinceSelect.replace(")", "").length();
                boolean bare = !inCall && (tail.trim().startsWith(",") || tail.trim().equalsIgnoreCase("from"));
                String bareName = use.group(1).contains(".") ? use.group(1).substring(use.group(1).indexOf('.') + 1) : use.group(1);
                use.appendReplacement(sb, Matcher.quoteReplacement("ANY_VALUE(" + use.group(1) + ")" + (bare ? " AS " + bareName : "") + tail));
                any = true;
            }
        }
        use.appendTail(sb);
        return any ? sb.toString() : null;
    }

    /** The name as the SQL spells it (an alias or column name matching the label whatever its case), or null. */
    public static String spelledAlias(String sql, String label) {
        Matcher m = Pattern.compile("(?i)(?<![\\w])" + Pattern.quote(label) + "(?![\\w])").matcher(sql);
        String found = null;
        while (m.find()) {
            found = m.group();
        }
        return found;
    }

    /** A temporary table holding rows under the given columns; its name. */
    public static synchronized String tempTable(String[] names, DataType[] types, List<Object[]> rows) {
        String table = "DS_TEMP_" + TEMP.incrementAndGet();
        StringBuilder ddl = new StringBuilder("create table " + table + " (");
        StringBuilder ins = new StringBuilder("insert into " + table + " values (");
        for (int i = 0; i < names.length; i++) {
            ddl.append(i == 0 ? "" : ", ").append('"').append(names[i].toUpperCase()).append("\" ").append(types[i].sqlType());
            ins.append(i == 0 ? "?" : ", ?");
        }
        try (Statement st = h2().createStatement()) {
            st.execute(ddl.append(')').toString());
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
        try (PreparedStatement ps = h2.prepareStatement(ins.append(')').toString())) {
            for (Object[] r : rows) {
                Object[] vals = new Object[names.length];
                for (int i = 0; i < vals.length; i++) {
                    Object v = r[i];
                    vals[i] = types[i] == DataType.AnyType && v != null ? v.toString() : v;
                }
                bind(ps, vals);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
        return table;
    }

    // ---------------------------------------------------------------- functions the host's SQL uses that H2 lacks

    /** MySQL's date_format with %Y %m %d %H %i %s, of a date, its text or its digits. */
    public static String dateFormat(String d, String fmt) {
        java.time.LocalDateTime t = mysqlDate(d);
        if (t == null || fmt == null) {
            return null;
        }
        String p = fmt.replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd").replace("%H", "HH").replace("%i", "mm").replace("%s", "ss");
        return new SimpleDateFormat(p).format(java.sql.Timestamp.valueOf(t));
    }

    /** A date as MySQL reads it from a date, its text, or its digits yyyyMMdd[HHmmss]; null when it does not read as one. */
    private static java.time.LocalDateTime mysqlDate(String d) {
        String digits = d == null ? "" : d.trim().replaceAll("\\D", "");
        if (digits.length() < 8) {
            return null;
        }
        return java.time.LocalDateTime.parse((digits + "000000").substring(0, 14), java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** MySQL's period_diff of two yyyyMM periods: months from the second to the first. */
    public static Integer periodDiff(String a, String b) {
        if (a == null || b == null) {
            return null;
        }
        int pa = Integer.parseInt(a.trim());
        int pb = Integer.parseInt(b.trim());
        return (pa / 100 * 12 + pa % 100) - (pb / 100 * 12 + pb % 100);
    }

    /** The host DataSet's DATEDIF(start, end, unit): whole days (D), months (M) or years (Y) from start to end. */
    public static Long datedif(java.sql.Timestamp start, java.sql.Timestamp end, String unit) {
        if (start == null || end == null) {
            return null;
        }
        java.time.LocalDate s = start.toLocalDateTime().toLocalDate();
        java.time.LocalDate e = end.toLocalDateTime().toLocalDate();
        String u = unit == null ? "D" : unit.toUpperCase();
        if (u.startsWith("M")) {
            return java.time.temporal.ChronoUnit.MONTHS.between(s, e);
        }
        if (u.startsWith("Y")) {
            return java.time.temporal.ChronoUnit.YEARS.between(s, e);
        }
        return java.time.temporal.ChronoUnit.DAYS.between(s, e);
    }

    /** MySQL's date_sub: the date (a date, its text, or its digits yyyyMMdd[HHmmss]) less n YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE or SECOND. */
    public static java.sql.Timestamp dateSub(String d, BigDecimal n, String unit) {
        java.time.LocalDateTime t = mysqlDate(d);
        if (t == null || n == null) {
            return null;
        }
        long k = -n.longValue();
        switch (unit) {
            case "YEAR": t = t.plusYears(k); break;
            case "QUARTER": t = t.plusMonths(3 * k); break;
            case "MONTH": t = t.plusMonths(k); break;
            case "WEEK": t = t.plusWeeks(k); break;
            case "DAY": t = t.plusDays(k); break;
            case "HOUR": t = t.plusHours(k); break;
            case "MINUTE": t = t.plusMinutes(k); break;
            default: t = t.plusSeconds(k); break;
        }
        return java.sql.Timestamp.valueOf(t);
    }

    public static BigDecimal toDecimal(BigDecimal v) {
        return v;
    }
}
