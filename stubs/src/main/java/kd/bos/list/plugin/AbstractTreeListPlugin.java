// Stand-in of the host platform: base of a tree list plug-in: list events plus the tree's (initializeTree,
// refreshNode, buildTreeListFilter). The tree's root is "0" ("全部").
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.tree.TreeListView;
import kd.bos.list.tree.TreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private TreeListView treeListView;

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public TreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(new TreeNode(null, "0", "全部"));
        }
        return treeListView;
    }

    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public TreeModel getTreeModel() {
        return new TreeModel(getTreeListView().getRoot());
    }
}
