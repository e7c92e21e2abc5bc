// Stand-in of the host platform: the column names and types of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names.clone();
        this.types = types.clone();
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public DataType[] getDataTypes() {
        return types.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    public String getFieldName(int i) {
        return names[i];
    }

    public DataType getDataType(int i) {
        return types[i];
    }

    /** The column's index by name (exact, else ignoring case); -1 when there is none. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(names);
    }
}
