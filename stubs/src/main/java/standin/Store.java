// Stand-in of the host platform: the in-memory business data store of one run, keyed by entity number.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();

    private Store() {
    }

    /** Empties the store: each run starts with a new one. */
    public static synchronized void reset() {
        DATA.clear();
    }

    public static synchronized Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored objects of an entity, in the order they were stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        return id == null ? null : table(entity).get(key(id));
    }

    /** Stores an object less the entry rows (or the bill) SQL deleted from their tk_ tables: a copy loaded before the delete does not bring them back. */
    public static synchronized void put(String entity, DynamicObject obj) {
        if (Tables.dropDeleted(entity, obj)) {
            table(entity).put(key(obj.getPkValue()), obj);
        }
    }

    public static synchronized boolean remove(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    /** Ids are kept as Long where they read as a number, so 1, 1L and "1" name the same object. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            try {
                return Long.parseLong(((String) id).trim());
            } catch (NumberFormatException e) {
                return id;
            }
        }
        return id;
    }
}
