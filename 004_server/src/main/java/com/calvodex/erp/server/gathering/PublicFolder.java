/*
 * Builds a public folder record from a property map whose attribute values are lists of strings,
 * taking the first element of each, plus an orgId held as a Long. The constructor braces the GUID
 * and puts placeholders in for a missing legacy DN or home database. It takes the domain part from
 * the distinguished name and looks up the organizational unit ID through OUUtil. The folder,
 * registration and domain IDs, the timestamp and the deleted flag start empty and are filled in
 * through setters. updateCache then records the folder ID in the shared GUID cache under the
 * lowercased GUID.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class PublicFolder implements ADObject {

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
    private String dn;
    private Long ouID;
    private String domainName;
    private Long domainID;

    public PublicFolder(Properties prop) {
        // Read first because the organizational unit lookup at the end of the constructor needs
        // it.
        org_ID = (Long) prop.get("orgId");
        // objectGUID, displayName, mail and distinguishedName must be present with at least one
        // value. A missing one throws NullPointerException, and an empty list throws
        // IndexOutOfBoundsException.
        guid = ((ArrayList<String>) prop.get("objectGUID")).get(0);
        // Example: a raw value abc is stored as {abc}, the same form that becomes the cache key in
        // updateCache.
        guid = "{" + guid + "}";
        displayName = ((ArrayList<String>) prop.get("displayName")).get(0);
        mail = ((ArrayList<String>) prop.get("mail")).get(0);
        // Absent attributes get placeholders instead of null: "-1" for the legacy DN and "-" for
        // the home database.
        if (prop.get("legacyExchangeDN") != null) {
            legacyExchDN = ((ArrayList<String>) prop.get("legacyExchangeDN")).get(0);
        } else {
            legacyExchDN = "-1";
        }
        if (prop.get("homeMDB") == null) {
            homeMDB = "-";
        } else {
            homeMDB = ((ArrayList<String>) prop.get("homeMDB")).get(0);
        }

        /**
         * getting (DN) Distinguished Name
         */

        dn = ((ArrayList<String>) prop.get("distinguishedName")).get(0);
        String temp = dn;
        // Everything from the first "DC=" onward becomes the domain name. For example,
        // "CN=Folder,OU=Mail,DC=corp,DC=local" gives "DC=corp,DC=local", and a DN with no DC
        // component leaves it null.
        int index = temp.indexOf("DC=");

        if (index != -1) {
            domainName = temp.substring(index);
        } else {
            domainName = null;
        }

        // The value StringUtil.getOUName derives from the DN is looked up together with org_ID, so
        // org_ID must already be set here.
        ouID = OUUtil.getInstance().getOrganizationalUnitID(StringUtil.getOUName(dn), org_ID);
    }

    public void setOrgID(Long orgID) {
        this.org_ID = orgID;
    }

    public Long getOrgID() {
        return this.org_ID;
    }

    public void setPublicFolderID(Long public_folder_id) {
        this.public_folder_id = public_folder_id;
    }

    public Long getPublicFolderID() {
        return this.public_folder_id;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomainName() {
        return domainName;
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
        return this.deleted;
    }

    @Override
    public void updateCache(String cacheName) {
        // The entry is always written to PublicFolderGUIDCache, whatever cacheName is passed in.
        CacheManager cm = CacheManager.getInstance();
        Hashtable publicFoldersCache = cm.getCache("PublicFolderGUIDCache");
        Hashtable ht = new Hashtable();
        // Hashtable rejects null values, so setPublicFolderID must be called first; otherwise this
        // put throws NullPointerException.
        ht.put("PUB_FOLDER_ID", this.getPublicFolderID());
        // The key is the braced GUID in lower case, so readers of this cache must lowercase their
        // GUID to find the entry.
        publicFoldersCache.put(this.getGuid().toLowerCase(), ht);
        // The modified table is handed back to the cache manager after the put.
        cm.updateCache("PublicFolderGUIDCache", publicFoldersCache);
    }

    /**
     * @return the registration_ID
     */
    public Long getRegistrationID() {
        return registration_ID;
    }

    /**
     * @param registrationID the registration_ID to set
     */
    public void setRegistrationID(Long registrationID) {
        this.registration_ID = registrationID;
    }

    public void setDN(String dn) {
        this.dn = dn;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    public Long getDomainID() {
        return this.domainID;
    }

    public String getDN() {
        return dn;
    }

    public void setOuID(Long ouID) {
        this.ouID = ouID;
    }

    public Long getOuID() {
        return this.ouID;
    }
}
