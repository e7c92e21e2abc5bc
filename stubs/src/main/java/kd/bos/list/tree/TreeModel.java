// Stand-in of the host platform: the model of a tree list's tree (its root node).
package kd.bos.list.tree;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    private final TreeNode root;

    public TreeModel(TreeNode root) {
        this.root = root;
    }

    public TreeNode getRoot() {
        return root;
    }
}
