// Stand-in of the host platform: makes a RowMeta from column names and types.
package kd.bos.algo;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
