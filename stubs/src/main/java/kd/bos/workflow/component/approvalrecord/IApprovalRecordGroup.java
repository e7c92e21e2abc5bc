// Stand-in of the host platform: the approval actions of one workflow node.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getActivityName();

    List<IApprovalRecordItem> getChildren();
}
