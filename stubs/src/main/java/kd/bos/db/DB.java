// Stand-in of the host platform: raw SQL, handed on to the run's H2 database (standin.Sql).
package kd.bos.db;

import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.Sql;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return refused(() -> Sql.queryDataSet(sql, null));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return refused(() -> Sql.queryDataSet(sql, params));
    }

    public static boolean execute(DBRoute route, String sql) {
        refused(() -> Sql.update(sql, null));
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        refused(() -> Sql.update(sql, params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return refused(() -> Sql.update(sql, params));
    }

    public static int update(DBRoute route, String sql) {
        return refused(() -> Sql.update(sql, null));
    }

    /** A statement the database refuses reaches the caller as the host's runtime exception (an error box). */
    private static <T> T refused(Supplier<T> run) {
        try {
            return run.get();
        } catch (IllegalStateException e) {
            if (!(e.getCause() instanceof java.sql.SQLException)) {
                throw e;
            }
            throw new KDException(e.getCause(), new ErrorCode("bos.db.sql", "%s"), e.getMessage());
        }
    }
}
