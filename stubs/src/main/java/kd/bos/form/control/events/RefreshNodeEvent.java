// Stand-in of the host platform: a refresh of a tree node (its child nodes).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    private List<TreeNode> childNodes = new ArrayList<>();

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
