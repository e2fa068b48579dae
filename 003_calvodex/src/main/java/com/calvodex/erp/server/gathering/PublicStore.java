package com.calvodex.erp.server.gathering;

import java.util.Properties;

/** This is a bean class for storing the public store objects. This object contains all the properties of a public store.
 * 
*/
public class PublicStore 
{
	private String guid;
	private String name;
	private String canonicalName;
	private String mail;
	private String legacyExchDN;
	private String edbPath;
	private String stmPath;
	private String owningServer;
	
	private int warningLimit, prohibitLimit, maxItemSize;
	
	public PublicStore(Properties prop)
	 {
		// String attributes stay null when absent.
		guid = prop.getProperty("objectGUID");
		name = prop.getProperty("cn");
		canonicalName = prop.getProperty("canonicalName");
		mail = prop.getProperty("mail");
		legacyExchDN = prop.getProperty("legacyExchangeDN");
		edbPath = prop.getProperty("msExchEDBFile");
		stmPath = prop.getProperty("msExchSLVFile");
		owningServer = prop.getProperty("msExchOwningServer");
		// warningLimit comes from mDBStorageQuota and prohibitLimit from mDBOverHardQuotaLimit;
		// mDBOverQuotaLimit is not read. All three limit attributes must be present and numeric,
		// or parseInt throws. -1 means unset, and the getters return null for it.
		warningLimit = Integer.parseInt(prop.getProperty("mDBStorageQuota"));
		prohibitLimit = Integer.parseInt(prop.getProperty("mDBOverHardQuotaLimit"));				
		maxItemSize = Integer.parseInt(prop.getProperty("messageSizeLimit"));	 	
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
	 	
	 
	public String getMail()
	 {
		return mail;
	 }
	
	 
	public String getLegacyExchDN()
	 {			
		return legacyExchDN;	
	 }
	
	 
	public String getEDBPath()
	 {
		return edbPath;
	 }
	
	 
	public String getSTMPath()
	 {
		return stmPath;
	 }

	 
	public String getOwningServer()
	 {
		return owningServer;
	 }
	 
		/**
		 * This method returns the warning limit value of the public store.
		 * @return Integer representing the warning limit value of the public store, or null if it is not set.
		*/
	public Integer getWarningLimit()
     {
		if(warningLimit == -1)
			return null;
		else
			return warningLimit;
	 }
	
	
	/**
		 * This method returns the prohibit limit value of the public store.
		 * @return Integer representing the prohibit limit value of the public store, or null if it is not set.
		*/
    public Integer getProhibitLimit() 
     {
		if(prohibitLimit == -1)
			return null;
		else
			return prohibitLimit;
	 }
	
	
	/**
		 * This method returns the maximum item size of the public store.
		 * @return Integer representing the maximum allowed item size, or null if it is not set.
		*/
	public Integer getMaxItemSize()
	 {
		if(maxItemSize == -1)
			return null;
		else			
			return maxItemSize;
	 }
}
