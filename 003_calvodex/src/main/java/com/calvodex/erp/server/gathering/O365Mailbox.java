/*
 * Builds one mailbox record from a table of string attributes, and keeps server, database, archive
 * DN and send-on-behalf values beside the inherited mailbox fields. The constructor copies text
 * attributes, then turns sizes, counts, logon time, recipient type and the hidden flag into typed
 * or normalized values. It uses getActualSize for byte counts and recipientTypeTable for type
 * codes. Any parse failure ends construction with an unchecked exception.
 */
package com.calvodex.erp.server.gathering;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;

public class O365Mailbox extends Mailbox {
    
    private Long accountId;
    private String o365ServerName;
    private String o365Database;
    private String archLegacyDN;
    private String sendOnBehalf;
    
    /**
     * Maps each recipient type name to a numeric code kept as a string. A name not in the table
     * gives null, which the constructor replaces with "1".
     */
    public static Hashtable recipientTypeTable = null;
    
    static {
	recipientTypeTable = new Hashtable();
  	recipientTypeTable.put("DiscoveryMailbox", "536870912");
  	recipientTypeTable.put("PublicFolder", "68719476736");
  	recipientTypeTable.put("UserMailbox", "1");
  	recipientTypeTable.put("LinkedMailbox", "2");
  	recipientTypeTable.put("SharedMailbox", "4");	//No I18N
  	recipientTypeTable.put("LegacyMailbox", "8");
  	recipientTypeTable.put("RoomMailbox", "16");
  	recipientTypeTable.put("EquipmentMailbox", "32");	//No I18N
  	recipientTypeTable.put("SystemMailbox", "8388608");
  	recipientTypeTable.put("HealthMailbox", "549755813888");
    }
    
    public O365Mailbox(Hashtable prop) {
        // Fields are set in order. An exception at any step is printed and passed on, so no
        // half-filled mailbox is returned.
        try{
        	mail = (String)prop.get("PrimarySmtpAddress");
		displayName = (String)prop.get("DisplayName");
		uPN = (String)prop.get("UserPrincipalName");
		aliasName = (String)prop.get("Alias");
		legacyExchDN = (String)prop.get("LegacyExchangeDN");
		distinguishedName = (String)prop.get("DistinguishedName");
		o365ServerName = (String)prop.get("ServerName");
		o365Database = (String)prop.get("Database");
		archName = (String)prop.get("DisplayName");
		archGuid = (String)prop.get("MailboxGuid");
		archLegacyDN = (String)prop.get("LegacyDN");
		archState = (String)prop.get("ArchiveState");
		sendOnBehalf = (String)prop.get("GrantSendOnBehalfTo");
		forwardTo = (String)prop.get("ForwardingAddress");
		
		// Drops one trailing semicolon only, so "a;b;" becomes "a;b" and "a;b;;" becomes "a;b;".
		if(sendOnBehalf!=null && sendOnBehalf.endsWith(";"))
		{
			sendOnBehalf = sendOnBehalf.substring(0, sendOnBehalf.length() - 1) ;
		}
		
		if(prop.containsKey("ItemCount"))
		{
			itemCount = Integer.parseInt((String)prop.get("ItemCount"));
		}
			
		if(prop.containsKey("TotalItemSize"))
		{
			// The same parsed byte count feeds both the string totalItemSize and the numeric
			// archSize. This value is not checked for "bytes" first, so text without it throws
			// inside getActualSize.
			totalItemSize = getActualSize((String)prop.get("TotalItemSize"));
			archSize = Long.parseLong(totalItemSize);
		}
		
		// Quotas are parsed only when the text carries a byte count, so a value without "bytes"
		// leaves the quota unset instead of throwing in getActualSize.
		if(prop.containsKey("ArchiveQuota") && ((String)prop.get("ArchiveQuota")).contains("bytes"))
		{
			archQuota = Long.parseLong(getActualSize((String)prop.get("ArchiveQuota")));
		}
		
		if(prop.containsKey("ArchiveWarningQuota") && ((String)prop.get("ArchiveWarningQuota")).contains("bytes"))
		{
			archWarnQuota = Long.parseLong(getActualSize((String)prop.get("ArchiveWarningQuota")));
		}
		
		if(mail!=null)
		{
			if(prop.containsKey("PrimarySmtpAddress"))
			{
				// Takes everything after the first '@'. With no '@', indexOf gives -1 and the
				// whole address is kept.
				domainName =  mail.substring(mail.indexOf("@")+1);
			}
		}
		
		if(prop.get("RecipientTypeDetails")!=null)
		{
			recipientTypeDetails = (String)recipientTypeTable.get((String)prop.get("RecipientTypeDetails"));
		}
		
		if(recipientTypeDetails==null)
	  	{		
			recipientTypeDetails = "1";
	  	}
		
		// ExchangeGuid wins over MailboxGuid. With neither key, guid keeps whatever value it had.
		if(prop.containsKey("ExchangeGuid"))
		{
			guid = (String)prop.get("ExchangeGuid");
		}
		else
		{
			if(prop.containsKey("MailboxGuid"))
			{
				guid = (String)prop.get("MailboxGuid");
			}
		}
		
		if(prop.get("LastLogonTime")!=null && !prop.get("LastLogonTime").toString().isEmpty())
 		{
			// The value is read as milliseconds since the epoch and rendered in GMT, so "0"
			// becomes "1970-01-01 00:00:00".
			Long logonTime = Long.parseLong((String)prop.get("LastLogonTime"));
 			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	//No I18N
 			simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
 			Date crD = new Date(logonTime);
 			mailboxLastLogonTime = simpleDateFormat.format(crD);
 		}
		
		if (prop.get("HiddenFromAddressListsEnabled")!=null && "True".equalsIgnoreCase(prop.get("HiddenFromAddressListsEnabled").toString())) { //No I18N
			isHidden = true;
		}
		else {
			isHidden = false;
		}
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the text between "(" and the character before "bytes", with commas removed: "1.5 GB
     * (1,610,612,736 bytes)" gives "1610612736". Without "(" the cut starts at index 0. Without
     * "bytes" the end index is negative and substring throws StringIndexOutOfBoundsException. Null
     * yields "0".
     */
    public String getActualSize(String actualSize){
    	if(actualSize!=null){
    		actualSize = actualSize.substring(actualSize.indexOf("(")+1,actualSize.indexOf("bytes")-1).replaceAll(",", "");
    	}else{
    		actualSize = "0";
    	}
    	return actualSize;
    }
    
    public void setAccountId(Long accountId)
    {
	this.accountId = accountId;
    }
    
    public Long getAccountID()
    {
	return accountId;
    }
    
    public String getServerName()
    {
	return o365ServerName;
    }
    
    public String getDatabaseName()
    {
	return o365Database;
    }
    
    public String getArchLegacyDN()
    {
	return archLegacyDN;
    }
    
    public String getSendOnBehalf()
    {
	return sendOnBehalf;
    }
    
}
