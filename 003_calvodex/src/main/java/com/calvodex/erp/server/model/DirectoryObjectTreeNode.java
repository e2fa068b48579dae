/*
 * Implements Swing TreeNode over a TreeObject. Each node keeps a parent link and a child list that
 * getChildren builds once from getChildObjectList, then reuses for every index, count and
 * enumeration call. Leaf state comes from the TreeObject, so a node whose object is null counts as
 * a leaf with no children.
 */
package com.calvodex.erp.server.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A node of a directory object tree (domains and organizational units). Its user object is a
 * TreeObject; the child nodes are made from the object's child objects when first asked for.
 */
public class DirectoryObjectTreeNode implements TreeNode {

	private TreeObject userObject;
	private DirectoryObjectTreeNode parent;
	private List<DirectoryObjectTreeNode> children = null;

	public DirectoryObjectTreeNode(TreeObject userObject, DirectoryObjectTreeNode parent) {
		this.userObject = userObject;
		this.parent = parent;
	}

	public Object getUserObject() {
		return userObject;
	}

	private List<DirectoryObjectTreeNode> getChildren() {
		// Built once and cached, so later changes to the object's child list are not seen. Each
		// child node gets this node as its parent.
		if (children == null) {
			children = new ArrayList<DirectoryObjectTreeNode>();
			// Leaf or null objects are not asked for children, which leaves the cached list empty.
			List childObjects = userObject == null || userObject.isLeaf() ? null : userObject.getChildObjectList();
			if (childObjects != null) {
				for (Object childObject : childObjects) {
					children.add(new DirectoryObjectTreeNode((TreeObject) childObject, this));
				}
			}
		}
		return children;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return getChildren().get(childIndex);
	}

	@Override
	public int getChildCount() {
		return getChildren().size();
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public int getIndex(TreeNode node) {
		// indexOf compares with equals, which this class does not override, so only node instances
		// from this cached list match; any other node gives -1.
		return getChildren().indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return !isLeaf();
	}

	@Override
	public boolean isLeaf() {
		return userObject == null || userObject.isLeaf();
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(getChildren());
	}
}
