// Stand-in of the host platform: raw SQL, handed on to the run's H2 database (standin.Sql).
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.Sql;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Sql.queryDataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.queryDataSet(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static int update(DBRoute route, String sql) {
        return Sql.update(sql, null);
    }
}
