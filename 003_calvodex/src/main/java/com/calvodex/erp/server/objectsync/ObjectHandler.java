/*
 * Runs directory gathering for every stored organization and answers membership lookups from the
 * gathered tables. updateADObject picks one of four gathering routines by object kind. Each
 * routine reads all Organizations rows, builds that organization's credentials with an added
 * GC_DECIDER entry, and passes them to a listener or to OU gathering; it waits on the listener
 * only in "sync" mode. triggerUserGathering runs user gathering for one organization and always
 * waits. getGroupMembers and getOUMembers read the gathered tables and turn each matching row into
 * a column map through fillRequiredColumns.
 */
package com.calvodex.erp.server.objectsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.ADUsersListener;
import com.calvodex.erp.server.datalisteners.DLListener;
import com.calvodex.erp.server.datalisteners.DistributionGroupsListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.defaultgathering.AdObjectGathering;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ObjectHandler {

	/**
	 * objType is matched without regard to case, so "users" also selects user gathering. OU
	 * gathering takes no method, and its true/false result is dropped here. A null objType throws
	 * before any branch, and an unknown value is only logged.
	 */
	public static void updateADObject(String objType, String method) {
		if (objType.equalsIgnoreCase("USERS")) {
			populateADUsers(method);
		} else if (objType.equalsIgnoreCase("GROUPS")) {
			populateADGroups(method);
		} else if (objType.equalsIgnoreCase("MEMBERS")) {
			populateADGroupMembers(method);
		} else if (objType.equalsIgnoreCase("OUS")) {
			populateADOUs();
		} else {
			EmpUtil.emplog(2, "Enter correct Objects");
		}
	}
	
    public static void triggerUserGathering(Long orgId)
    {
    	EmpUtil.emplog(2, "Started triggerUserGathering all AD Users");
		try {
		    // Selects the Organizations row whose ORG_ID equals orgId; the null check below skips
		    // gathering when no row matches.
		    Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,0);
		    DataObject dataObject = CommonUtil.getPersistence().get("Organizations", crit);		
		    Row orgRow = dataObject.getRow("Organizations");
	        if(orgRow != null)
	        {
	                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                        // The decider value is added to the same Properties that hold the
                        // credentials, so the listener gets both in one object. Properties rejects
                        // a null value, so a null decider throws and ends in the catch below.
                        Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
                        String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
                        domainCred.put("GC_DECIDER", isGcDecider);
                        ADUsersListener adUsersListener = new ADUsersListener(gc,domainCred,orgId);					
                        // Unlike populateADUsers, this always waits on the listener, so the
                        // completion log line follows that organization's gathering.
                        adUsersListener.join();
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Completed triggerUserGathering all AD User ends");
     }
	
	private static void populateADUsers(String method) {
		EmpUtil.emplog(2, "Started gathering all AD Users");
		try {
		    DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
		    // Each organization has its own try, so an exception for one organization is logged
		    // and the later ones are still gathered.
		    if(!dataObject.isEmpty())
		    {
		            Iterator<Row> iterator = dataObject.getRows("Organizations");
		            while(iterator.hasNext())
		            {
		                    try {
		                    Row orgRow = iterator.next();
		                    // Unboxing a null ORG_ID throws here; the inner try means that skips
		                    // only this organization.
		                    long orgId  = (Long) orgRow.get("ORG_ID");
		                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                            Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
                            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
                            domainCred.put("GC_DECIDER", isGcDecider);
                            ADUsersListener adUsersListener = new ADUsersListener(gc,domainCred,orgId);					
                            // Only "sync" waits on each organization in turn; any other value
                            // moves on without waiting. A null method throws here and is caught
                            // for this organization alone.
                            if(method.equalsIgnoreCase("sync")) {
                                adUsersListener.join();
                            }
		                    } catch (Exception e) {
		                    	e.printStackTrace();
		                    }
		            }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Completed all AD Users gathering");
	}

	/**
	 * Follows the same per-organization steps as populateADUsers, but one try surrounds the whole
	 * loop, so an exception for one organization stops gathering for every later one. The group
	 * count is stored only in "sync" mode, because it is read from the listener after join
	 * returns.
	 */
	private static void populateADGroups(String method) {
		EmpUtil.emplog(2, "Started gathering all AD Groups");
		try {
		    DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
		    if(!dataObject.isEmpty())
		    {
		            Iterator<Row> iterator = dataObject.getRows("Organizations");
		            while(iterator.hasNext())
		            {
		                    Row orgRow = iterator.next();
		                    long orgId  = (Long) orgRow.get("ORG_ID");
		                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                            Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
                            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
                            domainCred.put("GC_DECIDER", isGcDecider);
                            DistributionGroupsListener dgListener = new DistributionGroupsListener(gc,domainCred,orgId);					
                            if(method.equalsIgnoreCase("sync"))
                            {
                            		dgListener.join();
	                                // Writes the listener's group count into this organization's
	                                // OrganizationSummary row; when no such row exists, the update
	                                // changes nothing and adds no row.
	                                UpdateQuery updateQuery = new UpdateQueryImpl("OrganizationSummary");
	                                Criteria c = new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), orgId, 0);
	                                updateQuery.setCriteria(c);
	                                updateQuery.setUpdateColumn("DISTRIBUTION_GROUP_COUNT", dgListener.GetGroupsCount());
	                                CommonUtil.getPersistence().update(updateQuery);
                            }
		            }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Completed all AD Groups gathering");
	}

	/**
	 * Gathers group membership through one DLListener per organization and waits only in "sync"
	 * mode; as in populateADGroups, one exception ends the whole loop.
	 */
	private static void populateADGroupMembers(String method) {
		EmpUtil.emplog(2, "Started gathering all AD Groups");
		try {
		    DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
		    if(!dataObject.isEmpty())
		    {
		            Iterator<Row> iterator = dataObject.getRows("Organizations");
		            while(iterator.hasNext())
		            {
		                    Row orgRow = iterator.next();
		                    long orgId  = (Long) orgRow.get("ORG_ID");
		                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                            Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
                            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
                            domainCred.put("GC_DECIDER", isGcDecider);
                            DLListener dlListener = new DLListener(gc,domainCred,orgId);					
                            if(method.equalsIgnoreCase("sync"))
		                    	dlListener.join();

		            }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Completed all AD Group Members gathering");
	}
	
	/**
	 * Returns false when any organization throws, which also skips the later organizations and the
	 * completion log. OU gathering is called directly rather than through a listener, so there is
	 * no sync/async choice.
	 */
	private static boolean populateADOUs() {
		EmpUtil.emplog(2, "Started gathering all AD OUs");
		try {
		    DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
		    if(!dataObject.isEmpty())
		    {
		            Iterator<Row> iterator = dataObject.getRows("Organizations");
		            while(iterator.hasNext())
		            {
		                    Row orgRow = iterator.next();
		                    long orgId  = (Long) orgRow.get("ORG_ID");
		                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                            Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
                            String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
                            domainCred.put("GC_DECIDER", isGcDecider);
                            AdObjectGathering.ouGathering(orgId,gc,domainCred);
		            }
		    }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		EmpUtil.emplog(2, "Completed all AD OUs gathering");
		return true;
	}
	
	public static ArrayList getGroupMembers(String groupGUID, String searchObject, ArrayList<String> requiredColumns) {
		return getGroupMembers(groupGUID, searchObject, requiredColumns, new HashSet<String>());
	}

	private static ArrayList getGroupMembers(String groupGUID, String searchObject, ArrayList<String> requiredColumns, HashSet<String> visited) {
		// visited holds the GUIDs of groups on the current recursion path. Meeting a GUID again
		// means a cycle, such as A containing B containing A, and that branch adds nothing instead
		// of recursing without end.
		if (!visited.add(groupGUID)) {
			return new ArrayList();
		}
		ArrayList retVal = new ArrayList();  
		try {
			Criteria c = new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), groupGUID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("DistributionMembers", c);
			Iterator<Row> iterator = dataObject.getRows("DistributionMembers");
			while(iterator.hasNext()) {
				Row memberRow = iterator.next();
				String memberType = (String) memberRow.get("DIST_MEMBER_TYPE");
				// "USER" collects plain and mail-enabled users and "MBX" collects mailboxes; any
				// other searchObject collects no members but still walks nested groups. A null
				// member type throws, and the catch below returns only the members added before
				// it.
				if (
						(
								(memberType.equals("erp.report.distributionLists.distListMember.type_mail_enabled_user")) ||
								(memberType.equals("erp.report.distributionLists.distListMember.type_user"))
						)
						&&
						(searchObject.equals("USER"))
				  )
				{
					retVal.add(fillRequiredColumns(memberRow, requiredColumns));
				} 
				else if (memberType.equals("erp.report.distributionLists.distListMember.type_mailbox") && searchObject.equals("MBX")) 
				{
					retVal.add(fillRequiredColumns(memberRow, requiredColumns));
				} 
				else if (memberType.equals("erp.report.distributionLists.distListMember.type_group")) 
				{
					// nested groups are expanded recursively
					retVal.addAll(getGroupMembers((String) memberRow.get("DIST_MEMBER_GUID"), searchObject, requiredColumns, visited));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Removing the GUID on the way out limits cycle detection to the current path. A group
		// reached through two different parents is therefore expanded once per path, and its
		// members can appear twice.
		visited.remove(groupGUID);
		return retVal;
	}
	
	
	/**
	 * Finds the OU by GUID, then selects ADUsers rows for "USER" or Mailbox rows for "MBX" by DN
	 * suffix. Any exception is printed and the rows collected so far are returned.
	 */
	public static ArrayList getOUMembers(String ouGUID, String searchObject, ArrayList<String> requiredColumns) {
		ArrayList retVal = new ArrayList();  
		try {
			Criteria c = new Criteria(Column.getColumn("organizationalunits", "OBJECT_GUID"), ouGUID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("organizationalunits", c);
			Row ouRow = dataObject.getRow("organizationalunits", c);
			String ouDN = (String)ouRow.get("DISTINGUISHED_NAME");
			// An OU with no stored DN yields an empty list without querying any members.
			if (ouDN != null) {
				// members are matched by DNs ending with the OU's DN
				if (searchObject.equals("USER")) {
					c = new Criteria(Column.getColumn("ADUsers", "DISTINGUISHED_NAME"), ouDN, 11);
					dataObject = CommonUtil.getPersistence().get("ADUsers", c);
					Iterator<Row> iterator = dataObject.getRows("ADUsers");
					while(iterator.hasNext()) {
						Row memberRow = iterator.next();
						retVal.add(fillRequiredColumns(memberRow, requiredColumns));
					}
				} else if (searchObject.equals("MBX")) {
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), ouDN, 11);
					dataObject = CommonUtil.getPersistence().get("Mailbox", c);
					Iterator<Row> iterator = dataObject.getRows("Mailbox");
					while(iterator.hasNext()) {
						Row memberRow = iterator.next();
						retVal.add(fillRequiredColumns(memberRow, requiredColumns));
					}
				} else {
					EmpUtil.emplog(2, "Enter correct object");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds a map of the requested columns of one row. Hashtable rejects null values, so a null
	 * column, or a non-String one, is left out. For columns [A, B, C] with B null, the map holds
	 * A and C.
	 */
	public static Hashtable fillRequiredColumns(Row memberRow, ArrayList<String> requiredColumns) {
		Hashtable retVal = new Hashtable();
		try {
			for (int i = 0; i < requiredColumns.size(); i++) {
				String colName = requiredColumns.get(i);
				Object colValue = memberRow.get(colName);
				if (colValue instanceof String) {
					retVal.put(colName, colValue);
				}
			}
		} catch (Exception e) {
			// An exception part way through returns the columns already added rather than an empty
			// map.
			e.printStackTrace();
		}
		return retVal;
	}
}
