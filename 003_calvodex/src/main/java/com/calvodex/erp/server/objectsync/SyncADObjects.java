/*
 * Applies directory change notifications from one domain controller to the local ADUsers,
 * OrganizationalUnits, DistributionGroups and DistributionMembers tables. The constructor stores
 * the connection details and starts the thread, and run hands them to the native syncADObjects
 * routine with this object as its NativeListener. updateData routes each change by object class.
 * Deletions become DELETED="true" marks through setUpdate; other changes go to groupHandler,
 * ouHandler or userHandler, which update the row found by GUID or insert a new one. The handlers
 * read objectGUID, so updateData must set it before calling them.
 */
package com.calvodex.erp.server.objectsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This program update the AD object updates with specified domain name.
 *
 */
public class SyncADObjects extends Thread implements NativeListener
{
	/**
	 * Implemented in the ObjectSync library loaded below; it receives this object as its
	 * NativeListener, and updateData is the method here that handles change data.
	 */
	private native void syncADObjects(String domainName, String dn, String username, String userpwd, NativeListener native1);
	/**
	 * c, dataObject, update and objectGUID are scratch state shared by updateData and the
	 * handlers; each notification overwrites them, so changes have to be handled one at a time.
	 */
	Criteria c;
	DataObject dataObject;
	Row update = null;
	/**
	 * Set once at construction, so every row this instance inserts carries the same TIMESTAMP.
	 */
	String dateTime = TimeUtil.getCurrentDateTime();
	String objectGUID = null;
	private Long orgId;
	private Long domainId;
	private String dcDN = null;
	private String dcName = null;
	private String username = null;
	private String userpwd = null;
	
	static{
	    // The static block loads the library before any instance's thread can call syncADObjects;
	    // a missing library fails when the class is first initialized.
	    System.loadLibrary("ObjectSync"); 
	 }
	
	/**
     * A constructor which takes the DC name, credentials and DN as arguments for getting updates for a specified replica
     */
	public SyncADObjects(String dcName, String dcDN, String username, String userpwd, long orgID, long domainId)
    {
		this.dcName = dcName;
        this.dcDN = dcDN;
        this.orgId = orgID;
        this.domainId = domainId;
		this.username = username;
		this.userpwd = userpwd;
        // start() comes last so run sees every field already set; the constructor returns while
        // the sync goes on in the new thread.
        start();
    }
	
	@Override
	public boolean isCompleted() {
		return true;
	}

	@Override
	public String getDependencyType() {
		return null;
	}
	
	@Override
	public void updateData(Object data) {
		try
		{
			Properties prop = (Properties) data;
			ArrayList al = (ArrayList) prop.get("objectClass");
			// The last objectClass value picks the handler; for example, [top, person,
			// organizationalPerson, user] gives "user". An empty list throws, and the catch below
			// drops that change.
			String objClass = (String) al.get(al.size()-1);
			// Any non-null isDeleted counts as a deletion, whatever its text.
			String isDeleted = (String) prop.get("isDeleted");
			objectGUID = (String) prop.get("objectGUID");
			if(objClass.equalsIgnoreCase("group"))
			{
				if(isDeleted != null)
				{
					// Deletions are soft: rows stay and only DELETED becomes "true", both on the
					// group row and on membership rows keyed by its GUID.
					setUpdate("DistributionGroups", "DIST_GUID", objectGUID, "DELETED", "true");
					setUpdate("DistributionMembers", "DIST_GUID", objectGUID, "DELETED", "true");
				}
				else
				{
					groupHandler(prop);
				}
			}
			else if(objClass.equalsIgnoreCase("organizationalUnit"))
			{
				if(isDeleted != null)
				{
					c = new Criteria(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
					dataObject = CommonUtil.getPersistence().get("OrganizationalUnits", c);
					Row ouRow = dataObject.getRow("OrganizationalUnits", c);
					String ouDN = (String)ouRow.get("DISTINGUISHED_NAME");
					if (ouDN != null) {
						setUpdate("OrganizationalUnits", "OBJECT_GUID", objectGUID, "DELETED", "true");
						// The DN-based calls match by suffix in setUpdate, so every OU, group,
						// member and user under the deleted OU is marked too.
						setUpdate("OrganizationalUnits", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("DistributionGroups", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("DistributionMembers", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("ADUsers", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
					}
				}
				else
				{
					ouHandler(prop);
				}
			}
			else if(objClass.equalsIgnoreCase("user"))
			{
				if(isDeleted != null)
				{
					setUpdate("ADUsers", "USER_GUID", objectGUID, "DELETED", "true");
					setUpdate("DistributionMembers", "DIST_MEMBER_GUID", objectGUID, "DELETED", "true");
				}
				else
				{
					userHandler(prop);
				}
			}
			else
			{	
				EmpUtil.log(2,"Some other object");
			
			}
		
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Marks rows with a single update and reads nothing first, so a condition that matches no row
	 * changes nothing. Exceptions reach the caller, which skips that change's remaining setUpdate
	 * calls.
	 */
	public void setUpdate(String tableName, String condCol, String condValue, String updateCol, String updateValue) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		Criteria c;
		// DN conditions match every entry whose DN ends with the given value
		if (condCol.equals("DISTINGUISHED_NAME")) {
			c = new Criteria(Column.getColumn(tableName, condCol), condValue, QueryConstants.ENDS_WITH);
		} else {
			c = new Criteria(Column.getColumn(tableName, condCol), condValue, QueryConstants.EQUAL);					
		}
		updateQuery.setCriteria(c);
		updateQuery.setUpdateColumn(updateCol, updateValue);
		CommonUtil.getPersistence().update(updateQuery);
	}
	
	private void renameDN(String tableName, String oldDN, String newDN) throws Exception
	{
		Criteria dnc = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), oldDN, QueryConstants.ENDS_WITH);
		DataObject dobj = CommonUtil.getPersistence().get(tableName, dnc);
		Iterator it = dobj.getRows(tableName);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			String dn = (String) r.get("DISTINGUISHED_NAME");
			// Only the trailing oldDN is replaced: with oldDN OU=Old,DC=x and newDN OU=New,DC=x,
			// CN=A,OU=Old,DC=x becomes CN=A,OU=New,DC=x. All changed rows are saved in one update
			// after the loop.
			r.set("DISTINGUISHED_NAME", dn.substring(0, dn.length() - oldDN.length()) + newDN);
			dobj.updateRow(r);
		}
		CommonUtil.getPersistence().update(dobj);
	}
	
	public void groupHandler(Properties prop)
	{
		try
		{
			DistributionGroup dg = new DistributionGroup(prop);
			c = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"), objectGUID, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get("DistributionGroups", c);
			Row disRow = dataObject.getRow("DistributionGroups");
			// An existing group is refreshed in place and keeps its SID, DELETED flag, DOMAIN_ID
			// and TIMESTAMP. A new group is inserted with DELETED="false" and this instance's
			// timestamp.
			if(disRow != null)
			{
				disRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				disRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				disRow.set("DISPLAY_NAME", prop.get("displayName"));
				disRow.set("LEGACY_EXCHANGE_DN", prop.get("legacyExchangeDN"));
				disRow.set("GROUP_MANAGER", prop.get("managedBy"));
				disRow.set("EXPANSION_SERVER_EXCH_DN", prop.get("msExchExpansionServerName"));
				disRow.set("DIST_EMAIL", prop.get("mail"));
				disRow.set("GROUP_TYPE", dg.getGroupType());
				disRow.set("GROUP_SCOPE", dg.getGroupScope());
				dataObject.updateRow(disRow);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				update = new Row("DistributionGroups");
				update.set("DIST_GUID", objectGUID);
				update.set("DIST_SID", prop.get("objectSid"));
				update.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				update.set("DISPLAY_NAME", prop.get("displayName"));
				update.set("CANONICAL_NAME", prop.get("canonicalName"));
				update.set("DIST_EMAIL", prop.get("mail"));
				update.set("LEGACY_EXCHANGE_DN", prop.get("legacyExchangeDN"));
				update.set("GROUP_MANAGER", prop.get("managedBy"));
				update.set("EXPANSION_SERVER_EXCH_DN", prop.get("msExchExpansionServerName"));
				update.set("GROUP_TYPE", dg.getGroupType());
				update.set("TIMESTAMP", dateTime);
				update.set("DOMAIN_ID", domainId);
				update.set("DELETED", "false");
				update.set("ORG_ID", orgId);
				update.set("GROUP_SCOPE", dg.getGroupScope());
				dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(update);
				CommonUtil.getPersistence().add(dataObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void ouHandler(Properties prop)
	{
		try {
			c = new Criteria(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);	
			dataObject = CommonUtil.getPersistence().get("OrganizationalUnits", c);
			Row ouRow = dataObject.getRow("OrganizationalUnits");
			// The DN comparison below ignores case, so a change in case alone updates this row's
			// DN but rewrites no other table.
			if(ouRow != null)
			{
				// on rename/move, rewrite the DN in every table that refers to the OU
				if (!((String)ouRow.get("DISTINGUISHED_NAME")).equalsIgnoreCase((String) prop.get("distinguishedName"))) {
					renameDN("OrganizationalUnits", (String)ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					renameDN("ADUsers", (String)ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					renameDN("DistributionGroups", (String)ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					renameDN("DistributionMembers", (String)ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
				}
				
				// ouRow was read before renameDN ran, so saving it here writes the new DN again
				// together with the canonical name.
				ouRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				ouRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				dataObject.updateRow(ouRow);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				update = new Row("OrganizationalUnits");
				update.set("OBJECT_GUID", objectGUID);
				update.set("NAME", prop.getProperty("name"));
				update.set("DISTINGUISHED_NAME", prop.getProperty("distinguishedName")); 
				update.set("CANONICAL_NAME", prop.get("canonicalName"));
				update.set("DOMAIN_ID", domainId);
				update.set("ORG_ID", orgId);
				update.set("DELETED", "false");
				update.set("TIMESTAMP", dateTime);
	            dataObject=CommonUtil.getPersistence().constructDataObject();
	            dataObject.addRow(update);
	            CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void userHandler(Properties prop)
	{
		try {
			c = new Criteria(Column.getColumn("ADUsers", "USER_GUID"), objectGUID, QueryConstants.EQUAL);	
			dataObject = CommonUtil.getPersistence().get("ADUsers", c);
			Row userRow = dataObject.getRow("ADUsers");
			if(userRow != null)
			{
				// An existing user gets only its canonical name and DN refreshed; NAME, SID and
				// DELETED stay as stored.
				userRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				userRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				dataObject.updateRow(userRow);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				update = new Row("ADUsers");
				update.set("NAME", prop.getProperty("sAMAccountName"));
				update.set("USER_GUID", objectGUID);
				update.set("USER_SID", prop.getProperty("objectSid"));
				update.set("DISTINGUISHED_NAME", prop.getProperty("distinguishedName")); 
				update.set("CANONICAL_NAME", prop.getProperty("canonicalName")); 
				update.set("DOMAIN_NAME","sampledomain.example");
				update.set("TIMESTAMP", dateTime);
				update.set("DELETED", "false");
				update.set("DOMAIN_ID", domainId);
				update.set("ORG_ID", orgId);
	            dataObject=CommonUtil.getPersistence().constructDataObject();
	            dataObject.addRow(update);
	            CommonUtil.getPersistence().add(dataObject);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
     * Thread entry point
     */
	@Override
	public void run() 
	{
		try
		{
			// An exception thrown out of the native call is printed, and the thread ends.
			syncADObjects(dcName, dcDN, this.username, this.userpwd, this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
