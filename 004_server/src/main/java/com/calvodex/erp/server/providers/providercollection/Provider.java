/*
 * Gives every IDataProvider operation a do-nothing default so a concrete provider overrides only
 * what it supports: each gathering operation returns false, getProviderID, the name methods and
 * getIISVersion return null, and formatData leaves the record unchanged. From the return value
 * alone, callers cannot tell an operation a provider does not support from one that failed.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;

import java.util.Hashtable;

public class Provider implements IDataProvider {
    
    public boolean getMailboxSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getPublicFolderSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        return false;
    }
    
    /**
     * Null rather than 0, so a caller that unboxes the id or calls toString on it needs an
     * overriding provider.
     */
    public Long getProviderID(){
        return null;
    }
    
    public boolean getCreationTime(Hashtable inputParams) {
        return false;
    }
    
    /**
     * Leaves the Hashtable untouched; subclasses that convert values, such as ADServiceProvider,
     * rewrite entries in place.
     */
    public void formatData(Hashtable data) {
    }
    
    public boolean getInboxRuleData(Hashtable inputParams) {
        return false;
    }
    
    public boolean getRoomDetails(Hashtable inputParams,int type) {
        return false;
    }
    
    public boolean getPFAdminPermission(Hashtable inputParams) {
        return false;
    }
    
    
    /**
     * Any subclass that does not override the name or dependency type inherits null for it.
     */
    public String getProviderName() {
        return null;
    }
    
    public String getDependencyType() {
        return null;
    }
    
    public boolean getPFClientPermission(Hashtable inputParams) {
        return false;
    }
    
    public boolean getRoomUsage(Hashtable inputParams) {
        return false;
    }
    
    public boolean getUnreadMails(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailboxAutoReply(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailboxContent(Hashtable inputParams) {
        return false;
    }
    
    public boolean getContentSearch(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailboxFolder(Hashtable inputParams) {
        return false;
    }
    
    public boolean getPublicFolderContent(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailboxPermission(Hashtable inputParams) {
        return false;
    }
    
    public boolean getSendAsProperty(Hashtable inputParams) {
        return false;
    }
    
    public boolean getAgeOfMessage(Hashtable inputParams) {
        return false;
    }
    
    public boolean getVolume(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailRespTime(Hashtable inputParams) {
        return false;
    }
    
    public boolean getMailboxFolderPermission(Hashtable inputParams) {
        return false;
    }
    
    /**
     * Takes a PowerShellCommand rather than a Hashtable, matching the interface declaration.
     */
    public boolean getCpuUsage(PowerShellCommand inputParams) {
        return false;
    }
    
    public boolean getWhiteSpaceDetails(Hashtable inputParams) {
        return false;
    }
    
    /**
     * Returns null rather than false because the interface declares a String result.
     */
    public String getIISVersion(Hashtable inputParams) {
        return null;
    }
}
