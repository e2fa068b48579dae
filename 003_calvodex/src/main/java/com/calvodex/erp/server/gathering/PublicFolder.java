/*
 * Holds a public folder's directory attributes, read once from a Properties object, plus
 * organization, folder ID, registration, deleted flag and timestamp values that callers set later.
 * updateCache stores the folder ID in the shared "PublicFolderGUIDCache" keyed by GUID. It
 * therefore needs setPublicFolderID called first and a non-null GUID.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.Hashtable;
import java.util.Properties;

public class PublicFolder implements ADObject{
    
    
    private String guid;
    private String displayName;
    private String mail;
    private String legacyExchDN;
    private String homeMDB;
    private Long org_ID;
    private Long public_folder_id;
    private String dateTime;
    private Integer deleted;
    private Long registration_ID;
    public PublicFolder(Properties prop)   {
        guid = prop.getProperty("objectGUID");
        displayName = prop.getProperty("displayName");
        mail = prop.getProperty("mail");
        legacyExchDN = prop.getProperty("legacyExchangeDN");
        homeMDB = prop.getProperty("homeMDB");
        // A homeMDB of "-1" is shown as "-". A missing homeMDB makes equals run on null and throws
        // NullPointerException.
        if(homeMDB.equals("-1"))
        {
        homeMDB = "-";
        }
    }
    
    
    public void setOrgID(Long orgID) {
        this.org_ID = orgID;
    }
    
    public Long getOrgID() {
        return org_ID;
    }
    
    public void setPublicFolderID(Long public_folder_id) {
        this.public_folder_id = public_folder_id;
    }
    
    public Long getPublicFolderID() {
        return public_folder_id;
    }
    
     public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
    
    public String getDateTime() {
        return dateTime;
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
    
   public String getHomeMDB() {
        return homeMDB;
    }
	
	public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

	public Integer getDeleted() {
        return deleted;
    }
   /**
    * cacheName is not used. The GUID is lowercased for the key, so GUIDs that differ only in
    * letter case share one entry and the later call replaces the earlier one. A null GUID throws
    * NullPointerException.
    */
   public void updateCache(String cacheName) {
        
        CacheManager cm = CacheManager.getInstance();
        
        Hashtable publicFoldersCache = cm.getCache("PublicFolderGUIDCache");
        
        Hashtable ht = new Hashtable();
        
        ht.put("PUB_FOLDER_ID",this.getPublicFolderID());
        
        publicFoldersCache.put(this.getGuid().toLowerCase(),ht);
        
        cm.updateCache("PublicFolderGUIDCache",publicFoldersCache);
    }
   public Long getRegistrationID() {
        return registration_ID;
    }
   public void setRegistrationID(Long registrationID) {
        registration_ID = registrationID;
    }
}
