// Stand-in of the host platform: one filter value of a report query (a field of the report's filter panel).
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getString() {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public Date getDate() {
        return DynamicObject.toDate(value);
    }

    public DynamicObject getDynamicObject() {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public int getInt() {
        return DynamicObject.toBigDecimal(value).intValue();
    }

    public long getLong() {
        return DynamicObject.toBigDecimal(value).longValue();
    }

    public BigDecimal getBigDecimal() {
        return DynamicObject.toBigDecimal(value);
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
