// Stand-in of the host platform: the workflow task service (task-center queries over the stored tasks).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.FlowRecord;
import standin.Store;

/**
 * Task-center data: the stored wf_task objects of a user (participant) and entity, by state
 * ("toHandle": open tasks, "handled": completed ones). The SQL filter text that the list builds is
 * not evaluated by this stand-in; paging and the newest-first order are.
 */
public class TaskService {

    public DynamicObjectCollection getTaskCenterData(int start, int limit, String userId, String categoryId,
            String entityNumber, String type, String filter, List<Object> params, String orderBy) {
        List<DynamicObject> rows = select(userId, type, entityNumber);
        rows.sort(Comparator.comparing((DynamicObject t) -> {
            Date d = t.getDate("createdate");
            return d == null ? new Date(0) : d;
        }).reversed());
        DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(FlowRecord.TASK), null);
        for (int i = Math.max(0, start); i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            col.add(rows.get(i));
        }
        return col;
    }

    public long getTaskCenterDataCount(String userId, String type, String entityNumber, String filter,
            List<Object> params) {
        return select(userId, type, entityNumber).size();
    }

    static List<DynamicObject> select(String userId, String type, String entityNumber) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject t : Store.all(FlowRecord.TASK)) {
            if (entityNumber != null && !entityNumber.isEmpty() && !entityNumber.equals(t.getString("entitynumber"))) {
                continue;
            }
            boolean open = FlowRecord.isOpen(t);
            if ("toHandle".equals(type) != open) {
                continue;
            }
            if (userId != null && !FlowRecord.participants(t).contains(Store.key(userId))) {
                continue;
            }
            rows.add(t);
        }
        return rows;
    }
}
