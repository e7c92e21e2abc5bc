// Stand-in of the host platform: the data provider of a list: the stored objects of the listed entity that match
// the list's filters, in the list's order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /** Rows start .. start+limit-1 of the list (limit <= 0: all from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Query.load(entityId, qFilters.toArray(new QFilter[0]), orderByExpr, 0);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject o : all) {
            flat.addAll(listRows(o));
        }
        for (int i = Math.max(0, start); i < flat.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(flat.get(i));
        }
        return rows;
    }

    /**
     * The list rows of a stored object: its header values, and when it has entry rows, one list row per row of its
     * first non-empty entry with that row's values as "entry.field" (as a list showing entry fields does).
     */
    public static List<DynamicObject> listRows(DynamicObject o) {
        List<DynamicObject> out = new ArrayList<>();
        String entry = null;
        for (java.util.Map.Entry<String, Object> e : o.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !((DynamicObjectCollection) e.getValue()).isEmpty()) {
                entry = e.getKey();
                break;
            }
        }
        if (entry == null) {
            out.add(o);
            return out;
        }
        for (DynamicObject er : (DynamicObjectCollection) o.get(entry)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(o.getDynamicObjectType().getName()));
            for (java.util.Map.Entry<String, Object> e : o.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            for (java.util.Map.Entry<String, Object> e : er.values().entrySet()) {
                row.set(entry + "." + e.getKey(), e.getValue());
            }
            out.add(row);
        }
        return out;
    }

    public int getRealCount() {
        return Query.load(entityId, qFilters.toArray(new QFilter[0])).size();
    }
}
