// Stand-in of the host platform: the tree part of a tree list form: its tree control and tree model (root node).
package kd.bos.list.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeListView {
    private final TreeNode root;
    private final Tree tree = new Tree();

    public TreeListView(TreeNode root) {
        this.root = root;
    }

    public TreeView getTreeView() {
        return tree;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** The user focuses a node. */
    public void focus(TreeNode node) {
        tree.state.getFocusNode().clear();
        if (node != null) {
            tree.state.getFocusNode().put("id", node.getId());
            tree.state.getFocusNode().put("text", node.getText());
            tree.state.getFocusNode().put("parentid", node.getParentid());
        }
    }

    private final class Tree implements TreeView {
        private final TreeState state = new TreeState();

        @Override
        public String getKey() {
            return "treeview";
        }

        @Override
        public void deleteNode(String nodeId) {
            remove(root, nodeId);
        }

        private void remove(TreeNode n, String id) {
            if (n.getChildren() != null) {
                n.getChildren().removeIf(c -> id.equals(c.getId()));
                for (TreeNode c : n.getChildren()) {
                    remove(c, id);
                }
            }
        }

        @Override
        public TreeState getTreeState() {
            return state;
        }
    }
}
