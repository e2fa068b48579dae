/*
 * Holds one contact built from a set of directory attribute properties, plus fields the caller
 * fills in later through setters. The constructor copies the identity fields as they are. It
 * reduces targetAddress to the part after its first colon and the distinguished name to its domain
 * components. It turns whenCreated into a GMT timestamp string.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class Contact {
	
	private String guid;
	private String displayName;
	private String mail;
	private String legacyExchDN;
	private String targetAddress;
	private String domainName;
	
	/**
	 * orgID, domain_id, dateTime, deleted and registration_ID are set only through setters and
	 * stay null until then.
	 */
	private Long orgID;
	private Long domain_id;
	private String dateTime;
	
	private Integer deleted;
	
	private Long registration_ID;

	private Object contactCreationTime;
	
	public Contact(Properties prop){
		guid = prop.getProperty("objectGUID");
		displayName = prop.getProperty("displayName");
		mail = prop.getProperty("mail");
		legacyExchDN =prop.getProperty("legacyExchangeDN");
		String temp = prop.getProperty("targetAddress");
		int index = temp.indexOf(":");
		targetAddress = temp.substring(index+1);
		
		temp = prop.getProperty("distinguishedName");
		// Keeps everything from the first "DC=" component on: "CN=a,DC=b,DC=c" becomes "DC=b,DC=c".
		// With no such component, substring(-1) throws.
		index = temp.startsWith("DC=") ? 0 : temp.indexOf(",DC=");
		// An index of 0 keeps the string from its start. Otherwise the comma is skipped: in
		// "CN=a,DC=b" the match is at 4, so substring(5) gives "DC=b".
		domainName = temp.substring(index < 1 ? index : index + 1);
		
		// A missing or non-numeric whenCreated throws here. The number goes through TimeUtil
		// before formatting.
		Long creationTime = Long.parseLong((String)prop.get("whenCreated"));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
		contactCreationTime = simpleDateFormat.format(crD);
	}
	
	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}
	
	public Integer getDeleted() {
		return deleted;
	}

	public String getDateTime() {
		return dateTime;
	}



	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}


	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}




	public Long getDomainID() {
		return domain_id;
	}

	public void setDomainID(Long domainID) {
		domain_id = domainID;
	}




	public String getGuid() {
		
		return guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMail() {
		return mail;
	}

	public String getLegacyExchDN() {
		return legacyExchDN;
	}

	public String getTargetAddress() {
		return targetAddress;
	}

	public String getDomainName() {
		return domainName;
	}
	
	public Long getRegistrationID() {
		return registration_ID;
	}
	
	public void setRegistrationID(Long registrationID) {
		this.registration_ID = registrationID;
	}
	public void setCreationTime(Object creationTime) {
		this.contactCreationTime = creationTime;
	}
	/**
	 * The type is Object because setCreationTime can replace the formatted string with any value.
	 */
	public Object getCreationTime() {
		return contactCreationTime;
	}

}
