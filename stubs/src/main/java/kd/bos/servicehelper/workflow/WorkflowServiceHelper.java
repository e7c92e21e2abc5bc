// Stand-in of the host platform: workflow queries and actions over the in-memory workflow record.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.task.TaskInfo;
import standin.FlowRecord;
import standin.Out;
import standin.Store;

public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    /** The approval record of a bill, node by node. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return FlowRecord.records(businessKey);
    }

    /** The participants of the bill's open tasks. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject t : FlowRecord.tasks(businessKey)) {
            if (FlowRecord.isOpen(t)) {
                ids.addAll(FlowRecord.participants(t));
            }
        }
        return new ArrayList<>(ids);
    }

    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject t = Store.get(FlowRecord.TASK, taskId);
        return t == null ? null : new TaskInfo(t);
    }

    /** The user completes the task with a decision and an opinion. */
    public static void completeTask(Long taskId, Long userId, String decision, String opinion) {
        DynamicObject t = Store.get(FlowRecord.TASK, taskId);
        if (t == null || !FlowRecord.isOpen(t)) {
            throw new IllegalStateException("task " + taskId + " is not open");
        }
        FlowRecord.close(t, "completed");
        Out.print("workflow", "task " + taskId + " completed: " + decision);
        FlowRecord.addRecord(t.getString("businesskey"), t.getString("name"), userId, opinion, decision);
    }

    /** Nodes that follow the task and must be passed (as given for the task: nodeName, assingeeName). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
        DynamicObject t = Store.get(FlowRecord.TASK, taskId);
        List<Map<String, Object>> list = new ArrayList<>();
        if (t != null && t.get("nextnodes") instanceof List) {
            for (Object o : (List<Object>) t.get("nextnodes")) {
                list.add(new HashMap<>((Map<String, Object>) o));
            }
        }
        return list;
    }

    public static boolean inProcess(String businessKey) {
        for (DynamicObject t : FlowRecord.tasks(businessKey)) {
            if (FlowRecord.isOpen(t)) {
                return true;
            }
        }
        return false;
    }

    /** Where each bill's process stands: one entry per open task; no entry when not in process. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> map = new HashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = new ArrayList<>();
            for (DynamicObject t : FlowRecord.tasks(key)) {
                if (FlowRecord.isOpen(t)) {
                    List<String> names = new ArrayList<>();
                    for (Long id : FlowRecord.participants(t)) {
                        names.add(FlowRecord.userName(id));
                    }
                    list.add(new BizProcessStatus(t.getString("name"), String.join(",", names)));
                }
            }
            if (!list.isEmpty()) {
                map.put(key, list);
            }
        }
        return map;
    }

    /** Ends the bill's process: its open tasks are abandoned. */
    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject t : FlowRecord.tasks(businessKey)) {
            if (FlowRecord.isOpen(t)) {
                FlowRecord.close(t, "abandoned");
            }
        }
        Out.print("workflow", "process of " + businessKey + " abandoned");
    }

    /** Ids of the stored tasks that belong to the given application. */
    public static List<Long> getWorkflowMultiLanguageIdsByAppId(String appId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : Store.all(FlowRecord.TASK)) {
            if (appId != null && appId.equals(t.getString("appid"))) {
                ids.add(t.getLong("id"));
            }
        }
        return ids;
    }
}
