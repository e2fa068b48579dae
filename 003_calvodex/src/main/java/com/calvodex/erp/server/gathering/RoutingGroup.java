package com.calvodex.erp.server.gathering;

import java.util.Properties;

/** This is a bean class for storing the routig group objects. This object contains all the properties of a routing group.
 * 
*/
public class RoutingGroup 
{
	private String guid;	
	private String name;
	private String canonicalName;
	private String distinguishedName;
	
	public RoutingGroup(Properties prop)
	 {
		// Copies the attributes as given. An absent one leaves its field null, and nothing is
		// parsed.
		guid = prop.getProperty("objectGUID");
		name = prop.getProperty("cn");
		canonicalName = prop.getProperty("canonicalName");
		distinguishedName = prop.getProperty("distinguishedName");
	 }

	 
	 public String getGuid()
	 {
		return guid;
	 }
	 
	 
	public String getName()
	 {
		return name;
	 }
 
	
	public String getCanonicalName()
	 {	
		return canonicalName;
	 }
	 
	 
	public String getDN()
	 {
		return distinguishedName;
	 }
}
