package com.torvilix.cbd.common.util;

/**
 * One link between a source bill (row) and a target bill (row). For a link between whole bills
 * the entry ids are the bill ids.
 */
public class RelationRow {

    private final Long srcBillId;
    private final Long targetBillId;
    private final Long srcEntryId;
    private final Long targetEntryId;

    public RelationRow(Long srcBillId, Long targetBillId, Long srcEntryId, Long targetEntryId) {
        this.srcBillId = srcBillId;
        this.targetBillId = targetBillId;
        this.srcEntryId = srcEntryId;
        this.targetEntryId = targetEntryId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public Long getSrcEntryId() {
        return srcEntryId;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }
}
