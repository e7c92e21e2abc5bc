// Stand-in of the host platform: a business object, a property bag without a schema whose getters convert the stored value.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
        this.type.attach(this);
    }

    /** The object holding this one (an entry row's bill), or null. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The name of the index-th property of the type (the order getProperties() lists them). */
    private String nameAt(int index) {
        return type.getProperties().get(index).getName();
    }

    public Object get(int index) {
        return get(nameAt(index));
    }

    public void set(int index, Object value) {
        set(nameAt(index), value);
    }

    public int getInt(int index) {
        return getInt(nameAt(index));
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(nameAt(index));
    }

    /** A multi-language text: the stored one, or the stored text as one. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : getString(name));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values held, by property name (the stand-in's own view of the bag). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (name.isEmpty()) {
            throw FieldProp.unknownField(type.getName(), name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if ("id".equals(name)) {
            return values.get("id");
        }
        Object v = values.get(name);
        if (v == null && name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return v != null ? v : unset(name);
    }

    /**
     * An unset field reads as its kind gives it ("$meta" rows of the entity, for an entry row those of its entry or of
     * its bill); a collection or multi-language value is kept once read.
     */
    private Object unset(String name) {
        Object v = FieldProp.unsetValue(type.getName(), name);
        if (v == null && parent instanceof DynamicObject) {
            v = FieldProp.unsetValue(((DynamicObject) parent).getDynamicObjectType().getName(), name);
        }
        if (v instanceof DynamicObjectCollection || v instanceof ILocaleString) {
            set(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        if (name.isEmpty()) {
            throw FieldProp.unknownField(type.getName(), name);
        }
        values.put(name, value);
        type.propertyNames().add(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public long getLong(String name) {
        BigDecimal d = toBigDecimal(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = toBigDecimal(get(name));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name) != null ? values.get(name) : unset(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        set(name, rows);
        return rows;
    }

    /** A stored value as a BigDecimal: numbers, numeric strings and booleans convert, other values give zero. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** A stored value as a Date: a date, or a {@code yyyy-MM-dd[ HH:mm:ss]} string. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            if (s.length() > 10) {
                return new java.sql.Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime());
            }
            return s.isEmpty() ? null : new java.sql.Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
