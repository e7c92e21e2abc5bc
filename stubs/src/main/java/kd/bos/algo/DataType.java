// Stand-in of the host platform: the type of a DataSet column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECFLOAT");
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType DateType = new DataType("Date", "TIMESTAMP");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE PRECISION");
    public static final DataType AnyType = new DataType("Any", "VARCHAR");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** The H2 column type that holds values of this type (the stand-in runs DataSet SQL on H2). */
    public String sqlType() {
        return sqlType;
    }

    /** The type of a value (AnyType for null or an unknown kind). */
    public static DataType of(Object v) {
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return BigDecimalType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short) {
            return IntegerType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof String) {
            return StringType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
