// Stand-in of the host platform: one row of a DataSet; getters convert the value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The values in column order (the stand-in's own view). */
    public Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Row: no field " + name + " in " + meta);
        }
        return values[i];
    }

    public String getString(String name) {
        return text(get(name));
    }

    public String getString(int i) {
        return text(get(i));
    }

    private static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicObject.toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int i) {
        return DynamicObject.toBigDecimal(get(i));
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : DynamicObject.toBigDecimal(v).longValue();
    }

    public Long getLong(int i) {
        Object v = get(i);
        return v == null ? null : DynamicObject.toBigDecimal(v).longValue();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : DynamicObject.toBigDecimal(v).intValue();
    }

    public Integer getInteger(int i) {
        Object v = get(i);
        return v == null ? null : DynamicObject.toBigDecimal(v).intValue();
    }

    public Date getDate(String name) {
        return DynamicObject.toDate(get(name));
    }

    public Date getDate(int i) {
        return DynamicObject.toDate(get(i));
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getFieldName(i)).append('=').append(standin.Out.fmt(values[i]));
        }
        return sb.append('}').toString();
    }
}
