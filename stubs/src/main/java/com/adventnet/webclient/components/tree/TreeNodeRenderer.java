// Stand-in for the maker's web client framework (com.adventnet.webclient.components.tree.TreeNodeRenderer): renders
// the nodes of a tree view.
package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;
import javax.swing.tree.TreeNode;

public interface TreeNodeRenderer {
    void setTreeNode(TreeNode node) throws ClientException;
    String getID();
    String getDisplayName();
    String getActionLink();
    String getImageIcon();
    String getTarget();
}
