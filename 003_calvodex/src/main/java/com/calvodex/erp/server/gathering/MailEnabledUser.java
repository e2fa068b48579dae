/*
 * Builds a record of one mail-enabled directory entry from a Properties map of attribute values.
 * The constructor copies the GUID, display name, mail and legacy DN as given, strips the prefix
 * from targetAddress and cuts distinguishedName down to its domain part. The organisation, domain
 * and registration IDs, the timestamp and the deleted marker start null and are filled only
 * through the setters.
 */
package com.calvodex.erp.server.gathering;

import java.util.Properties;

public class MailEnabledUser {
	
	private String guid = null;
	private String displayName = null;
	private String mail = null;
	private String legacyExchDN = null;
	private String targetAddress = null;
	private String domainName = null;
	private Long orgID = null;
	private Long domain_id = null;
	private String dateTime = null;
	private Integer deleted = null;
	private Long registration_ID = null;
	
	 public MailEnabledUser(Properties prop)
	 {
		 int index = -1;
		 this.guid = prop.getProperty("objectGUID");
		 this.displayName = prop.getProperty("displayName");
		 this.mail = prop.getProperty("mail");
		 this.legacyExchDN = prop.getProperty("legacyExchangeDN");
		 // The targetAddress and distinguishedName properties must be present, since their values
		 // are searched without a null check.
		 String temp = prop.getProperty("targetAddress");
		 index = temp.indexOf(":");
		 this.targetAddress = temp.substring(index + 1);
		 temp = prop.getProperty("distinguishedName");
		 // Keeps everything from the first "DC=" component on, so "CN=x,OU=y,DC=corp,DC=com" gives
		 // "DC=corp,DC=com". A value with no "DC" makes substring(-1) throw.
		 index = temp.startsWith("DC=") ? 0 : temp.indexOf(",DC=");
		 // An index below 1 is used as is, so a value that begins with "DC=" keeps position 0,
		 // while a later ",DC=" match is moved past its comma.
		 this.domainName = temp.substring(index < 1 ? index : index + 1);
	 }
	 public String getGuid(){
			return this.guid;
		}
		
		public String getDisplayName(){
			return this.displayName;
		}
		
		public String getMail(){
			return this.mail;
		}
		
		public String getLegacyExchDN(){
			return this.legacyExchDN;
		}
		
		public String getTargetAddress(){
			return this.targetAddress;
		}
		
		public String getDomainName(){
			return this.domainName;
		}
		public Long getDomainID() {
			return domain_id;
		}

		public void setDomainID(Long domainID) {
			this.domain_id = domainID;
		}
		
		public Long getOrgID() {
			return orgID;
		}

		public void setOrgID(Long orgID) {
			this.orgID = orgID;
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
			
			public Long getRegistrationID(){return registration_ID;}
			public void setRegistrationID(Long registrationID){this.registration_ID = registrationID; }

}
