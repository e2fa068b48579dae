/*
 * Holds one directory user account, filled either from a set of directory attributes or from a
 * Mailbox, and later given database ids with setters. updateCache writes the user into up to four
 * lookup caches held by CacheManager. Those caches are keyed by lower-cased GUID, by
 * "domain|**|sAMAccountName", by SID and by UPN. Set the user id, domain name and domain id before
 * calling updateCache, because the cache entries are built from them.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.Hashtable;
import java.util.Properties;

public class User implements ADObject {
    private String guid;
    private String sid;
    private String domainName;
    private String domainDN;
    private String samAccnt;
    private String dn;
    private boolean isByPassAudit;
    private String cannName;
    private Long orgID;
    private Long user_id;
    private Long regId;
    private Long domain_id;
    private String dateTime;
    private Integer deleted;
    private String userPrincipalName;

    /**
     * Requires a distinguishedName containing "DC=" and a msExchBypassAudit that parses as an
     * integer. A missing name makes temp null and fails at indexOf, a name without "DC=" makes
     * substring(-1) throw, and an absent audit value makes parseInt(null) throw
     * NumberFormatException.
     */
    public User(Properties prop) {
        guid    = prop.getProperty("objectGUID");
        sid     = prop.getProperty("objectSid");
        samAccnt = prop.getProperty("sAMAccountName");
        userPrincipalName = prop.getProperty("userPrincipalName");
        String temp = prop.getProperty("distinguishedName");
        dn     = temp;
        cannName = prop.getProperty("canonicalName");
        // domainDN is the suffix from the first "DC=" onward; for example
        // "CN=Ann,OU=Staff,DC=corp,DC=local" gives "DC=corp,DC=local".
        int index = temp.indexOf("DC=");
        domainDN = temp.substring(index);
        // Only the value 1 sets the bypass flag; 0 or any other integer leaves it false.
        int itemp = Integer.parseInt(prop.getProperty("msExchBypassAudit"));
        if(itemp ==1){
            isByPassAudit = true;
        }else{
            isByPassAudit = false;
        }
    }

    /**
     * Copies only GUID, sAMAccountName, SID and domain id, so dn, domainDN, canonical name and UPN
     * stay null and isByPassAudit stays false.
     */
    public User(Mailbox mbx) {
        guid     = mbx.getGuid();
        samAccnt = mbx.getSAMAccountName();
        sid      = mbx.getSid();
        domain_id = mbx.getDomainID();
    }
    
	public void setSAMAccountName(String sam) {
        samAccnt = sam;
    }

	public void setRegistrationID(Long regId) {
        this.regId = regId;
    }
	
	 public Long getRegistrationID() {
	        return this.regId;
	    }
	

	public String getDomainDN() {
        return domainDN;
    }

	public String getSAMAccountName() {
        return samAccnt;
    }

    public void setCannName(String cann) {
        cannName = cann;
    }
    
    public String getCannName() {
        return cannName;
    }
    
    public void setUserPrincipalName(String userPrncplName) {
        userPrincipalName = userPrncplName;
    }

	public String getUserPrincipalName() {
        return userPrincipalName;
    }
    
    public void setDN(String dn) {
        this.dn = dn;
    }

	public String getDN() {
        return dn;
    }
    
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

	public Integer getDeleted() {
        return deleted;
    }
    
    public String getDateTime() {
        return this.dateTime;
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
    
    public Long getUserId() {
        return user_id;
    }
    
    public void setUserID(Long userID) {
        this.user_id = userID;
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

	public String getSid() {
        return sid;
    }

	public String getDomainName() {
        return domainName;
    }

	public boolean getIsByPassAudit() {
        return isByPassAudit;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    /**
     * Acts only for the name "AllUserCaches"; any other name leaves every cache untouched. The
     * GUID must be non-null because it is lower-cased for the key.
     */
    @Override
    public void updateCache(String cacheName) {
        CacheManager cm = CacheManager.getInstance();
        if (cacheName.equals("AllUserCaches")){
            Hashtable ht = null;
            // Each cache is read from CacheManager, given the new entry and handed back through
            // updateCache under the same name.
            Hashtable usersCache = cm.getCache("UserGUIDCache");
            ht = new Hashtable();
            // Hashtable rejects null values, so the user id must be set before this call or put
            // throws NullPointerException.
            ht.put("ADUSER_ID", this.getUserId());//No I18N
            usersCache.put(this.getGuid().toLowerCase(),ht);
            cm.updateCache("UserGUIDCache", usersCache);
            Hashtable usersInputCache=cm.getCache("UserInputCache");
            ht = new Hashtable();
            ht.put("ADUSER_ID", this.getUserId());//No I18N
            // For example domain "CORP" and account "Ann" give the key "corp|**|ann"; an unset
            // domain name makes the key begin with "null|**|".
            String key = this.getDomainName() + "|**|" + this.getSAMAccountName();
            key = key.toLowerCase();
            usersInputCache.put(key, ht);
            cm.updateCache("UserInputCache", usersInputCache);
            String userSid = this.getSid();
            // The SID and UPN caches are written only when those values exist, so a user built
            // from a Mailbox never reaches the UPN cache.
            if(userSid != null){
                Hashtable usersSidCache = cm.getCache("UserSIDCache");
                ht = new Hashtable();
                ht.put("NAME", this.getSAMAccountName());//No I18N
                ht.put("ADUSER_ID", this.getUserId());//No I18N
                // Domain id goes into a Hashtable too, so it must be non-null here as well.
                ht.put("DOMAIN_ID", this.getDomainID());//No I18N
                usersSidCache.put(userSid.toLowerCase(),ht);
                cm.updateCache("UserSIDCache", usersSidCache);
            }            
            if(this.getUserPrincipalName() != null){
                Hashtable upnCache = cm.getCache("UserUPNCache");
                ht = new Hashtable();
                ht.put("ADUSER_ID", this.getUserId());//No I18N
                upnCache.put(this.getUserPrincipalName().toLowerCase(),ht);
                cm.updateCache("UserUPNCache", upnCache);
            }            
        }
    }
}
