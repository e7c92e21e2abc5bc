package com.torvilix.cbd.common.util;

import java.util.List;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Writes and removes the links between bills of srcEntity and bills of targetEntity that were
 * made without a push (e.g. request bills summed into one summary bill), so the bill tracker
 * finds them as it finds pushed bills.
 */
public class EAMCBillRelationBuilder {

    private final String srcEntity;
    private final String targetEntity;

    public EAMCBillRelationBuilder(String srcEntity, String targetEntity) {
        this.srcEntity = srcEntity;
        this.targetEntity = targetEntity;
    }

    /** Links the source of each row to its target. */
    public void saveRelation(List<RelationRow> rows) {
        for (RelationRow row : rows) {
            BFTrackerServiceHelper.saveLink(srcEntity, row.getSrcBillId(), row.getSrcEntryId(), targetEntity, row.getTargetBillId());
        }
    }

    /** Removes the link of each row. */
    public void deleteRations(List<RelationRow> rows) {
        for (RelationRow row : rows) {
            BFTrackerServiceHelper.deleteLink(srcEntity, row.getSrcBillId(), targetEntity, row.getTargetBillId());
        }
    }
}
