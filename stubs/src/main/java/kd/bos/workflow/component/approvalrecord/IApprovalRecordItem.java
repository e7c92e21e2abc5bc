// Stand-in of the host platform: one approval action in a bill's approval record.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityName();

    String getMessage();

    String getResult();

    /** Time as text "yyyy-MM-dd HH:mm:ss". */
    String getTime();

    Long getUserId();
}
