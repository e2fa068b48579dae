/*
 * Adapts a DirectoryObjectTreeNode hierarchy to the Swing TreeModel interface. Each structural
 * query casts its argument to DirectoryObjectTreeNode and hands the work to that node, so children
 * are built lazily as the tree asks for them. Listener registration and value edits are ignored,
 * so no change event is ever fired.
 */
package com.calvodex.erp.server.model;

import com.calvodex.erp.server.popup.datamodel.DataModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model of directory objects, rooted at rootNode; a popup data model for tree selection.
 * The tree is read only.
 */
public class DirectoryObjectTreeModel implements TreeModel, DataModel {

	protected DirectoryObjectTreeNode rootNode = null;

	public DirectoryObjectTreeModel() {
	}

	/**
	 * The root node gets a null parent. With the no-argument constructor rootNode stays null, and
	 * getRoot returns null.
	 */
	public DirectoryObjectTreeModel(TreeObject object) {
		rootNode = new DirectoryObjectTreeNode(object, null);
	}

	@Override
	public Object getRoot() {
		return rootNode;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((DirectoryObjectTreeNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((DirectoryObjectTreeNode) parent).getChildCount();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((DirectoryObjectTreeNode) node).isLeaf();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// A null parent or child gives -1, and so does a child not found in the parent's list.
		return parent == null || child == null ? -1 : ((DirectoryObjectTreeNode) parent).getIndex((DirectoryObjectTreeNode) child);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener) {
	}
}
