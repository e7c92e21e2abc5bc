// Stand-in of the host platform: a transfer (two lists) control.
package kd.bos.form.control;

import java.util.List;
import kd.bos.form.transfer.TransferNode;
import kd.bos.form.transfer.TransferTreeNode;

public interface TransferContainer {

    String getKey();

    void setTransferListData(List<TransferNode> nodes, List<?> selected);

    void setTransferTreeNoteData(TransferTreeNode root, List<?> selected);

    List<Object> getSelectedData();
}
