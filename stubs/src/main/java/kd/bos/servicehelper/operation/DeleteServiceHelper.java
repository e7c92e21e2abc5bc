// Stand-in of the host platform: removes business objects from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Query.delete(entity, filters);
    }

    public static void delete(String entity, Object[] pks) {
        Query.deleteIds(entity, pks == null ? Arrays.asList() : Arrays.asList(pks));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        delete(type.getName(), pks);
    }
}
