/*
 * Holds an organization's GUID, name and three message limits read from a Properties map, plus the
 * Domain and AdministrativeGroup objects that callers attach with addDomain and addAdminGroup.
 * Limits are stored as ints, with -1 for a missing attribute, and the getters return that as null.
 */
package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** This is a bean class for storing the Organization objects. This object contains all the properties of an organization.
 * 
*/
public class Organization 
{
	private String guid;
	private String name;
	private int msgSendingSize;
	private int msgReceivingSize;
	private int recipientLimit;
	private List<Domain> domain = new ArrayList<Domain>();
	private List<AdministrativeGroup> adminGroup = new ArrayList<AdministrativeGroup>();
	
	/**
	 * Each absent limit attribute becomes -1, so a missing value and an explicit -1 both read back
	 * as null; present values must be integer text.
	 */
	public Organization(Properties prop)
	{
		guid = prop.getProperty("objectGUID");
		name = prop.getProperty("cn");
		String temp = prop.getProperty("submissionContLength");
		if(temp != null)
			msgSendingSize = Integer.parseInt(temp);
		else
			msgSendingSize = -1;
		temp = prop.getProperty("delivContLength");
		if(temp != null)
			msgReceivingSize = Integer.parseInt(temp);
		else
			msgReceivingSize = -1;	
		temp = prop.getProperty("msExchRecipLimit");
		if(temp != null)
			recipientLimit = Integer.parseInt(temp);
		else
			recipientLimit = -1;	
	}
	
	public void addDomain(Domain dm)
	 {
		domain.add(dm);
	 }

	public void addAdminGroup(AdministrativeGroup admin)
	 {
		adminGroup.add(admin);	 
	 }
	 
	
	public String getGuid()
	 {
		return guid;
	 }

	
	public String getName()
	 {
		return name;
	 }
	 
	 
	public Integer getMsgSendingSize()
	 {
		if(msgSendingSize == -1)
			return null;
		else
			return msgSendingSize;
	 }
	 
	
	public Integer getMsgReceivingSize()
	 {
		if(msgReceivingSize == -1)
			return null;
		else	 
			return msgReceivingSize;
	 }
	
	
	public Integer getRecipientLimit()
	 {
		if(recipientLimit == -1)
			return null;
		else		
			return recipientLimit;
	 }

	/**
	 * Returns the internal list itself, so a caller's changes show up in this Organization;
	 * getAdminGroups behaves the same way.
	 */
	public List<Domain> getDomains()
	 {
		return domain;
	 }

	public List<AdministrativeGroup> getAdminGroups()
	 {
		return adminGroup;
	 } 	
}
