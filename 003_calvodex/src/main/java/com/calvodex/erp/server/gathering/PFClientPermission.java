/*
 * Holds one client permission on a public folder: a list of access-right values in place of a
 * single one, its own access-right ID, and the folder, server, organization and registration IDs.
 * It is filled and read only through setters and getters. Its updateCache leaves every cache
 * untouched.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.model.ADObject;

import java.util.ArrayList;

public class PFClientPermission implements ADObject {
    
    private Long perm_id;
    private String identity;
    private String user;
    private ArrayList<Long> accessRights;
    private Long server_id;
    private Long orgID;
    private Long pf_id;
    private String sourcekey;
    private Long registration_ID;
    private Long accRightId;
    private String timestamp;
     
    
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getAccessRights.
     */
    public void setAccessRights(ArrayList<Long> accessRights) {
        this.accessRights = accessRights;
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
    
    public void setAccRightID(Long accRightId) {
        this.accRightId = accRightId;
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

    public ArrayList<Long> getAccessRights() {
        return accessRights;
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
    
    public Long getAccRightID() {
        return accRightId;
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * Empty body, so client permissions are never written to a cache and cacheName is ignored.
     */
    public void updateCache(String cacheName) {
    }
}
