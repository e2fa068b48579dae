/*
 * Holds one public folder permission entry with a single numeric access-rights value, deny and
 * inheritance flags, and the folder, server, organization and registration IDs it belongs to.
 * Callers fill it through setters. updateCache then records its permission ID in the shared
 * "PFAdminPermissionCache" under a key built from folder, organization, rights and user.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.Hashtable;

public class PFAdminPermission implements ADObject {
    
    private Long perm_id;
    private String identity;
    private String user;
    private Long accessRights;
    private Long deny;
    private Long isInherited;
    private Long server_id;
    private Long orgID;
    private Long pf_id;
    private String sourcekey;
    private Long registration_ID;
    private String timestamp;
    
    
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setAccessRights(Long accessRights) {
        this.accessRights = accessRights;
    }

    public void setDeny(Long deny) {
        this.deny = deny;
    }

    public void setIsInherited(Long isInherited) {
        this.isInherited = isInherited;
    }
    
    public void setServerID(Long server_id) {
        this.server_id = server_id;
    }
    
    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }
    
    public void setPublicFolderID(Long pf_id) {
        this.pf_id = pf_id;
    }
    
    public void setsourcekey(String sourcekey) {
        this.sourcekey = sourcekey;
    }
    
    public void setPermID(Long perm_id) {
        this.perm_id = perm_id;
    }
    
    public void setRegistrationID(Long registrationID) {
        this.registration_ID = registrationID;
    }
    
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    
    public String getIdentity() {
        return identity;
    }

    public String getUser() {
        return user;
    }

    public Long getAccessRights() {
        return accessRights;
    }

    public Long getDeny() {
        return deny;
    }

    public Long getIsInherited() {
        return isInherited;
    }
    
    public Long getServerID() {
        return server_id;
    }
    
    public Long getOrgID() {
        return orgID;
    }
    
    public Long getPublicFolderID() {
        return pf_id;
    }
    
    public String getsourcekey() {
        return sourcekey;
    }
    
    public Long getPermID() {
        return perm_id;
    }
    
    public Long getRegistrationID() {
        return registration_ID;
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * The cacheName argument is not used, because the cache name is fixed. The method reads the
     * cache table from CacheManager, adds one entry holding PERM_ID, and hands the table back
     * through updateCache.
     */
    public void updateCache(String cacheName) {
        
        CacheManager cm = CacheManager.getInstance();
        
        Hashtable publicFoldersCache = cm.getCache("PFAdminPermissionCache");
        
        Hashtable ht = new Hashtable();
        
        ht.put("PERM_ID",this.getPermID());
        
        // Key example: folder 7, org 2, rights 1 and user "u1" give "7|**|2|**|1|**|u1". A null
        // org ID throws NullPointerException from toString, while any other null part appears as
        // "null". A second permission with the same four parts replaces the first entry.
        publicFoldersCache.put(this.getPublicFolderID()+"|**|"+(this.getOrgID()).toString()+"|**|"+this.getAccessRights()+"|**|"+this.getUser(),ht);
        
        cm.updateCache("PFAdminPermissionCache",publicFoldersCache);
    }
}
