/*
 * Runs a native directory sync on a background thread and mirrors each reported group,
 * organizational unit or user into the database. The native routine receives the connection
 * details and this object as listener, then passes each object to updateData as a Properties map.
 * The last objectClass value picks the handler; a present isDeleted marks related rows deleted,
 * otherwise the row keyed by objectGUID is updated or inserted. The handlers share the fields c,
 * dataObject, update and objectGUID, and they read objectGUID from the value updateData has just
 * stored.
 */
package com.calvodex.erp.server.objectsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class SyncADObjects extends Thread implements NativeListener {
	Criteria c;
	DataObject dataObject;
	Row update = null;
	/**
	 * Captured once at construction, so every row inserted during this sync gets the same
	 * TIMESTAMP.
	 */
	String dateTime = TimeUtil.getCurrentDateTime();
	/**
	 * Set by updateData for the current object and read by every handler as its lookup key.
	 */
	String objectGUID = null;
	private Long orgId;
	private Long domainId;
	private String dcDN = null;
	private String dcName = null;
	private String username = null;
	private String userpwd = null;

	
	static{
		// Runs when the class loads; if the library cannot be found, class initialization fails
		// with UnsatisfiedLinkError before any instance exists.
		System.loadLibrary("ObjectSync");

	}

	/**
	 * Passes this instance as listener, so updateData is the callback the native routine is given
	 * for each directory object.
	 */
	private native void syncADObjects(String dcName, String dcDN, String username, String userpwd, NativeListener listener);

	// The sync thread is started as soon as the object is constructed.
	public SyncADObjects(String dcName, String dcDN, String username, String userpwd, long orgID, long domainId) {
		this.dcName = dcName;
		this.dcDN = dcDN;
		this.orgId = orgID;
		this.domainId = domainId;
		this.username = username;
		this.userpwd = userpwd;
		// All fields are assigned before start, and Thread.start makes these writes visible to run
		// on the new thread.
		this.start();
	}

	public boolean isCompleted() {
		return true;
	}

	public String getDependencyType() {
		return null;
	}

	/**
	 * Expects a Properties map; a wrong type, missing keys or an empty objectClass list throw, and
	 * the catch prints the trace and skips that object.
	 */
	public void updateData(Object data) {
		try {
			Properties prop = (Properties) data;
			ArrayList al = (ArrayList) prop.get("objectClass");
			// The last entry is taken as the most specific class, e.g. [top, person,
			// organizationalPerson, user] gives "user".
			String objClass = (String) al.get(al.size() - 1);
			// Only whether isDeleted is present matters; its value is never examined.
			String isDeleted = (String) prop.get("isDeleted");
			objectGUID = (String) prop.get("objectGUID");

			if (objClass.equalsIgnoreCase("group")) {
				if (isDeleted != null) {

					// Marks the group and its membership rows, both matched on DIST_GUID.
					setUpdate("DistributionGroups", "DIST_GUID", objectGUID, "DELETED", "true");
					setUpdate("DistributionMembers", "DIST_GUID", objectGUID, "DELETED", "true");
				} else {
					groupHandler(prop);
				}
			} else if (objClass.equalsIgnoreCase("organizationalUnit")) {
				if (isDeleted != null) {
                    // The GUID is used to fetch the stored row, whose DN then lets the deletion
                    // reach child objects in other tables.
                    c = new Criteria(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"), (objectGUID), 0);
					dataObject = CommonUtil.getPersistence().get("OrganizationalUnits", c);
					Row ouRow = dataObject.getRow("OrganizationalUnits", c);
					String ouDN = (String) ouRow.get("DISTINGUISHED_NAME");
					if (ouDN != null) {
						// Marks the OU by GUID and then by DN; the DN updates go through
						// setUpdate's DN comparator in each of the four tables.
						setUpdate("OrganizationalUnits", "OBJECT_GUID", objectGUID, "DELETED", "true");
						setUpdate("OrganizationalUnits", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("DistributionGroups", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("DistributionMembers", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
						setUpdate("ADUsers", "DISTINGUISHED_NAME", ouDN, "DELETED", "true");
					}
				} else {
					ouHandler(prop);
				}
			} else if (objClass.equalsIgnoreCase("user")) {
				if (isDeleted != null) {
					setUpdate("ADUsers", "USER_GUID", objectGUID, "DELETED", "true");
					setUpdate("DistributionMembers", "DIST_MEMBER_GUID", objectGUID, "DELETED", "true");
				} else {
					userHandler(prop);
				}
			} else {
				// Any other object class is only logged and nothing is written.
				EmpUtil.log(2, "Some other object");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Issues one bulk update that sets updateCol to updateValue on every row matching the
	 * criteria; DISTINGUISHED_NAME uses comparator 11, all other columns comparator 0.
	 */
	public void setUpdate(String tableName, String condCol, String condValue, String updateCol, String updateValue) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		Criteria c;
		// Distinguished names are matched with comparator 11, all other columns with comparator 0
		if (condCol.equals("DISTINGUISHED_NAME")) {
			c = new Criteria(Column.getColumn(tableName, condCol), condValue, 11);
		} else {
			c = new Criteria(Column.getColumn(tableName, condCol), condValue, 0);
		}
		updateQuery.setCriteria(c);
		updateQuery.setUpdateColumn(updateCol, updateValue);
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * Updates or inserts a DistributionGroups row keyed by the shared objectGUID. The update path
	 * rewrites only directory-derived columns, so DIST_SID, TIMESTAMP, DELETED, DOMAIN_ID and
	 * ORG_ID keep their stored values.
	 */
	public void groupHandler(Properties prop) {
		try {
			// Built from the same properties; it supplies the derived managers, mail proxy, type,
			// scope and accept/reject values.
			DistributionGroup dg = new DistributionGroup(prop);

			c = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"), objectGUID, 0);
			dataObject = CommonUtil.getPersistence().get("DistributionGroups", c);
			Row disRow = dataObject.getRow("DistributionGroups");
			if (disRow != null) {
				disRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				disRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				disRow.set("DISPLAY_NAME", prop.get("displayName"));
				disRow.set("LEGACY_EXCHANGE_DN", prop.get("legacyExchangeDN"));
				disRow.set("GROUP_MANAGER", dg.getManagers());
				disRow.set("EXPANSION_SERVER_EXCH_DN", prop.get("msExchExpansionServerName"));
				disRow.set("DIST_EMAIL", prop.get("mail"));
				disRow.set("DIST_EMAIL_PROXY", dg.getMailProxy());
				disRow.set("GROUP_TYPE", dg.getGroupType());
				disRow.set("GROUP_SCOPE", dg.getGroupScope());
				disRow.set("ACCEPT_FROM_USER", dg.getAuthOrig());
				disRow.set("ACCEPT_FROM_GROUP", dg.getDLMemSubmitPerms());
				disRow.set("REJECT_FROM_USER", dg.getUnAuthOrig());
				disRow.set("REJECT_FROM_GROUP", dg.getDLMemRejectPerms());
				dataObject.updateRow(disRow);
				CommonUtil.getPersistence().update(dataObject);
			} else {
				update = new Row("DistributionGroups");
				update.set("DIST_GUID", objectGUID);
				update.set("DIST_SID", prop.get("objectSid"));
				update.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				update.set("DISPLAY_NAME", prop.get("displayName"));
				update.set("CANONICAL_NAME", prop.get("canonicalName"));
				update.set("DIST_EMAIL", prop.get("mail"));
				update.set("DIST_EMAIL_PROXY", dg.getMailProxy());
				update.set("LEGACY_EXCHANGE_DN", prop.get("legacyExchangeDN"));
				update.set("GROUP_MANAGER", dg.getManagers());
				update.set("EXPANSION_SERVER_EXCH_DN", prop.get("msExchExpansionServerName"));
				update.set("GROUP_TYPE", dg.getGroupType());
				update.set("TIMESTAMP", dateTime);
				update.set("DOMAIN_ID", domainId);
				update.set("DELETED", "false");
				update.set("ORG_ID", orgId);
				update.set("GROUP_SCOPE", dg.getGroupScope());
				update.set("ACCEPT_FROM_USER", dg.getAuthOrig());
				update.set("ACCEPT_FROM_GROUP", dg.getDLMemSubmitPerms());
				update.set("REJECT_FROM_USER", dg.getUnAuthOrig());
				update.set("REJECT_FROM_GROUP", dg.getDLMemRejectPerms());
				// A fresh data object holds only the new row, so add inserts just that row.
				dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(update);
				CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates or inserts the OU row by objectGUID; on a DN change it first carries the new DN into
	 * every table that stores DNs under the old one.
	 */
	public void ouHandler(Properties prop) {
		try {
			c = new Criteria(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"), objectGUID, 0);
			dataObject = CommonUtil.getPersistence().get("OrganizationalUnits", c);
			Row ouRow = dataObject.getRow("OrganizationalUnits");
			if (ouRow != null) {
				// Compared ignoring case, so a change in letter case alone does not trigger the
				// cascade.
				if (!((String) ouRow.get("DISTINGUISHED_NAME")).equalsIgnoreCase((String) prop.get("distinguishedName"))) {
					// Runs before the OU row is saved; the rewrite of OrganizationalUnits can
					// touch this OU's row through a separate data object, and the later update
					// writes the same new DN.
					rewriteDN("OrganizationalUnits", (String) ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					rewriteDN("ADUsers", (String) ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					rewriteDN("DistributionGroups", (String) ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
					rewriteDN("DistributionMembers", (String) ouRow.get("DISTINGUISHED_NAME"), (String) prop.get("distinguishedName"));
				}
				ouRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				ouRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				dataObject.updateRow(ouRow);
				CommonUtil.getPersistence().update(dataObject);
			} else {
				update = new Row("OrganizationalUnits");
				update.set("OBJECT_GUID", objectGUID);
				update.set("NAME", prop.getProperty("name"));
				update.set("DISTINGUISHED_NAME", prop.getProperty("distinguishedName"));
				update.set("CANONICAL_NAME", prop.get("canonicalName"));
				update.set("DOMAIN_ID", domainId);
				update.set("ORG_ID", orgId);
				update.set("DELETED", "false");
				update.set("TIMESTAMP", dateTime);
				dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(update);
				CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches candidate rows with comparator 11, then rewrites only rows whose DN ends with oldDN,
	 * ignoring case. E.g. oldDN "OU=Sales,DC=corp" (16 chars), newDN "OU=Market,DC=corp", dn
	 * "CN=Ann,OU=Sales,DC=corp" (23 chars): start is 7, giving "CN=Ann,OU=Market,DC=corp".
	 */
	private void rewriteDN(String tableName, String oldDN, String newDN) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), oldDN, 11);
		DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);
		Iterator it = dobj.getRows(tableName);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			String dn = (String) r.get("DISTINGUISHED_NAME");
			// A null DN, or one shorter than oldDN, gives a negative start, and that row is
			// skipped.
			int start = (dn == null) ? -1 : dn.length() - oldDN.length();
			if (start >= 0 && dn.regionMatches(true, start, oldDN, 0, oldDN.length())) {
				r.set("DISTINGUISHED_NAME", dn.substring(0, start) + newDN);
				dobj.updateRow(r);
			}
		}
		// Saves all changed rows in a single update; rows that did not match keep their values.
		CommonUtil.getPersistence().update(dobj);
	}

	/**
	 * Updates or inserts an ADUsers row by USER_GUID; on update only CANONICAL_NAME and
	 * DISTINGUISHED_NAME change.
	 */
	public void userHandler(Properties prop) {
		try {
			c = new Criteria(Column.getColumn("ADUsers", "USER_GUID"), objectGUID, 0);
			dataObject = CommonUtil.getPersistence().get("ADUsers", c);
			Row userRow = dataObject.getRow("ADUsers");
			if (userRow != null) {
				userRow.set("CANONICAL_NAME", prop.get("canonicalName"));
				userRow.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
				dataObject.updateRow(userRow);
				CommonUtil.getPersistence().update(dataObject);
			} else {
				update = new Row("ADUsers");
				update.set("NAME", prop.getProperty("sAMAccountName"));
				update.set("USER_GUID", objectGUID);
				update.set("USER_SID", prop.getProperty("objectSid"));
				update.set("DISTINGUISHED_NAME", prop.getProperty("distinguishedName"));
				update.set("CANONICAL_NAME", prop.getProperty("canonicalName"));
				// A constant, not taken from the directory properties.
				update.set("DOMAIN_NAME", "mailhost.example");
				update.set("TIMESTAMP", dateTime);
				update.set("DELETED", "false");
				update.set("DOMAIN_ID", domainId);
				update.set("ORG_ID", orgId);
				dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(update);
				CommonUtil.getPersistence().add(dataObject);
	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Executes on the thread the constructor starts; the native routine gets this object and its
	 * updateData as its callback, and any exception thrown here is printed before the thread ends.
	 */
	public void run() {
		try {
			syncADObjects(dcName, dcDN, username, userpwd, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
