/*
 * Holds one directory entry as a tree node: its identifiers (key, parent key, guid, relative name,
 * display name, object class), its leaf and container flags, a Properties bag of attributes and a
 * Properties map of child objects. The setters fill these fields and the TreeObject methods read
 * them back. getChildObjectList returns the children in key order, and getActionLink packs the
 * identifiers into a quoted argument string for the node's click action.
 */
package com.calvodex.erp.server.model;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.HtmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Class for maintaining the details of directory object
 */
public class DirectoryObject implements TreeObject
{
    /**
     * Attribute bag for the entry; the constructor starts it empty, so it is only null after
     * setProperties(null).
     */
    Properties prop = null;
    String key = null;
    String parentKey = null;
    boolean leaf = false;
    boolean isContainer = false;
    /**
     * Maps each child's key to its child object; it stays null until setChildObjects is called.
     */
    Properties  childObjects = null;
    String adsPath = null;
    String guid = null;
    String relativeName = null;
    String name = null;
    String objectClass = null;

    public void setProperties(Properties p)
    {
        prop = p;
    }

    public Properties getProperties()
    {
        return prop;
    }

    public DirectoryObject()
    {
        prop = new Properties();

    }

    public void setChildObjects(Properties child)
    {
        childObjects = child;
    }

    public Properties getChildObjects()
    {
        return childObjects;
    }

    public ArrayList getChildObjectList() {

        ArrayList childObjList = new ArrayList();

        // With no child map an empty list is returned, never null. The TreeSet orders keys by
        // natural ordering, so all keys must be mutually comparable; keys of mixed types make the
        // TreeSet throw ClassCastException.
        if(childObjects!=null) {

            // child objects are returned sorted by their keys
            TreeSet childObjSet = new TreeSet(childObjects.keySet());

            for(Iterator itr=childObjSet.iterator(); itr.hasNext();) {

                childObjList.add(childObjects.get(itr.next()));

            }

        }
        
        return childObjList;
    }

    public void setIsContainer(boolean container)
    {
        isContainer = container;
    }

    public boolean isContainer()
    {
        return isContainer;
    }

    public void setIsLeaf(boolean isLeaf)
    {
        leaf = isLeaf;
    }

    /* @see TreeObject#isLeaf
     */
    public boolean isLeaf()
    {
        return leaf;
    }

    public void setParentKey(String parent)
    {
        parentKey = parent;
    }

    public String getParentKey()
    {
        return parentKey;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    /* @see TreeObject#getGuid
     */
    public String getGuid()
    {
        return guid;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /* @see TreeObject#getName
     */
    public String getName()
    {
        return name;
    }

    public void setRelativeName(String name)
    {
        this.relativeName = name;
    }

    /* @see TreeObject#getID
     */
    public String getID()
    {
        return relativeName;
    }

    public void setObjectClass(String objectClass)
    {
        this.objectClass = objectClass;
    }

    public String getObjectClass()
    {
        return objectClass;
    }

    /* @see TreeObject#getActionLink
     */
    public String getActionLink()
    {
        // Only the relative name and the name go through htmlEscape and then scriptEscape, in that
        // order; guid and objectClass are concatenated as they are, and a null one appears as
        // "null".
        String relativeName = CommonUtil.htmlEscape(this.relativeName);
        relativeName = HtmlUtil.scriptEscape(relativeName);
        String name = CommonUtil.htmlEscape(this.name);
        name = HtmlUtil.scriptEscape(name);
        // For guid "g1", class "user", escaped names "Alice" and leaf true, this gives
        // 'guid=g1&objectClass=user&nodeClicked=Alice&objectName=Alice', 'true'.
        String actionLink =  "'guid="+guid+"&"+"objectClass="+this.objectClass+"&"+
                "nodeClicked="+relativeName+"&"+
                "objectName="+name+"', '"+leaf+"'";
        return actionLink;
    }

    /* @see TreeObject#getImageIcon
     */
    public String getImageIcon()
    {
        // Directory objects supply no icon class name.
        return null;
    }
    /**
     * Method is used to return string of Object
     */
    public String toString()
    {
        // Child objects are printed through the Properties map's own toString, or "null" when no
        // map is set.
        return new String("Name="+name+":Leaf="+leaf+":RelativeName="+relativeName+":Class="+objectClass+":ChildObjects="+getChildObjects());
    }
}
