// Stand-in of the host platform: the in-memory workflow record of one run (tasks and approval records).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * Workflow tasks are stored objects of entity "wf_task" (so that they can be loaded like other data);
 * fields: id, name, number, businesskey, entitynumber, billno, subject, startname, sendername,
 * handlestate (toHandle / completed / abandoned), active, createdate, assigneeid, participants
 * (List of user ids), nextnodes (List of maps nodeName/assingeeName).
 * The approval record (what each approver decided) is stored as objects of entity "wf_approvalrecord".
 */
public final class FlowRecord {
    public static final String TASK = "wf_task";
    /** Stored approval actions: businesskey, activityname, userid, message, result, time (text). */
    public static final String RECORD = "wf_approvalrecord";

    private FlowRecord() {
    }

    public static DynamicObject newTask(Long id, String entity, String businessKey, String name, String number,
            List<Long> participants, boolean open) {
        DynamicObject task = new DynamicObject(new DynamicObjectType(TASK));
        task.set("id", id != null ? id : ID.genLongId());
        task.set("name", name);
        task.set("number", number);
        task.set("businesskey", businessKey);
        task.set("entitynumber", entity);
        DynamicObject bill = entity == null ? null : Store.get(entity, businessKey);
        task.set("billno", bill == null ? null : bill.get("billno"));
        task.set("subject", name);
        task.set("startname", userName(bill == null ? null : bill.get("creator")));
        task.set("sendername", Session.userName);
        task.set("handlestate", open ? "toHandle" : "completed");
        task.set("active", open);
        task.set("createdate", new Date());
        task.set("assigneeid", participants.isEmpty() ? null : participants.get(0));
        task.set("participants", new ArrayList<>(participants));
        task.set("nextnodes", new ArrayList<Map<String, Object>>());
        Store.put(TASK, task);
        toSql(task);
        return task;
    }

    /**
     * The task-center tables the handlers query get the task too: t_wf_task, t_wf_task_l (in the user's
     * language) and one t_wf_participant row per participant.
     */
    static void toSql(DynamicObject task) {
        java.sql.Timestamp at = new java.sql.Timestamp(task.getDate("createdate").getTime());
        long id = task.getLong("id");
        String entityName = task.getString("entitynumber");
        Sql.update("insert into t_wf_task (fid, fhandlestate, fisdisplay, fendtype, fcreatedate) values (?, ?, '1', 'pc', ?)",
                new Object[] {id, task.getString("handlestate"), at});
        Sql.update("insert into t_wf_task_l (fpkid, fid, flocaleid, fentityname, fstartname, fsubject) values (?, ?, ?, ?, ?, ?)",
                new Object[] {ID.genLongId(), id, kd.bos.context.RequestContext.get().getLang().toString(), entityName,
                        task.getString("startname"), task.getString("subject")});
        if (isOpen(task)) {
            for (Long user : participants(task)) {
                Sql.update("insert into t_wf_participant (fid, ftaskid, fuserid, fcompositetaskid, fisdisplay, fcreatedate) "
                        + "values (?, ?, ?, 0, '1', ?)", new Object[] {ID.genLongId(), id, user, at});
            }
        }
    }

    /** A task leaves the to-handle state (completed, abandoned). */
    public static void close(DynamicObject task, String state) {
        task.set("handlestate", state);
        task.set("active", false);
        Sql.update("update t_wf_task set fhandlestate = ? where fid = ?", new Object[] {state, task.getLong("id")});
        Sql.update("delete from t_wf_participant where ftaskid = ?", new Object[] {task.getLong("id")});
    }

    /** The tasks of one business key, in the order they were made. */
    public static List<DynamicObject> tasks(String businessKey) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject t : Store.all(TASK)) {
            if (businessKey == null || businessKey.equals(String.valueOf(t.get("businesskey")))) {
                list.add(t);
            }
        }
        return list;
    }

    public static boolean isOpen(DynamicObject task) {
        return "toHandle".equals(task.getString("handlestate"));
    }

    @SuppressWarnings("unchecked")
    public static List<Long> participants(DynamicObject task) {
        Object p = task.get("participants");
        List<Long> list = new ArrayList<>();
        if (p instanceof List) {
            for (Object o : (List<Object>) p) {
                list.add(((Number) Store.key(o)).longValue());
            }
        } else if (task.get("assigneeid") != null) {
            list.add(task.getLong("assigneeid"));
        }
        return list;
    }

    public static String userName(Object user) {
        if (user == null) {
            return null;
        }
        DynamicObject u = user instanceof DynamicObject ? (DynamicObject) user : Store.get("bos_user", user);
        return u == null ? String.valueOf(Store.key(user)) : u.getString("name");
    }

    /** Adds one approval action to the record of a business key. */
    public static void addRecord(String businessKey, String activity, Long userId, String message, String result) {
        DynamicObject r = new DynamicObject(new DynamicObjectType(RECORD));
        r.set("id", ID.genLongId());
        r.set("businesskey", businessKey);
        r.set("activityname", activity);
        r.set("userid", userId);
        r.set("message", message);
        r.set("result", result);
        r.set("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        Store.put(RECORD, r);
        Out.print("approval", businessKey + " " + activity + ": " + result + " / " + message + " by " + userId);
    }

    /** The approval record of a business key: consecutive actions of one node form a group. */
    public static List<IApprovalRecordGroup> records(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        Group g = null;
        for (DynamicObject r : Store.all(RECORD)) {
            if (!String.valueOf(businessKey).equals(r.getString("businesskey"))) {
                continue;
            }
            String activity = r.getString("activityname");
            if (g == null || !String.valueOf(activity).equals(String.valueOf(g.activity))) {
                g = new Group(activity);
                groups.add(g);
            }
            Object uid = r.get("userid");
            g.items.add(new Item(activity, r.getString("message"), r.getString("result"), r.getString("time"),
                    uid == null ? null : ((Number) Store.key(uid)).longValue()));
        }
        return groups;
    }

    static final class Group implements IApprovalRecordGroup {
        final String activity;
        final List<IApprovalRecordItem> items = new ArrayList<>();

        Group(String activity) {
            this.activity = activity;
        }

        public String getActivityName() {
            return activity;
        }

        public List<IApprovalRecordItem> getChildren() {
            return items;
        }
    }

    static final class Item implements IApprovalRecordItem {
        final String activity;
        final String message;
        final String result;
        final String time;
        final Long userId;

        Item(String activity, String message, String result, String time, Long userId) {
            this.activity = activity;
            this.message = message;
            this.result = result;
            this.time = time;
            this.userId = userId;
        }

        public String getActivityName() {
            return activity;
        }

        public String getMessage() {
            return message;
        }

        public String getResult() {
            return result;
        }

        public String getTime() {
            return time;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
