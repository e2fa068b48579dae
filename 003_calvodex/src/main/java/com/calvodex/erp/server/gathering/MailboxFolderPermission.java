/*
 * Holds one folder-level permission entry of a mailbox: the user, the access-rights text, the
 * folder name and the owning mailbox ID, plus server, organisation, unique and registration IDs
 * that the caller sets. It implements ADObject, but its updateCache body is empty, so instances
 * never write to a cache.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.model.ADObject;

public class MailboxFolderPermission implements ADObject 
{
	private Long server_id = null;
	private Long orgID = null;
	private Long unique_id = null;
	private String accessRights;
	private Long registration_ID = null;
	private String folderName;
	private String user;
        private String sourcekey;
        private String timestamp;
	private Long mailboxId;
	
	/**
	 * Every field starts null and is filled only through the setters.
	 */
	public MailboxFolderPermission()
	{
		
	}
	
	public void setUser(String user) 
	{
		this.user = user;
	}

	public void setAccessRights(String accessRights) 
	{
		this.accessRights = accessRights;
	}

	public void setServerID(Long server_id) {
		this.server_id = server_id;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public void setUniqueID(Long unique_id) {
		this.unique_id = unique_id;
	}

	public void setRegistrationID(Long registrationID){this.registration_ID = registrationID; }

	public String getUser()
	{
		return user;
	}

	public String getAccessRights() 
	{
		return accessRights;
	}

	public Long getServerID() {
		return server_id;
	}

	public Long getOrgID() {
		return orgID;
	}

	public Long getUniqueID() {
		return unique_id;
	}
	public Long getRegistrationID(){return registration_ID;}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public String getFolderName() {
		return folderName;
	}
	public void setMailboxId(Long mailboxId) {
		this.mailboxId = mailboxId;
	}
	
	public Long getMailboxId() {
		return mailboxId;
	}
	/**
	 * Empty on purpose: whatever cacheName is passed, nothing is updated.
	 */
	@Override
	public void updateCache(String cacheName) {
		
	}
	
	
}
