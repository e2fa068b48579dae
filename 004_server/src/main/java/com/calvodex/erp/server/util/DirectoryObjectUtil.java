/*
 * Builds a domain node whose children are organizational-unit nodes, taken either from stored OUs
 * below a root path or from a caller-given list. getParentOUs thins a given list to its outermost
 * DNs, and validateChildOUs keeps only direct children of the root. OUUtil supplies the properties
 * that become child nodes keyed by DN.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.erp.server.model.DirectoryObject;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.ldap.LdapName;

public class DirectoryObjectUtil {

	// Keeps only the top-most OUs, dropping any OU nested under another listed OU
	public static ArrayList getParentOUs(ArrayList ouList)
	{
		// Works on a shallow copy, leaving ouList unchanged. After a removal, i steps back so the
		// scan restarts at the same index. For [OU=A,DC=x, OU=B,OU=A,DC=x], the second entry is
		// removed. Matching is a case-insensitive suffix test, and equal entries collapse to one.
		ArrayList list = (ArrayList)ouList.clone();
	for(int i = 0; i < list.size(); i++)
	{
		String ouDN = ((String)list.get(i)).toLowerCase();
		int j = i+1;
		for(; j<list.size(); j++)
		{
			String otherOuDN = ((String)list.get(j)).toLowerCase();
			if(ouDN.endsWith(otherOuDN))
			{
				list.remove(i);
				i--;
				break;
			}
			if(otherOuDN.endsWith(ouDN))
			{
				list.remove(j);
				i--;
				break;
			}
		}
	}
	return list;
	}
	
	public static DirectoryObject getDirectoryObject(String domainName, String rootPath, ArrayList ouList) throws Exception
	{
		DirectoryObject object = null;
		ArrayList props = null;
		ArrayList ous = null;
		try
		{
			if(ouList == null || ouList.size() ==0)
			{
				// Non-deleted OUs below rootPath, excluding rootPath itself
				Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"), rootPath, QueryConstants.ENDS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"), rootPath, QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits", "DELETED"), Integer.valueOf(0), QueryConstants.EQUAL));
				ous = OUUtil.getOUList(DomainUtil.getDomainId(domainName), crit);
				ous=validateChildOUs(ous,rootPath);
			}
			else
			{
				ous = getParentOUs(ouList);

			}
			object = new DirectoryObject();
			props = OUUtil.getOUProps(domainName,ous);
			 Properties p;
			DirectoryObject child;
			 Properties childs;
			childs = new Properties();
			for(int i = 0; i < props.size(); i++)
			{
					p = (Properties)props.get(i);
					child = new DirectoryObject();
					child.setName(p.getProperty("OU_NAME"));
					child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
					child.setGuid(p.getProperty("OBJECT_GUID"));
					child.setObjectClass("organizationalUnit");
					child.setIsLeaf(false);
					child.setIsContainer(true);
					// Keyed by DN, so a repeated DN keeps the last node.
					childs.put(p.getProperty("DISTINGUISHED_NAME"), child);
			}
			// Set only for a non-null ouList; an empty list still takes the stored-OU branch but
			// gets these values.
			if(ouList != null)
			{
				object.setName(domainName);
				object.setObjectClass("domainDNS");
				object.setRelativeName(rootPath);
			}
			object.setChildObjects(childs);
			object.setIsLeaf(false);
			object.setIsContainer(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown as a plain Exception that carries only the message.
			throw new Exception(e.getMessage());
		}
		return object;
	}
	
	// Keeps only the OUs that are direct children of rootPath
	public static ArrayList validateChildOUs(ArrayList ous,String rootPath)
	{
		ArrayList childOus=new ArrayList();
		try
		{
			String ouDn;
			LdapName ldapComp;
			String parsedDn;
			
			for(int i = 0; i < ous.size(); i++)
			{				
				ouDn=(String)ous.get(i);	
				// Cuts off rootPath and the comma before it; one remaining RDN marks a direct
				// child. So OU=Sales,OU=Corp,DC=x under OU=Corp,DC=x is kept. A failure ends the
				// loop and returns the children found so far.
				parsedDn=ouDn.substring(0, ouDn.indexOf(rootPath)-1);
				ldapComp = new LdapName(parsedDn);
				if(ldapComp.size()==1)
					childOus.add(ouDn);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return childOus;
	}
}
