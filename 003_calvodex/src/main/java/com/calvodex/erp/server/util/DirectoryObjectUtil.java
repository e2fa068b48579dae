/*
 * Builds a DirectoryObject container whose child map holds organizational-unit objects keyed by
 * distinguished name. The OUs come from either the caller's list, reduced to its top-most entries,
 * or a database query for the direct children of a root path.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.model.DirectoryObject;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.ldap.LdapName;

public class DirectoryObjectUtil
{
  /**
   * Returns a copy of the list that keeps only the entries which do not end with another entry,
   * compared case-insensitively. For example, "OU=B,OU=A,DC=x" ends with "OU=A,DC=x", so only
   * "OU=A,DC=x" survives. The caller's list is not modified.
   */
  public static ArrayList getParentOUs(ArrayList l)
  {
    ArrayList list = (ArrayList)l.clone();
    for (int i = 0; i < list.size(); i++)
    {
      String s1 = ((String)list.get(i)).toLowerCase();
      for (int j = i + 1; j < list.size(); j++)
      {
        String s2 = ((String)list.get(j)).toLowerCase();
        // Two equal entries also match here, so the earlier copy is removed and the later one is
        // kept.
        if (s1.endsWith(s2))
        {
          list.remove(i);
          i--;
          break;
        }
        if (s2.endsWith(s1))
        {
          list.remove(j);
          i--;
          break;
        }
      }
    }
    return list;
  }
  
  public static DirectoryObject getDirectoryObject(String domainName, String rootPath, ArrayList ouList)
    throws Exception
  {
    DirectoryObject object = null;
    ArrayList ous = null;
    
    try
    {
      // With no list given, candidate OUs under rootPath are read from the database and then
      // narrowed to direct children.
      if ((ouList == null) || (ouList.size() == 0))
      {
        Criteria crit = new Criteria(new Column("OrganizationalUnits", "DISTINGUISHED_NAME"), rootPath, 11);
        crit = crit.and(new Criteria(new Column("OrganizationalUnits", "DISTINGUISHED_NAME"), rootPath, 1));
        ous = OUUtil.getOUList(DomainUtil.getDomainId(domainName), crit);
        ous = validateChildOUs(ous, rootPath);
      }
      else
      {
        ous = getParentOUs(ouList);
      }
      object = new DirectoryObject();
      ArrayList ouProps = OUUtil.getOUProps(domainName, ous);
      Properties childs = new Properties();
      for (int i = 0; i < ouProps.size(); i++)
      {
        Properties p = (Properties)ouProps.get(i);
        DirectoryObject child = new DirectoryObject();
        child.setName(p.getProperty("OU_NAME"));
        child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
        child.setGuid(p.getProperty("OBJECT_GUID"));
        child.setObjectClass("organizationalUnit");
        child.setIsLeaf(false);
        child.setIsContainer(true);
        childs.put(p.getProperty("DISTINGUISHED_NAME"), child);
      }
      // A non-null list, even an empty one, labels the root object as the domain; a null list
      // leaves the name, class and relative name unset.
      if (ouList != null)
      {
        object.setName(domainName);
        object.setObjectClass("domainDNS");
        object.setRelativeName(rootPath);
      }
      object.setChildObjects(childs);
      object.setIsLeaf(false);
      object.setIsContainer(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception(e.getMessage());
    }
    return object;
  }
  
  public static ArrayList validateChildOUs(ArrayList ous, String rootPath)
  {
    ArrayList childOus = new ArrayList();
    try
    {
      for (int i = 0; i < ous.size(); i++)
      {
        String ouDn = (String)ous.get(i);
        // The "- 1" drops the comma before rootPath, so "OU=Sales,DC=x,DC=com" under "DC=x,DC=com"
        // becomes "OU=Sales" with one component and is kept, while "OU=East,OU=Sales,..." has two
        // components and is dropped. A DN that equals rootPath or lacks it makes substring throw,
        // which stops the scan and returns only the children found so far.
        String parsedDn = ouDn.substring(0, ouDn.indexOf(rootPath) - 1);
        LdapName ldapComp = new LdapName(parsedDn);
        if (ldapComp.size() == 1) {
          childOus.add(ouDn);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return childOus;
  }
}
