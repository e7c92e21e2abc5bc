// Stand-in of the host platform: flat queries over the in-memory store (rows named by the field list).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Query.rows(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.rows(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.rows(entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.rows(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.rows(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Query.rows(entity, fields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : Query.load(entity, filters, orderBy, top)) {
            out.add(o.getPkValue());
        }
        return out;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = Query.rows(entity, fields, filters, orderBy, top);
        List<String> names = Query.fieldNames(fields);
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] vals = new Object[names.size()];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = r.values().get(names.get(i));
            }
            data.add(vals);
        }
        return DataSet.of(names.toArray(new String[0]), data);
    }
}
