/*
 * A form plugin for a tree-based page. Before data binding and after new data is created, it
 * fetches a tree control and reads its checked node ids. After new data is created, it then
 * removes a fixed run of nodes one call at a time. The tree-node child query and listbox click
 * handlers have empty bodies.
 */
package com.torvilix.cbc.quick.manageformplugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plugin registers for tree-node click, tree-node query and listbox click events, but it only
 * overrides the query and listbox handlers.
 */
public class homePageManage extends AbstractFormPlugin implements TreeNodeClickListener, ListboxClickListener, TreeNodeQueryListener {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The tree is looked up by control key on each event, so no control reference is kept
		// between calls.
		TreeView tree = this.getView().getControl("");
		tree.getTreeState().getCheckedNodeIds();
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The same tree lookup as in beforeBindData runs again here, because afterCreateNewData
		// fires on the new-data path.
		TreeView tree = this.getView().getControl("");
		tree.getTreeState().getCheckedNodeIds();
		
		
		
		// Node deletions run in four blank-line-separated groups. Each call removes at most the
		// node with the given id from the tree's client state.
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
		tree.deleteNode("");
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		
	}

	@Override
	public void listboxClick(ListboxEvent event) {
		
	}
}
