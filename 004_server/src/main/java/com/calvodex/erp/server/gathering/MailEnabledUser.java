/*
 * Builds a mail-enabled user record from directory attributes held in a Properties map. Each
 * attribute value is a list, and the constructor reads only its first element. Organization,
 * domain id, timestamp, deletion flag and registration id start as null and are set afterwards
 * through setters.
 */
package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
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

   /*
   * MailEnabledUser object generation while process the mail enabled user xml
   * @param Properties prop containing all the attributes values
   */
  public MailEnabledUser(Properties prop){
    // A missing key throws NullPointerException and an empty list throws
    // IndexOutOfBoundsException. The one exception is targetAddress, which is guarded below.
    this.guid          = (String) ((ArrayList)prop.get("objectGUID")).get(0);
    // The GUID is wrapped in braces, so "abc" is stored as "{abc}".
    this.guid          = "{"+guid+"}";
    this.displayName   = (String) ((ArrayList)prop.get("displayName")).get(0);
    this.mail          = (String) ((ArrayList)prop.get("mail")).get(0);
    this.legacyExchDN = (String) ((ArrayList)prop.get("legacyExchangeDN")).get(0);
    // An empty targetAddress list becomes "-".
    String temp = !((ArrayList)prop.get("targetAddress")).isEmpty()?((String) ((ArrayList)prop.get("targetAddress")).get(0)):"-";
    int index = temp.indexOf(":");
    this.targetAddress = temp.substring(index+1);
    temp = (String) ((ArrayList)prop.get("distinguishedName")).get(0);
    // The domain name runs from the first "DC=" component to the end, so
    // "CN=Ann,OU=X,DC=corp,DC=local" gives "DC=corp,DC=local", or is empty when there is no
    // such component.
    index = temp.startsWith("DC=") ? 0 : temp.indexOf(",DC=");
    // An index of 0 means the name itself starts with "DC=", so nothing is skipped. Any other
    // match skips the leading comma found at index.
    this.domainName = index < 0 ? "" : temp.substring(index < 1 ? index : index + 1);
  }

  public String getGuid() {
    return this.guid;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String getMail() {
    return this.mail;
  }
  public String getLegacyExchDN() {
    return this.legacyExchDN;
  }
  public String getTargetAddress() {
    return this.targetAddress;
  }
  public String getDomainName() {
    return this.domainName;
  }

  public Long getDomainID() {
    return domain_id;
  }
  public void setDomainID(Long domainID) {
    this.domain_id = domainID;
  }

  public Long getOrgID() {
    return this.orgID;
  }

  public void setOrgID(Long orgID) {
    this.orgID = orgID;
  }

  public void setDeleted(Integer deleted1){
    this.deleted = deleted1;
  }

  public Integer getDeleted() {
    return this.deleted;
  }
  public String getDateTime() {
    return this.dateTime;
  }
  public void setDateTime(String dateTime1) {
    this.dateTime = dateTime1;
  }
  public Long getRegistrationID() {
    return this.registration_ID;
  }
  public void setRegistrationID(Long registrationID1) {
    this.registration_ID = registrationID1;
  }

}
