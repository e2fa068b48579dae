/*
 * Turns one mailbox database entry, read as directory attribute strings, into typed fields. The
 * constructor parses quotas, retention periods and two flag attributes to ints. Each of those
 * attributes must therefore be present and numeric, or construction fails with
 * NumberFormatException. Getters turn the -1 marker into null for quotas and retention periods,
 * and server DNs are added afterwards through addServerDN.
 */
package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PrivateStore {
    private String guid;
    private String name;
    private String canonicalName;
    private String distinguishedName;
    private String edbPath;
    private String stmPath;
    private String journalMbxDN;

	private String recoverydb;
    private String owningServer;
    private int storageQuotaLimit;
    private int overQuotaLimit;
    private int hardQuotaLimit;
    private int mailboxRetentionPeriod;
    private int deletedItemRetentionPeriod;
    private Boolean backgroundDatabaseMaintenance;
    private Boolean isExcludedFromProvisioning;
    
    private List<String> serverDNs = new ArrayList<String>();
    
    public PrivateStore(Properties prop)   {
        guid = prop.getProperty("objectGUID");
        name = prop.getProperty("cn");
        canonicalName = prop.getProperty("canonicalName");
        distinguishedName = prop.getProperty("distinguishedName");
        edbPath = prop.getProperty("msExchEDBFile");
        stmPath = prop.getProperty("msExchSLVFile");
		// A missing restore attribute counts as "0", which getrecoverydb reports as false.
		recoverydb = prop.getProperty("msExchRestore");
		if(recoverydb==null){
			recoverydb = "0";
		}
        owningServer = prop.getProperty("msExchOwningServer");
        storageQuotaLimit = Integer.parseInt(prop.getProperty("mDBStorageQuota"));
        overQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverQuotaLimit"));
        hardQuotaLimit = Integer.parseInt(prop.getProperty("mDBOverHardQuotaLimit"));
        journalMbxDN = prop.getProperty("msExchMessageJournalRecipient");
        mailboxRetentionPeriod = Integer.parseInt(prop.getProperty("msExchMailboxRetentionPeriod"));
        deletedItemRetentionPeriod = Integer.parseInt(prop.getProperty("garbageCollPeriod"));
        
        // Zero means off; every other value, including -1, means on.
        if(Integer.parseInt(prop.getProperty("msExchESEParamBackgroundDatabaseMaintenance"))==0){
        	backgroundDatabaseMaintenance = false;
        }else{
        	backgroundDatabaseMaintenance = true;
        }
        
        // The -1 case needs its own branch because -1 has every bit set and would otherwise read
        // as excluded. Otherwise only bit 0x2 counts: flags 3 gives 3 & 2 = 2, excluded, while
        // flags 1 gives 0, not excluded.
        if(Integer.parseInt(prop.getProperty("msExchProvisioningFlags"))==-1){
        	isExcludedFromProvisioning = false;
        }else{
        	int tempValue = Integer.parseInt(prop.getProperty("msExchProvisioningFlags")) & 0x00000002;
            if(tempValue==0){
            	isExcludedFromProvisioning = false;
            }else{
            	isExcludedFromProvisioning = true;
            }
        }
        
    }
    
    /**
     * Appends each entry after a cast to String, so a non-String element throws ClassCastException
     * and leaves the earlier ones added. Duplicates are kept, and repeated calls accumulate.
     */
    public void addServerDN(List serverDNList)  {
        for(Object serverDN:serverDNList)   {
            serverDNs.add((String)serverDN);
        }
    }
    
    public String getGuid() {
        return guid;
    }
    
    public String getName() {
        return name;
    }
    
    public String getCanonicalName() {
        return canonicalName;
    }
    
    public String getDN() {
        return distinguishedName;
    }
    
    public String getEDBPath() {
        return edbPath;
    }
    public String getSTMPath() {
        return stmPath;
    }
    
    public String getOwningServer() {
        return owningServer;
    }
    
    /**
     * A -1 from the attribute becomes null here; every other value, including 0, is returned as
     * is.
     */
    public Integer getStorageQuotaLimit() {
        if(storageQuotaLimit == -1)
            return null;
        else
            return storageQuotaLimit;
    }
    public Integer getOverQuotaLimit() {
        if(overQuotaLimit == -1)
            return null;
        else
            return overQuotaLimit;
    }
 
  /**
   * True only for the exact string "1".
   */
  public Boolean getrecoverydb() {
        if(recoverydb.equals("1"))
            return true;
        else
            return false;
    }
  
    public Integer getHardQuotaLimit() {
        if(hardQuotaLimit == -1)
            return null;
        else
            return hardQuotaLimit;
    }
    
    /**
     * Returns the internal list, so a caller that changes it changes this store's list.
     */
    public List<String> getServerDNs()  {
        return serverDNs;
    }
    
    public String getJournalMbxDN()  {
        return journalMbxDN;
    }
    
    public Integer getMailboxRetentionPeriod()  {
        if(mailboxRetentionPeriod == -1)
            return null;
        else
            return mailboxRetentionPeriod;
    }
    
    public Integer getDeletedItemRetentionPeriod()  {
        if(deletedItemRetentionPeriod == -1)
            return null;
        else
            return deletedItemRetentionPeriod;
    }
    
    public Boolean getBackgroundDatabaseMaintenance(){
        return backgroundDatabaseMaintenance;
    }
    
    public Boolean getIsExcludedFromProvisioning(){
        return isExcludedFromProvisioning;
    }
}
