/*
 * Builds a contact record from a Properties of directory attributes, deriving targetAddress and
 * domainName by slicing strings; the organisation, domain, registration, time and deleted values
 * are set later through setters.
 */
package com.calvodex.erp.server.gathering;

import java.util.Properties;

public class Contact {
	private String guid;
	private String displayName;
	private String mail;
	private String legacyExchDN;
	private String targetAddress;
	private String domainName;
	private Long orgID;
	private Long domain_id;
	private String dateTime;
	private Integer deleted;
	private Long registration_ID;

	public Contact(Properties prop) {
		this.guid = prop.getProperty("objectGUID");
		this.displayName = prop.getProperty("displayName");
		this.mail = prop.getProperty("mail");
		this.legacyExchDN = prop.getProperty("legacyExchangeDN");
		
		String temp = prop.getProperty("targetAddress");
		int index = temp.indexOf(":");
		this.targetAddress= temp.substring(index+1); 
		
		temp = prop.getProperty("distinguishedName");
		// Keeps everything from the first "DC=" component: "CN=x,OU=y,DC=corp,DC=com" becomes
		// "DC=corp,DC=com". Without a "DC=" component, substring(-1) throws.
		index = temp.startsWith("DC=") ? 0 : temp.indexOf(",DC=");
		// A positive index points at the comma of ",DC=", so one is added to start at "DC=".
		if (index > 0) index++;
		this.domainName = temp.substring(index); 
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
		this.domain_id = domainID;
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

}
