/*
 * Declares the operations a data provider can offer: gathering operations that take a Hashtable of
 * inputs, with keys such as ORG_ID, SERVER_ID and CALLBACK_OBJ in the shown implementations, and
 * return a boolean outcome; formatData for adjusting one gathered record in place; and identity
 * methods giving the provider's id, name and dependency type. getCpuUsage takes a
 * PowerShellCommand instead, and getIISVersion returns a String.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;

import java.util.Hashtable;

public interface IDataProvider {

    public boolean getMailboxSize(Hashtable inputParams);
    public boolean getArchiveMailboxSize(Hashtable inputParams);
    public boolean getPublicFolderSize(Hashtable inputParams);
    public boolean getOrphanMailboxesData(Hashtable inputParams);
    public boolean getCreationTime(Hashtable inputParams);
    public boolean getInboxRuleData(Hashtable inputParams);
    /**
     * The shown concrete providers return 0 when their row is absent, while the Provider default
     * returns null.
     */
    public Long getProviderID();
    public void formatData(Hashtable data);
    public String getProviderName();
    public String getDependencyType();
    public boolean getRoomDetails(Hashtable inputParams,int type);
    public boolean getPFAdminPermission(Hashtable inputParams);
    public boolean getPFClientPermission(Hashtable inputParams);
    public boolean getRoomUsage(Hashtable inputParams);
    public boolean getUnreadMails(Hashtable inputParams);
    public boolean getMailboxAutoReply(Hashtable inputParams);
    public boolean getMailboxContent(Hashtable inputParams);
    public boolean getContentSearch(Hashtable inputParams);
    public boolean getMailboxFolder(Hashtable inputParams);
    public boolean getPublicFolderContent(Hashtable inputParams);
    public boolean getMailboxPermission(Hashtable inputParams);
    public boolean getSendAsProperty(Hashtable inputParams);
    public boolean getAgeOfMessage(Hashtable inputParams);
    public boolean getVolume(Hashtable inputParams);
    public boolean getMailRespTime(Hashtable inputParams);
    public boolean getMailboxFolderPermission(Hashtable inputParams);
    public boolean getCpuUsage(PowerShellCommand inputParams);
    public boolean getWhiteSpaceDetails(Hashtable inputParams);
    public String getIISVersion(Hashtable inputParams);
}
