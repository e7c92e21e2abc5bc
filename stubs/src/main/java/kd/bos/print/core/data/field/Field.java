// Stand-in of the host platform: a value of a print data row.
package kd.bos.print.core.data.field;

public abstract class Field {
    public abstract Object getValue();

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
