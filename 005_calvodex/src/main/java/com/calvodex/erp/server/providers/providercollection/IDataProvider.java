/*
 * Defines the contract each data provider implements. It has one gathering method per kind of
 * data, which takes an input table and returns a boolean success flag, plus identity methods for
 * provider ID, name and dependency type, and formatData to post-process a result table. In the
 * implementations shown, a provider that does not gather a kind returns false. Gathered data
 * reaches the caller through a callback object placed in the input table, not through the return
 * value.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;

import java.util.Hashtable;

public interface IDataProvider 
{
	public boolean getMailboxSize(Hashtable inputParams);
	public boolean getArchiveMailboxSize(Hashtable inputParams);
	public boolean getPublicFolderSize(Hashtable inputParams);
	public boolean getOrphanMailboxesData(Hashtable inputParams);
	public boolean getCreationTime(Hashtable inputParams);
    public boolean getInboxRuleData(Hashtable inputParams);
	/**
	 * The implementations shown return 0 when their Providers row is missing or the lookup fails.
	 */
	public Long getProviderID();
	public void formatData(Hashtable data);
	public String getProviderName();
	public String getDependencyType();
	/**
	 * The implementations name the second parameter type; none of them read it.
	 */
	public boolean getRoomDetails(Hashtable inputParams,int apiMethod);
	public boolean getPFAdminPermission(Hashtable inputParams);
	public boolean getPFClientPermission(Hashtable inputParams);
	public boolean getRoomUsage(Hashtable inputParams);
	public boolean getUnreadMails(Hashtable inputParams);
	public boolean getMailboxAutoReply(Hashtable inputParams);
	public boolean getMailboxContent(Hashtable inputParams);
	public boolean getMailboxFolder(Hashtable inputParams);
	public boolean getPublicFolderContent(Hashtable inputParams);
	public boolean getMailboxPermission(Hashtable inputParams);
	public boolean getAgeOfMessage(Hashtable inputParams);
	public boolean getVolume(Hashtable inputParams);
	public boolean getMailRespTime(Hashtable inputParams);
	public boolean getMailboxFolderPermission(Hashtable inputParams);
	/**
	 * The only method that takes a PowerShellCommand instead of an input table.
	 */
	public boolean getCpuUsage(PowerShellCommand psCmd);
}
