package com.calvodex.erp.server.model;

import java.util.ArrayList;

/**
 * TreeObject
 */
public interface TreeObject {
    /**
     * Get Name of object.
     */	
    public String getName();
    
    /**
     * Get label of object.
     */
    public String getID();
    
    
    /**
     * Get child objects of this object.
     */
    public ArrayList getChildObjectList();

    /**
     * Returns true if this object is a leaf node.
     */
    public boolean isLeaf();
    
    /**
     * Get a link that is used when this object is clicked
     * @return a link that is used when this object is clicked
     */
    public String getActionLink();

    /**
     * Returns the class name of the image file, or null.
     * @return the name of the class name of the image file representing this
     * resource.
     */
    public String getImageIcon();

    /**
     * Get the unique key of this object.
     */
    public String getGuid();
}
