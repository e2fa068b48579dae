/*
 * Holds one mailbox's permission attributes taken from a Properties map or set afterwards: its DN,
 * send-as and full-access strings, and its public-delegate DNs. populateMailboxUserRights reads
 * these values. There, null and "-1" mean different things for send-as, and a null or empty
 * delegate list decides whether PUBLIC_DELEGATES is left alone or cleared.
 */
package com.calvodex.erp.server.gathering;

import java.util.List;
import java.util.Properties;

public class MailboxUserPermission {
  private String distinguishedName = null;
  private String sendAs = null;
  private String fullAccess = null;
  private Long orgID = null;
  private Long registration_ID = null;
  private List<String> publicDelegates = null;

  public MailboxUserPermission(){}

   /*
   * MailboxUserPermission object generation from the mailbox permission attributes
   * @param Properties prop containing all the attributes values
   */
  public MailboxUserPermission(Properties prop){
    // The keys are case-sensitive: "SendAs" is capitalized, while "fullAccess" and
    // "publicDelegates" are not. An absent key leaves its field null.
    this.distinguishedName          = prop.getProperty("distinguishedName");
    if(prop.get("SendAs")!=null)
    {
    this.sendAs  = prop.getProperty("SendAs");
    }
    if(prop.get("fullAccess")!=null)
    {
    this.fullAccess = prop.getProperty("fullAccess");
    }
    if(prop.get("publicDelegates")!=null)
    {
    // The stored list is used as given. populateMailboxUserRights later casts it to ArrayList.
    this.publicDelegates = (List)prop.get("publicDelegates");
    }
  }

  public String getDistinguishedName() {
    return this.distinguishedName;
  }

  public String getSendAs() {
    return this.sendAs;
  }

  public String getFullAccess() {
    return this.fullAccess;
  }

  public void setDistinguishedName(String distinguishedName) {
     this.distinguishedName = distinguishedName;
  }

  public void setFullAccess(String fullAccess) {
     this.fullAccess = fullAccess;
  }

  public void setPublicDelegates(List<String> lDelegates) {
     this.publicDelegates = lDelegates;
  }

  public Long getOrgID() {
    return this.orgID;
  }

  public List<String> getPublicDelegates() {
    return this.publicDelegates;
  }

  public Long getRegistrationID() {
    return this.registration_ID;
  }

  public void setOrgID(Long orgID) {
    this.orgID = orgID;
  }

  public void setRegistrationID(Long registrationID1) {
    this.registration_ID = registrationID1;
  }
}
