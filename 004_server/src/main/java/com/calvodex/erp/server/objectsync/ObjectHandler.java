/*
 * Starts directory gathering for rows of the Organizations table and answers member lookups from
 * the gathered tables. updateADObject dispatches on an object type to one of four populate
 * methods. Each populate method reads the matching Organizations rows, loads the credentials named
 * by CREDENTIAL_ID and adds a GC_DECIDER entry from DataCollectionUtil. It then hands the global
 * catalog and credentials to a listener or to AdObjectGathering. getGroupMembers and getOUMembers
 * read DistributionMembers, organizationalunits, ADUsers and Mailbox, and turn each matched row
 * into a Hashtable through fillRequiredColumns. Most failures are printed and swallowed, so
 * callers get partial or empty results rather than exceptions.
 */
package com.calvodex.erp.server.objectsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.ADUsersListener;
import com.calvodex.erp.server.datalisteners.DLCustomGatheringListener;
import com.calvodex.erp.server.datalisteners.DLListener;
import com.calvodex.erp.server.datalisteners.DistributionGroupsListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.defaultgathering.AdObjectGathering;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/*
 * This will handle sync & fetching AD objects.
 */
public class ObjectHandler {

    /**
     * Passes a null orgId, so the populate methods build no ORG_ID criteria.
     */
    public static void updateADObject(String objType, String method) {
        updateADObject(objType, method, null);
    }

    /* Keys Supported:
          ObjectType - values(USERS,MEMBERS,GROUPS,OUS)
          orgid:     If given updates only that org; If not updates all available org's
          method:    sync
    */
    public static void updateADObject(String objType, String method, String orgId) {
        // The match ignores case, so "users" and "Users" both reach populateADUsers, while a null
        // objType throws NullPointerException here and is not caught. OUS drops method, so OU
        // gathering runs whatever mode is passed, and any other value only logs.
        if (objType.equalsIgnoreCase("USERS")) {
            populateADUsers(method, orgId);
        } else if (objType.equalsIgnoreCase("GROUPS")) {
            populateADGroups(method, orgId);
        }else if(objType.equalsIgnoreCase("MEMBERS")){
            populateADGroupMembers(method, orgId);
        } else if (objType.equalsIgnoreCase("OUS")) {
            populateADOUs(orgId);
        } else {
            EmpUtil.emplog(2, "Enter correct Objects");
        }
    }

    /**
     * Unlike populateADUsers, this looks up one organization by its Long id and calls join on the
     * listener unconditionally, with no method check. If getRow yields null nothing runs, and any
     * exception, including one from the credential lookup, is printed while the completion line is
     * still logged.
     */
    public static void triggerUserGathering(Long orgId) {
        EmpUtil.emplog(2, "Started triggerUserGathering all AD Users");
        try {
            Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", crit);
            Row orgRow = dataObject.getRow("Organizations");
            if (orgRow != null) {
                ADUsersListener adUsersListener;
                String gc = (String) orgRow.get("GLOBAL_CATALOG");
                Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));

                //Populate attribute 'GC_DECIDER' to decide EDG collection type
				String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
				// GC_DECIDER is put into the Properties returned by getDomainCredentials before
				// the listener is built, so the listener receives it together with the
				// credentials.
				domainCred.put("GC_DECIDER", isGcDecider);
                adUsersListener = new ADUsersListener(gc, domainCred, orgId);
                adUsersListener.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        EmpUtil.emplog(2, "Completed triggerUserGathering all AD User ends");
    }

    private static void populateADUsers(String method, String org) {
        EmpUtil.emplog(2, "Started gathering all AD Users");
        try {
            ADUsersListener adUsersListener;
            // A null org leaves criteria null, so the Organizations lookup carries no ORG_ID
            // filter; an org value that matches no row gives an empty DataObject and the loop is
            // skipped.
            Criteria criteria = null;
            if (org != null) {
                criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), org, QueryConstants.EQUAL);
            }
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", criteria);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("Organizations");
                // Each organization has its own try, so an exception for one organization is
                // printed and the later ones are still gathered.
                while (iterator.hasNext()) {
                    try {
                    Row orgRow = iterator.next();
                    // A null ORG_ID fails when unboxed to long, and the per-organization catch
                    // handles it.
                    long orgId = (Long) orgRow.get("ORG_ID");
                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                    Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));

                    //Populate attribute 'GC_DECIDER' to decide EDG collection type
					String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
					domainCred.put("GC_DECIDER", isGcDecider);
                    adUsersListener = new ADUsersListener(gc, domainCred, orgId);
                    // For any method but sync, the listener is left unjoined and the loop moves
                    // on. A null method throws here and is caught for this organization alone.
                    if(method.equalsIgnoreCase("sync")){adUsersListener.join();}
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

    private static void populateADGroups(String method, String org) {
        EmpUtil.emplog(2, "Started gathering all AD Groups");
        try {
            DistributionGroupsListener dgListener;

            Criteria criteria = null;
            if (org != null) {
                criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), org, QueryConstants.EQUAL);
            }
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", criteria);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("Organizations");
                while (iterator.hasNext()) {
                    try {
                    Row orgRow = iterator.next();
                    long orgId = (Long) orgRow.get("ORG_ID");
                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                    Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));

                    //Populate attribute 'GC_DECIDER' to decide EDG collection type
					String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
					domainCred.put("GC_DECIDER", isGcDecider);
                    dgListener = new DistributionGroupsListener(gc, domainCred, orgId);
                    // In sync mode the steps run in this order: join the group listener, call
                    // populateDLCount for this orgId, then run the custom gathering. Any other
                    // mode builds the listener and moves on without counting.
                    if (method.equalsIgnoreCase("sync")) {
                        dgListener.join();
                        DefaultGatheringUtil.populateDLCount(orgId);

                        // Custom attributes are read for category 2L. DLCustomGatheringListener is
                        // created and joined only when that list has at least one entry, so with
                        // an empty list a sync run ends after populateDLCount. A null list throws
                        // on size() and is caught for this organization.
                        Long categoryId = 2L;
						ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);
						if(customAttribList.size() != 0)
						{
	                        DLCustomGatheringListener dl = new DLCustomGatheringListener(gc, domainCred, orgId);
							dl.join();
						}
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        EmpUtil.emplog(2, "Completed all AD Groups gathering");
    }

    /**
     * Mirrors populateADUsers with a DLListener per organization: the same optional org filter,
     * the same GC_DECIDER step, the same per-organization catch, and a join only in sync mode.
     */
    private static void populateADGroupMembers(String method, String org) {
        EmpUtil.emplog(2, "Started gathering all AD Groups");
        try {
            DLListener dlListener;

            Criteria criteria = null;
            if (org != null) {
                criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), org, QueryConstants.EQUAL);
            }
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Organizations");
                while (iterator.hasNext()) {
                    try {
                    Row orgRow = (Row) iterator.next();
                    long orgId = (Long) orgRow.get("ORG_ID");
                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                    Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));

                    //Populate attribute 'GC_DECIDER' to decide EDG collection type
					String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
					domainCred.put("GC_DECIDER", isGcDecider);
                    dlListener = new DLListener(gc, domainCred, orgId);
                    if (method.equalsIgnoreCase("sync")) {
                        dlListener.join();
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        EmpUtil.emplog(2, "Completed all AD Group Members gathering");
    }

    /**
     * There is no per-organization try here, so an exception for one organization ends the loop.
     * Later organizations are not gathered, false is returned, and the completion line is skipped.
     * True is returned when the loop finishes, including when no organization matches.
     */
    private static boolean populateADOUs(String org) {
        EmpUtil.emplog(2, "Started gathering all AD OUs");
        try {
            Criteria criteria = null;
            if (org != null) {
                criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), org, QueryConstants.EQUAL);
            }
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", criteria);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("Organizations");
                while (iterator.hasNext()) {
                    Row orgRow = iterator.next();
                    long orgId = (Long) orgRow.get("ORG_ID");
                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                    Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));

                    //Populate attribute 'GC_DECIDER' to decide EDG collection type
					String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
					domainCred.put("GC_DECIDER", isGcDecider);
                    // OU gathering is called directly, with no listener and no join, for each
                    // organization.
                    AdObjectGathering.ouGathering(orgId, gc, domainCred);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        EmpUtil.emplog(2, "Completed all AD OUs gathering");
        return true;
    }

    /*
        Returns all USERS/MBX Members of the distribution group, including nested groups
        groupGUID RequiredColumns for MBX should be PRIMARY_SMTP_ADDRESS
                  RequiredColumns for Users should be OBJECT_GUID, NAME
     */
    public static ArrayList getGroupMembers(String groupGUID, String searchObject, ArrayList<String> requiredColumns) {
        // Starts the recursion with an empty set of open groups, so each top-level call tracks
        // only its own nesting path.
        return getGroupMembers(groupGUID, searchObject, requiredColumns, new HashSet<String>());
    }

    private static ArrayList getGroupMembers(String groupGUID, String searchObject, ArrayList<String> requiredColumns, Set<String> openGroups) {
        // Groups are expanded recursively through DIST_MEMBER_GUID. Only groups on the current
        // nesting path are skipped, so a member reached through two groups appears twice. Each recursive
        // call catches its own exceptions and contributes what it gathered before failing.
        ArrayList retVal = new ArrayList();
        // add returns false when groupGUID is already on the current path, and the empty list
        // breaks the cycle. Example: group A holds user u1 and group B, and B holds mailbox m1 and
        // group A. A USER search adds u1, enters B, skips m1, finds A still open and gets nothing
        // back, so the result is [u1].
        if (!openGroups.add(groupGUID)) {
            return retVal;
        }
        try {
            Criteria c = new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), groupGUID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("DistributionMembers", c);
            Iterator<Row> iterator = dataObject.getRows("DistributionMembers");
            while (iterator.hasNext()) {
                Row memberRow = iterator.next();
                String memberType = (String) memberRow.get("DIST_MEMBER_TYPE");
                // searchObject is compared exactly and with case, so only "USER" and "MBX" collect
                // rows. A member whose type does not fit the search, such as a mailbox in a USER
                // search, falls to the else branch and is dropped unless it is a group. Groups are
                // expanded whatever the search. A null DIST_MEMBER_TYPE throws, and the members
                // read so far are returned.
                if ((memberType.equals("erp.report.distributionLists.distListMember.type_mail_enabled_user")
                        || memberType.equals("erp.report.distributionLists.distListMember.type_user"))
                        && searchObject.equals("USER")) {
                    retVal.add(fillRequiredColumns(memberRow, requiredColumns));
                } else if (memberType.equals("erp.report.distributionLists.distListMember.type_mailbox")
                        && searchObject.equals("MBX")) {
                    retVal.add(fillRequiredColumns(memberRow, requiredColumns));
                }else {
                    if (memberType.equals("erp.report.distributionLists.distListMember.type_group")) {
                        // Nested results are appended after the members already read. Their values
                        // also come from DistributionMembers rows, not from ADUsers or Mailbox.
                        retVal.addAll(getGroupMembers((String) memberRow.get("DIST_MEMBER_GUID"), searchObject, requiredColumns, openGroups));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Removing the group on the way out, even after an exception, keeps a finished group
            // from blocking sibling branches that reach it again.
            openGroups.remove(groupGUID);
        }
        return retVal;
    }

    /**
     * Finds the OU row by OBJECT_GUID and collects each ADUsers or Mailbox row whose DN ends with
     * the OU's DN, so members of nested OUs at any depth are included. Example: with ouDN
     * "OU=Sales,DC=ex,DC=com", a user at "CN=A,OU=East,OU=Sales,DC=ex,DC=com" matches.
     */
    public static ArrayList getOUMembers(String ouGUID, String searchObject, ArrayList<String> requiredColumns) {
        ArrayList retVal = new ArrayList();
        try {
            Criteria c = new Criteria(Column.getColumn("organizationalunits", "OBJECT_GUID"), ouGUID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("organizationalunits", c);
            // If getRow yields null because no OU matches, ouRow.get throws, the catch prints it
            // and an empty list is returned.
            Row ouRow = dataObject.getRow("organizationalunits", c);
            String ouDN = (String) ouRow.get("DISTINGUISHED_NAME");
            // A null DN skips both searches and returns an empty list.
            if (ouDN != null) {
                if (searchObject.equals("USER")) {
                    c = new Criteria(Column.getColumn("ADUsers", "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH);
                    dataObject = CommonUtil.getPersistence().get("ADUsers", c);
                    Iterator<Row> iterator = dataObject.getRows("ADUsers");
                    while (iterator.hasNext()) {
                        Row memberRow = iterator.next();
                        // If a read fails partway, the rows added before the failure are still
                        // returned.
                        retVal.add(fillRequiredColumns(memberRow, requiredColumns));
                    }
                }else if (searchObject.equals("MBX")) {
                    c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), ouDN, QueryConstants.ENDS_WITH);
                    dataObject = CommonUtil.getPersistence().get("Mailbox", c);
                    Iterator<Row> iterator = dataObject.getRows("Mailbox");
                    while (iterator.hasNext()) {
                        Row memberRow = iterator.next();
                        retVal.add(fillRequiredColumns(memberRow, requiredColumns));
                    }
                }else {
                    // Any searchObject other than "USER" or "MBX", compared with case, only logs
                    // and returns an empty list.
                    EmpUtil.emplog(2, "Enter correct object");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds the per-row entry that both getGroupMembers and getOUMembers add to their lists,
     * keyed by column name.
     */
    public static Hashtable fillRequiredColumns(Row memberRow, ArrayList<String> requiredColumns) {
        // Each value is cast to String, and Hashtable refuses null values, so a null column value
        // is left out. A non-String column value throws, the exception is caught, and the table
        // holds only the columns filled before it. An empty requiredColumns gives an empty table.
        Hashtable retVal = new Hashtable();
        try {
            // A null requiredColumns throws on size() and the empty table is returned. Example:
            // [OBJECT_GUID, NAME] with a null NAME gives a table holding only OBJECT_GUID.
            for (int i = 0; i < requiredColumns.size(); i++) {
                String colName = requiredColumns.get(i);
                String colValue = (String) memberRow.get(colName);
                if (colValue != null) {
                    retVal.put(colName, colValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

}
