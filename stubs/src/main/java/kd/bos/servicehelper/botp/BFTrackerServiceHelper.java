// Stand-in of the host platform: finds the bills linked to a bill by conversions (standin.Links).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import standin.Links;
import standin.Store;

public class BFTrackerServiceHelper {
    /** The target bills made from these source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        List<Object> ids = keys(srcIds);
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (Links.Link l : Links.all()) {
            if (l.srcEntity.equals(srcEntity) && ids.contains(l.srcId)) {
                out.computeIfAbsent(l.tgtEntity, k -> new HashSet<>()).add(((Number) l.tgtId()).longValue());
            }
        }
        return out;
    }

    /** The source bills these target bills were made from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String tgtEntity, Long[] tgtIds) {
        List<Object> ids = keys(tgtIds);
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (Links.Link l : Links.all()) {
            if (l.tgtEntity.equals(tgtEntity) && ids.contains(l.tgtId())) {
                out.computeIfAbsent(l.srcEntity, k -> new HashSet<>()).add(((Number) l.srcId).longValue());
            }
        }
        return out;
    }

    /** Whether a bill, or an entry row of it (by the row's id), was used as a conversion source; second argument: its entry key. */
    public static boolean isPush(String entity, String entryKey, Long id) {
        Object k = Store.key(id);
        for (Links.Link l : Links.all()) {
            if (l.srcEntity.equals(entity) && (Objects.equals(l.srcEntryId, k) || Objects.equals(l.srcId, k))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPush(String entity, Long id) {
        return isPush(entity, null, id);
    }

    /** Records a link made by code (an entry id equal to the bill id, or null, links the bill). */
    public static void saveLink(String srcEntity, Object srcId, Object srcEntryId, String targetEntity, Object targetId) {
        boolean entry = srcEntryId != null && !java.util.Objects.equals(Store.key(srcEntryId), Store.key(srcId));
        Links.add(srcEntity, srcId, entry ? "entry" : null, entry ? srcEntryId : null, targetEntity, targetId);
    }

    public static void deleteLink(String srcEntity, Object srcId, String targetEntity, Object targetId) {
        Links.remove(srcEntity, srcId, targetEntity, targetId);
    }

    private static List<Object> keys(Long[] ids) {
        Object[] k = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            k[i] = Store.key(ids[i]);
        }
        return Arrays.asList(k);
    }
}
