/*
 * Holds one public folder's gathered properties (path, name, size, message count, last
 * modification time, replica server ids, source key and folder type) plus identifiers and dates
 * assigned through setters. Of the three constructors, the four-argument one leaves name and
 * modification time null and size and count at zero. As an ADObject, updateCache records this
 * folder's PUBLIC_FOLDER_ID in the shared PublicFolderPropertiesCache, keyed by source key and org
 * id.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.ArrayList;
import java.util.Hashtable;

/*
Holds the properties of one public folder gathered from an MS Exchange Server.
*/

public class PublicFolder implements ADObject {

    private String  publicFolderPath;
    private String  publicFolderName;
    /**
     * Size and count are primitive longs, so their Long getters never return null, unlike
     * Mailbox's.
     */
    private long    publicFolderSize;
    private long    publicFolderMessageCount;
    private String  lastModificationTime;
    /**
     * Stored and returned by reference, so later changes made to the caller's list show through
     * getReplicaServerList.
     */
    private ArrayList<Long> replicaServerList;
    private String  publicFolderSourceKey;
    private String  folderType;
    private Object public_folder_id;
    private Long org_id;
    private String pfDaily_gathering_date;
    private Object replicaServer_id;
    private String dateTime;
    private Integer deleted;
    private Long registration_ID;
    private Long server_id;
    private String entryId;
    private Long provider_id;


    public PublicFolder()
    {
        publicFolderName          = null;
        publicFolderPath          = null;
        publicFolderSize          = 0L;
        publicFolderMessageCount  = 0L;
        lastModificationTime       = null;
        replicaServerList          = null;
        publicFolderSourceKey     = null;
        folderType                = null;
    }

    public PublicFolder(String publicFolderName, 
                        String publicFolderPath, 
                        long publicFolderSize, 
                        long publicFolderMessageCount,
                        String lastModificationTime,
                        ArrayList<Long> replicaServerList,
                        String publicFolderSourceKey,
                        String folderType)
    {
        this.publicFolderName          = publicFolderName;
        this.publicFolderPath          = publicFolderPath;
        this.publicFolderSize          = publicFolderSize;
        this.publicFolderMessageCount  = publicFolderMessageCount;
        this.lastModificationTime      = lastModificationTime;
        this.replicaServerList         = replicaServerList;
        this.publicFolderSourceKey     = publicFolderSourceKey;
        this.folderType                = folderType;
    }

    /**
     * Size and count stay at their default of zero; name and modification time stay null.
     */
    public PublicFolder(String publicFolderPath, String folderType, ArrayList<Long> replicaServerList, String publicFolderSourceKey)
    {
        this.publicFolderPath = publicFolderPath;
        this.folderType = folderType;
        this.replicaServerList = replicaServerList;
        this.publicFolderSourceKey = publicFolderSourceKey;
    }

    public String getPublicFolderName()
    {
        return publicFolderName;
    }

    public String getPublicFolderPath()
    {
        return publicFolderPath;
    }

    /**
     * Autoboxes the primitive field into a Long.
     */
    public Long getPublicFolderSize()
    {
        return publicFolderSize;
    }

    public Long getPublicFolderMessageCount()
    {
        return publicFolderMessageCount;
    }

    public String getLastModificationTime()
    {
        return lastModificationTime;
    }
    
    public ArrayList<Long> getReplicaServerList()
    {
        return replicaServerList;
    }

    public String getPublicFolderSourceKey()
    {
        return publicFolderSourceKey;
    }

    public String getFolderType()
    {
        return folderType;
    }
    
    public Object getPublicFolderID(){
        return public_folder_id;
    }
    
    public void setPublicFolderID(Object public_folder_id){
        this.public_folder_id = public_folder_id;
    }

    public Long getOrgID(){
        return org_id;
    }
    
    public void setOrgID(Long org_id){
        this.org_id = org_id;
    }
    
    public void setPfDailyGatheringDate(String pfDaily_gathering_date){
        this.pfDaily_gathering_date = pfDaily_gathering_date;
    }
    
    public String getPfDailyGatheringDate() {
        return pfDaily_gathering_date;
    }
    
    public void setReplicaServerID(Object replicaserver_id){
        this.replicaServer_id= replicaserver_id;
    }
    
    public Object getReplicaServerID(){
        return replicaServer_id;
    }
    
    public String getDateTime(){
        return dateTime;
    }
    
    public void setDateTime(String dateTime){
        this.dateTime=dateTime;
    }
    
    public void setDeleted(Integer deleted){
        this.deleted = deleted;
    }
    
    public Integer getDeleted(){
        return deleted;
    }
    
    @Override
    public void updateCache(String cacheName) {
       CacheManager cm = CacheManager.getInstance();
       Hashtable pfCache = cm.getCache("PublicFolderPropertiesCache");
       Hashtable htPFCache = new Hashtable();
       htPFCache.put("PUBLIC_FOLDER_ID",getPublicFolderID());
       pfCache.put(getPublicFolderSourceKey() + "|**|" + getOrgID().toString(), htPFCache);
       // Hands the modified table back to the CacheManager under the same cache name.
       cm.updateCache("PublicFolderPropertiesCache",pfCache);
    }
    public Long getRegistrationID(){
        return registration_ID;
    }
  
    /**
     * Unlike the constructor-set fields, registration, server, entry and provider ids are only
     * ever assigned through these setters.
     */
    public void setRegistrationID(Long registrationID){
        this.registration_ID = registrationID;
    }
   
    public void setServerID(Long serverId){
        this.server_id = serverId;
    }
    
    public Long getServerID(){
        return server_id;
    }
    
    public void setEntryID(String entryId ){
        this.entryId = entryId;
    }
    
    public String getEntryID(){
        return entryId;
    }
    
    public void setProviderID(Long providerId){
        this.provider_id = providerId;
    }
    
    public Long getProviderID(){
        return provider_id;
    }
}
