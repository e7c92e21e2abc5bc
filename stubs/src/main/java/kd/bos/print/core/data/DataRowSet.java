// Stand-in of the host platform: one row of print data (field name -> value).
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String name, Field value) {
        fields.put(name, value);
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
