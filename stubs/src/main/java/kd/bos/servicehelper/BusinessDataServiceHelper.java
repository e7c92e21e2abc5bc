// Stand-in of the host platform: loads business objects (copies) from the in-memory store and makes new ones.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        o.set("id", 0L);
        return o;
    }

    /** The stored object with that id; the host fails when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get(entity, pk);
        if (o == null) {
            throw new IllegalStateException("loadSingle: no " + entity + " with id " + pk);
        }
        return Query.copy(o);
    }

    /**
     * The field list is ignored here, as in every overload below that takes one, so all properties
     * of the stored object come back; the host loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters);
        return found.isEmpty() ? null : Query.copy(found.get(0));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    /** The stored object with that id, or null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject o = Store.get(entity, pk);
        return o == null ? null : Query.copy(o);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Query.copies(Query.load(entity, filters));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.copies(Query.load(entity, filters, orderBy, -1));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.copies(Query.load(entity, filters, orderBy, top));
    }

    /** The stored objects with those ids, in the order given (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = Store.get(type.getName(), pk);
                if (o != null) {
                    found.add(o);
                }
            }
        }
        return Query.copies(found);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, type)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, new DynamicObjectType(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, fields, filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
