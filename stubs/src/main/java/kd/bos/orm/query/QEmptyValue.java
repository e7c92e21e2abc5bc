// Stand-in of the host platform: the value of a QFilter whose operator takes none (is null / is not null).
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
