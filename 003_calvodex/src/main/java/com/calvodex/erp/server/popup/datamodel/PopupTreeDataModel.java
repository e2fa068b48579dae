/*
 * Tree model for a popup that adds a single/multiple setting and a show-root flag. setData
 * replaces the root with a new node wrapping the given object.
 */
package com.calvodex.erp.server.popup.datamodel;

import com.calvodex.erp.server.model.DirectoryObjectTreeModel;
import com.calvodex.erp.server.model.DirectoryObjectTreeNode;
import com.calvodex.erp.server.model.TreeObject;

public class PopupTreeDataModel
extends DirectoryObjectTreeModel
{
	private boolean showRootNode = false;
	/**
	 * Unlike the table model, this starts as null rather than 1.
	 */
	private Integer isSingle;

	public PopupTreeDataModel()
	{
		rootNode = null;
	}

	public PopupTreeDataModel(TreeObject object)
	{
		super(object);
	}

	public void setData(TreeObject object)
	{
		rootNode = new DirectoryObjectTreeNode(object, null);
	}

	public void setIsSingleOrMultiple(Integer isSingle)
	{
		this.isSingle = isSingle;
	}

	/**
	 * Only switches the flag on, and nothing turns it back off.
	 */
	public void setShowRootNode()
	{
		showRootNode = true;
	}

	public boolean getShowRootNode()
	{
		return showRootNode;
	}

	public Integer getIsSingleOrMultiple()
	{
		return isSingle;
	}
}
