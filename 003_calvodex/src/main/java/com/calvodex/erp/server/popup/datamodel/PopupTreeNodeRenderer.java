/*
 * Renders one popup tree node by copying its TreeObject's id, name and action link into fields,
 * alongside a fixed icon and target. The getters return null until setTreeNode has run.
 */
package com.calvodex.erp.server.popup.datamodel;

import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.tree.TreeNodeRenderer;
import com.calvodex.erp.server.model.DirectoryObjectTreeNode;
import com.calvodex.erp.server.model.TreeObject;

import java.util.Properties;

import javax.swing.tree.TreeNode;

public class PopupTreeNodeRenderer
implements TreeNodeRenderer
{

	private String actionLink = null;
	private String displayName = null;
	private String id = null;
	private String imageIcon = null;
	private String target = null;

	public PopupTreeNodeRenderer()
	{
	}

	public String getActionLink()
	{
		return actionLink;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getID()
	{
		return id;
	}

	public String getImageIcon()
	{
		return imageIcon;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTreeNode(TreeNode treeNode)
	throws ClientException
	{
		DirectoryObjectTreeNode node;
		// The node must be a DirectoryObjectTreeNode holding a TreeObject, or the casts throw.
		node =  (DirectoryObjectTreeNode)treeNode;
		TreeObject object = (TreeObject)node.getUserObject();
		if(object.getGuid() == null)
		{
			// An object without a guid, such as a top grouping node, gets the id "All".
			id = "All";
		}
		else
		{
			id = object.getGuid();
		}
		actionLink = object.getActionLink();
		displayName = object.getName();
		// Every node gets the same icon and target, whatever its object.
		imageIcon = "images/ou_ad.gif";
		target = "center";

	}

	public Properties getNodeProperties()
	{
		return null;
	}

}
