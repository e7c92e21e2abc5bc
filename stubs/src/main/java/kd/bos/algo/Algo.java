// Stand-in of the host platform: the factory of in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSet createDataSet(Input input) {
        return new DataSet(input.getRowMeta(), input.rows());
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    @Override
    public String toString() {
        return key;
    }
}
