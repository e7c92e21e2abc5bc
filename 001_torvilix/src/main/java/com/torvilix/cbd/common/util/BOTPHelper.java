package com.torvilix.cbd.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Pushes bills downstream by the conversion rule between two entities, and finds the bills
 * pushed from a bill.
 */
public class BOTPHelper {

    /**
     * The target bill made from source bill srcId by the conversion rule srcEntity -> targetEntity,
     * linked to its source and not yet saved: the caller changes what it needs and saves it.
     */
    public static DynamicObject push(String srcEntity, String targetEntity, Long srcId) {
        List<DynamicObject> targets = ConvertServiceHelper.push(srcEntity, targetEntity, Collections.<Object>singletonList(srcId));
        if (targets.isEmpty()) {
            throw new IllegalStateException("Push of " + srcEntity + " " + srcId + " to " + targetEntity + " made no bill");
        }
        return targets.get(0);
    }

    /**
     * The target bills made from the source bills srcIds (in their order), linked and not yet
     * saved. ruleId names the conversion rule; null takes the rule between the two entities.
     */
    public static List<DynamicObject> push(String srcEntity, String targetEntity, String ruleId, List<Long> srcIds) {
        return ConvertServiceHelper.push(srcEntity, targetEntity, ruleId, new ArrayList<Object>(srcIds));
    }

    /** The bills pushed from the given source bills: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        return BFTrackerServiceHelper.findTargetBills(srcEntity, srcIds);
    }
}
