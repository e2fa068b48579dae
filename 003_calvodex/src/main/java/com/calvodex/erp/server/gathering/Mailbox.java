/*
 * Holds one mail-enabled user's directory attributes, read from Properties maps in which single
 * values are strings, multi-valued ones are Lists, and -1 or "-1" stands for no value. The
 * Properties constructor fills the identity fields. setProperties then reads the same kind of map
 * to build the protocol, delivery, quota and restriction flags and to join recipient lists with
 * semicolons, using the server-version map held by EmpUtil. setExpirationDate separately turns
 * accountExpires into a Date. Each setter catches and prints its own exceptions, and the Integer
 * getters return null for a stored -1.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** This is a bean class for storing the Mailbox objects. This object contains all the properties of a mailbox.
 * 
*/
public class Mailbox
{
	private String guid;
	private String aliasName;
	private String canonicalName;
	private String distinguishedName;
	private String mail;
	private String uPN;
	private String displayName;
	private String samAccountName;
	private String legacyExchDN;
	private String department;
	private String domainName;
	private String privateStoreDN;
	private String serverLegacyExchDN;
	private String accountExpires;
	
	/**
	 * Null when the account never expires, when the converted time is not after the Java epoch, or
	 * before setExpirationDate has run.
	 */
	private Date expirationDate;

	private long expirationTime;	

	private int userAccountControl;
	/**
	 * setProperties starts this at 15 and clears bit 1 for an OWA match, 4 for POP3, 8 for IMAP4
	 * and 2 for the wireless setting, so a set bit means that protocol was not disabled.
	 */
	private int protocolSettingsFlag;
	private int msgDelivSettingsFlag;
	
	/**
	 * -1 is kept as read, and the getters hand it back as null.
	 */
	private int resSendingSize, resReceivingSize, resRecipientLimit;
	
	private int defStorageQuotaFlag, storageQuotaLimit, overQuotaLimit, hardQuotaLimit;
	
	private boolean isHidden;
	/**
	 * Bit 1 means authentication is required to send, bit 2 that both accept lists are empty, bit
	 * 4 that acceptFrom is non-empty and bit 8 that acceptExcept is non-empty.
	 */
	private int msgRestrictionsFlag;
	/**
	 * The three list fields start empty so setProperties can append to them with concat, and they
	 * become null when nothing was appended.
	 */
	private String acceptFrom = new String();
	private String acceptExcept = new String();
	private String delegate = new String();
	private String forwardTo;

	public Mailbox()
	{
	}
	
	/**
	 * This constructor method is used for passing the Properties instance containing the attributes of a mail-enabled User object and all their values. 
	 * <p>
	 * This method doesn't implement the calculation of the expirationDate. For calculating the expry date setExpirationDate() method has to be used.
	*/
	public Mailbox(Properties prop)
	{
		// Fills only identity and location fields; the flag and limit fields stay 0 until
		// setProperties runs.
		guid = prop.getProperty("objectGUID");
		
		aliasName = prop.getProperty("mailNickname");
		canonicalName = prop.getProperty("canonicalName");
		mail = prop.getProperty("mail");
		uPN = prop.getProperty("userPrincipalName");
		displayName = prop.getProperty("displayName");
		samAccountName = prop.getProperty("sAMAccountName");
		
		legacyExchDN = prop.getProperty("legacyExchangeDN");
		if (legacyExchDN != null)
			legacyExchDN = legacyExchDN.toUpperCase();
		department = prop.getProperty("department");
		// The department attribute must be present here, and the text "-1" is turned into null.
		if (department.equals("-1"))
			department = null;

		distinguishedName = prop.getProperty("distinguishedName");
		// domainName is the DN suffix from the first "DC=" onward, so
		// "CN=user1,OU=Sales,DC=corp,DC=local" gives "DC=corp,DC=local"; the DN must be present
		// and contain "DC=".
		int index = distinguishedName.indexOf("DC=");
		domainName = distinguishedName.substring(index);

		privateStoreDN = prop.getProperty("homeMDB");
		serverLegacyExchDN = prop.getProperty("msExchHomeServerName");
				
		userAccountControl = Integer.parseInt(prop.getProperty("userAccountControl"));
	}
	
	
	/**
	 * This method is used to set the other celled fields of the object with the appropriate values. 
	 * <p>
	 * The parameter used by this method should be a Properties instance containing the attribute values of an LDAP user object.
	 * <p>
	 * This method doesn't set the expirationDate value of the object. For calculating the expry date setExpirationDate() method has to be used.
	 * 
	 * @param prop Properties instance containing the attributes of an LDAP User object and their values.
	*/
	public void setProperties(Properties prop)
	 {
		// Exceptions are printed and swallowed, so fields assigned before the failing step keep
		// their new values and later ones keep whatever they held before.
		try
		 {
			guid = prop.getProperty("objectGUID");
			EmpUtil.log(1, "Object Guid : "+guid);
			
			serverLegacyExchDN = prop.getProperty("msExchHomeServerName");
			String owa; 
			Map<String,String> servers = EmpUtil.getInstance().getServerMap();
			if(!servers.isEmpty())
			 {
				String version = servers.get(serverLegacyExchDN);
				if(version != null) 
				 {
					if(version.startsWith("8.") || version.startsWith("14."))
						owa = new String("OWA\u00a70");
					else
						owa = new String("HTTP\u00a70");
				 }
				else
					owa = new String("OWA\u00a70");
			 }	
			else
				owa = new String("OWA\u00a70");
			
			EmpUtil.log(1,"OWA Comparison Based on server version : "+owa);
			
			// Multi-valued attributes are read with get rather than getProperty because they are
			// stored as Lists; each must be present, though it may be empty.
			List<String> ltemp = (List)prop.get("protocolSettings");
			EmpUtil.log(1,"Values Present in Attribute : "+ltemp);
			protocolSettingsFlag = 15;
			
			if(!ltemp.isEmpty())
			 {
				String protocol[] = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for(int i=0; i<protocol.length; i++)
				 {
					EmpUtil.log(1,"Protocol Value : "+protocol[i]);
					if(protocol[i].indexOf(owa) != -1)
					 {
						EmpUtil.log(1,"Going to disable OWA");
						protocolSettingsFlag = (protocolSettingsFlag & 0xe ); //1110
					 }
					else if(protocol[i].indexOf("POP3\u00a70") != -1)	
					 {
						EmpUtil.log(1,"Going to disable POP3");
						protocolSettingsFlag = (protocolSettingsFlag & 0xb ); //1011
					 }
					else if(protocol[i].indexOf("IMAP4\u00a70") != -1)	
					 {
						EmpUtil.log(1,"Going to disable IMAP4");
						protocolSettingsFlag = (protocolSettingsFlag & 0x7 );	//0111
					 }	
					EmpUtil.log(1,"Protocol Settings Flag : "+protocolSettingsFlag);
				 }
			 }
			
			// A value of -1 is skipped; otherwise bit 2 of the attribute clears bit 2 of the flag,
			// so 3 turns 15 into 13.
			int itemp = Integer.parseInt(prop.getProperty("msExchOmaAdminWirelessEnable"));
			if((itemp != -1) && (((itemp & 2) == 2)))
			 {
				EmpUtil.log(1,"Going to disable OMA");
				protocolSettingsFlag = (protocolSettingsFlag & 0xd);	//1101
			 }
			EmpUtil.log(1,"Final Protocol Settings Flag : "+protocolSettingsFlag);			
		
			// Each -1 limit sets one delivery bit: a sending size of -1 with the others at 10240
			// gives 1, and all three at -1 gives 7.
			msgDelivSettingsFlag = 0;
			resSendingSize = Integer.parseInt(prop.getProperty("submissionContLength"));
			if(resSendingSize == -1)
				msgDelivSettingsFlag = (msgDelivSettingsFlag | 1);
		
			resReceivingSize = Integer.parseInt(prop.getProperty("delivContLength"));	
			if(resReceivingSize == -1)
				msgDelivSettingsFlag = (msgDelivSettingsFlag | 2);
		
			resRecipientLimit = Integer.parseInt(prop.getProperty("msExchRecipLimit"));
			if(resRecipientLimit == -1)
				msgDelivSettingsFlag = (msgDelivSettingsFlag | 4);
			
			defStorageQuotaFlag = 0;
			itemp = Integer.parseInt(prop.getProperty("mDBUseDefaults"));
			if(itemp == 1)
				defStorageQuotaFlag = (defStorageQuotaFlag | 1);
		
			storageQuotaLimit = Integer.parseInt(prop.getProperty("mDBStorageQuota"));
			overQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverQuotaLimit"));
			hardQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverHardQuotaLimit"));
			// Only exactly 1 sets isHidden; 0, -1 and every other number leave it false.
			itemp = Integer.parseInt(prop.getProperty("msExchHideFromAddressLists"));
			if(itemp == 1)
				isHidden = true;
			else
				isHidden = false;
		
			msgRestrictionsFlag = 0;
			itemp = Integer.parseInt(prop.getProperty("msExchRequireAuthToSendTo"));
			if(itemp == 1)	
				msgRestrictionsFlag = (msgRestrictionsFlag | 1);

			// authOrig entries are trimmed and joined with ";", with no separator before the
			// first.
			ltemp = (List)prop.get("authOrig");
			if(!ltemp.isEmpty())
			 {
				String accept[] = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for(int i=0; i<accept.length; i++)
				 {
					if(i != 0)
						acceptFrom = acceptFrom.concat(";");
					acceptFrom = acceptFrom.concat(accept[i].trim());
				 }
			 }
		
			// dLMemSubmitPerms entries follow the authOrig ones, with a ";" between the two groups
			// only if the first was non-empty. For example, authOrig [a, b] and dLMemSubmitPerms
			// [c] give "a;b;c".
			ltemp = (List)prop.get("dLMemSubmitPerms");
			if(!ltemp.isEmpty())
			 {
				String accept[] = (String[]) ltemp.toArray(new String[ltemp.size()]);

				if(acceptFrom.length()>0)
					acceptFrom = acceptFrom.concat(";");
				for(int i=0; i<accept.length; i++)
				 {
					acceptFrom = acceptFrom.concat(accept[i].trim());
					if(i != accept.length-1)
						acceptFrom = acceptFrom.concat(";");
				 }
			 }
		
			// unauthOrig and dLMemRejectPerms fill acceptExcept the same way authOrig and
			// dLMemSubmitPerms fill acceptFrom.
			ltemp = (List)prop.get("unauthOrig");
			if(!ltemp.isEmpty())
			 {
				String accept[] = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for(int i=0; i<accept.length; i++)
				 {
					if(i != 0)
						acceptExcept = acceptExcept.concat(";");
					acceptExcept = acceptExcept.concat(accept[i].trim());
				 }
			 }
		
			ltemp = (List)prop.get("dLMemRejectPerms");
			if(!ltemp.isEmpty())
			 {	
				String accept[] = (String[]) ltemp.toArray(new String[ltemp.size()]);
				
				if(acceptExcept.length()>0)
					acceptExcept = acceptExcept.concat(";");
				for(int i=0; i<accept.length; i++)
				 {
					acceptExcept = acceptExcept.concat(accept[i].trim());
					if(i != accept.length-1)
							acceptExcept = acceptExcept.concat(";");
				 }
			 }
			
			// The bits are derived before empty strings become null, because the length checks
			// need non-null strings. For example, acceptFrom "a;b;c" with no exceptions adds 4 and
			// leaves acceptExcept null.
			if((acceptFrom.length() == 0) && (acceptExcept.length() == 0))
				msgRestrictionsFlag = (msgRestrictionsFlag | 2);
			if(acceptFrom.length() == 0)
				acceptFrom = null;
			else
				msgRestrictionsFlag = (msgRestrictionsFlag | 4);
			if(acceptExcept.length() == 0)
				acceptExcept = null;
			else
				msgRestrictionsFlag = (msgRestrictionsFlag | 8);	
			// publicDelegates entries are trimmed and joined with ";", and delegate becomes null
			// if the list was empty.
			ltemp = (List)prop.get("publicDelegates");
			if(!ltemp.isEmpty())
			 {
				String dels[] = (String[]) ltemp.toArray(new String[ltemp.size()]);
				for(int i=0; i<dels.length; i++)
				 {
					delegate = delegate.concat(dels[i].trim());
					if(i != dels.length-1)
						delegate = delegate.concat(";");
				 }
			 }
			if(delegate.length() == 0)
				delegate = null;
			
			// altRecipient must be present, and "-1" becomes null.
			forwardTo = prop.getProperty("altRecipient");
			if(forwardTo.equals("-1"))
				forwardTo = null;
		 }
		catch(Exception e)
		 {
			e.printStackTrace();
		 }
	 }
	 
	 
	 /** This method is used to set the value of the expirationDate field of the object. The actual calculation of the date is done by using the accountExpires
	  * attribute value.
	 */
	 public void setExpirationDate(Properties prop)
	  {
		// Also sets guid, which fills it even on a Mailbox built with the no-argument constructor.
		// A non-numeric accountExpires is printed and leaves expirationDate unchanged.
		try
		 {
			guid = prop.getProperty("objectGUID");
			EmpUtil.log(1, "Object Guid : "+guid);
			accountExpires = prop.getProperty("accountExpires");
			
			expirationTime = Long.parseLong(accountExpires);
			
			// Both 0 and Long.MAX_VALUE give a null date.
			if(expirationTime != 0 && expirationTime != Long.parseLong("9223372036854775807"))
			 {
				// Windows file time (100ns units since 1601) to Java milliseconds since 1970
				long javaTime = expirationTime - Long.parseLong("116444736000000000"); 
				
				if(javaTime>0)
				 {
					// The integer division to milliseconds drops any sub-millisecond remainder.
					javaTime /= 10000;	
					
					// One millisecond is subtracted first. Formatting to whole seconds and parsing
					// back with Timestamp.valueOf then drops the milliseconds, both steps using
					// the default time zone. For example, accountExpires one second past the
					// offset gives javaTime 1000 and Date 999, which yields a Timestamp at exactly
					// the epoch.
					Date date = new Date(javaTime-1); 
					String dateFormat = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
					expirationDate = Timestamp.valueOf(simpleDateFormat.format(date)); 
				 }
				else
					expirationDate = null;
			 }
			else 
				expirationDate = null;
		 }
		catch(Exception e)
		 {
			e.printStackTrace();
		 }
	  }
	

	public String getGuid()
	 {
		return guid;
	 }
	 
	public String getAliasName()
	 {
		return aliasName;
	 }
	 
	 
	public String getCanonicalName()
	 {
		return canonicalName;
	 }

	
	public String getDN()
	 {
		return distinguishedName;
	 }
	
	
	public String getMail()
	 {
		return mail;
	 }
	 
	 
	public String getUPN()
	 {
		return uPN;
	 }
	 
	 
	public String getDisplayName()
	 {
		 return displayName;
	 }
	
	
	public String getSAMAccountName()
	 {
		return samAccountName;
	 }
	 
	 
	public String getLegacyExchDN()
	 {
		return legacyExchDN;
	 }
	 
	
	public String getDepartment()
	 {
		return department;
	 }
	 
	 
	public String getDomainName()
	 {
		return domainName;
	 }
	 			
		
	public int getUserAccountControl()
	 {
		return userAccountControl;
	 }
	
		
	public String getPrivateStoreDN()
	 {
		return privateStoreDN;
	 }
	 	 
		
	public String getServerLegacyExchDN()
	 {
		return serverLegacyExchDN;
	 }
	
	 
	public int getProtocolSettingsFlag()
	 {
		return protocolSettingsFlag;
	 }


	public int getMsgDelivSettingsFlag()
	 {
		return msgDelivSettingsFlag;
	 }
	 

	/**
	 * -1 comes back as null and any other value is boxed; the Integer getters below follow the
	 * same rule.
	 */
	public Integer getResSendingSize()
	 {
		if(resSendingSize == -1)
			return null;
		else			
			return resSendingSize;
	 }
	

	public Integer getResReceivingSize()
	 {
		if(resReceivingSize == -1)
			return null;
		else			
			return resReceivingSize;
	 }
	
	
	public Integer getResRecipientLimit()
	 {
		if(resRecipientLimit == -1)
			return null;
		else			
			return resRecipientLimit;
	 }
	
	
	public int getDefStorageQuotaFlag()
	 {
		return defStorageQuotaFlag;
	 }
	
	
	public Integer getStorageQuotaLimit()
	 {
		if(storageQuotaLimit == -1)
			return null;
		else			
			return storageQuotaLimit;
	 }
	 
		
	public Integer getOverQuotaLimit()
	 {
		if(overQuotaLimit == -1)
			return null;
		else			
			return overQuotaLimit;
	 }
	
		
	public Integer getHardQuotaLimit()
	 {
		if(hardQuotaLimit == -1)
			return null;
		else			
			return hardQuotaLimit;
	 }
	
	
	public boolean getIsHidden()
	 {
		return isHidden;
	 }
	 
	
	public int getMsgRestrictionsFlag()
	 {
		return msgRestrictionsFlag;
	 }
	 
	
	/**
	 * A semicolon-joined list, or null when empty; it is still the empty string if setProperties
	 * never ran.
	 */
	public String getAcceptFrom()
	 {
		return acceptFrom;
	 }
	
	
	public String getAcceptExcept()
	 {
		return acceptExcept;
	 }
	
	
	/**
	 * Null when publicDelegates was empty; it is the empty string before setProperties runs.
	 */
	public String getDelegate()
	 {
		return delegate;
	 }


	public String getForwardTo()
	 {
		return forwardTo;
	 }

	 
	 /**
	  * Null unless setExpirationDate read an expiry other than 0 or Long.MAX_VALUE that falls
	  * after the epoch.
	  */
	 public Date getExpirationDate()
	  {
		return expirationDate;
	  }
}
