/*
 * Reads and writes the login credentials kept in the CREDENTIALS table, reaching them from
 * organizations, domains, servers, domain controllers or scheduled tasks. The getters first
 * resolve an organization ID, and getOrganisationCredential then loads the credential row through
 * the private getCredential join. It copies user, password and domain into a Properties object
 * passed in by the caller, which DomainUtil.getDomainDetails then extends. The writers find the
 * schedules whose tasks have given names, and either edit the credential rows linked to those
 * schedules or attach a new credential row to them. validateAndUpdateCredential checks the login
 * through DefaultGatheringUtil.authenticateADUser before it overwrites an organization's
 * credential row.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class CredentialUtil {

    /**
     * Changes user, domain and password on every credential row linked to orgId's schedules of any
     * of the four mailbox and public folder tasks; updateCredential does the shared work.
     */
    public static void updateMAPICredential(Long orgId, String domainName, String userName, String password)
                                            throws DataAccessException {
        String[] tasks =
        { "Mailbox Account Properties", "Mailbox Content", "Public Folder Properties", "Public Folder Content" };
        Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), tasks, 8);
        // The second criterion relates TaskEngine_Task.TASK_ID to Scheduled_Task.TASK_ID, so the
        // name filter on TaskEngine_Task selects the matching Scheduled_Task rows.
        crit = crit.and(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), Column.getColumn("Scheduled_Task",
                                     "TASK_ID"), 0));
        updateCredential(crit, orgId, domainName, userName, password);
    }

    /**
     * Unlike updateMAPICredential, stores the values as a new CREDENTIALS row and repoints the
     * org's "OWA Logs" schedules at it; credential rows that were linked before are left as they
     * were.
     */
    public static void updateOWACredentials(Long orgId, String domainName, String userName, String password)
                                            throws DataAccessException {
        String[] tasks =
        { "OWA Logs" };
        Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), tasks, 8);
        crit = crit.and(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), Column.getColumn("Scheduled_Task",
                                     "TASK_ID"), 0));
        // Loads every CREDENTIALS row, with no criteria, which gives a data object that the new
        // row can be added to and persisted with.
        SelectQuery credentialSq = new SelectQueryImpl(new Table("CREDENTIALS"));
        credentialSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject credentialDao = CommonUtil.getPersistence().get(credentialSq);
        Row credentialRow = new Row("CREDENTIALS");
        credentialRow.set("DOMAIN_NAME", domainName);
        credentialRow.set("USER_NAME", userName);
        credentialRow.set("PASSWORD", password);
        credentialDao.addRow(credentialRow);
        CommonUtil.getPersistence().update(credentialDao);
        // Only the SCHEDULE_ID values are taken from the matching Scheduled_Task rows.
        DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", crit);
        ArrayList scheduleIds = new ArrayList();
        Iterator it = obj.getRows("Scheduled_Task");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            scheduleIds.add(r.get("SCHEDULE_ID"));
        }
        Object[] scheduleString = scheduleIds.toArray();
        SelectQuery sq = new SelectQueryImpl(new Table("ScheduleInfo"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        // Keeps the ScheduleInfo rows whose SCHEDULE_ID is among the collected IDs and whose
        // ORG_ID equals orgId; an org with no such schedule yields no rows to change.
        Criteria scheduleInfoCriteria =
            new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleString, 8);
        scheduleInfoCriteria =
            scheduleInfoCriteria.and(new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgId,
                                                  0));
        sq.setCriteria(scheduleInfoCriteria);
        DataObject scheduleDao = CommonUtil.getPersistence().get(sq);
        Iterator scheduleIterator = scheduleDao.getRows("ScheduleInfo");
        while (scheduleIterator.hasNext()) {
            Row r = (Row) scheduleIterator.next();
            // Takes CREDENTIAL_ID from the row persisted above, so every matching schedule ends up
            // pointing at that one credential row.
            r.set("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
            scheduleDao.updateRow(r);
        }
        CommonUtil.getPersistence().update(scheduleDao);
    }

    /**
     * Collects the schedule IDs matched by crit, then loads the org's ScheduleInfo rows for those
     * IDs joined to CREDENTIALS, and overwrites user, domain and password on every joined
     * credential row. A credential row shared by several of those schedules is a single row, so
     * all of them see the change.
     */
    private static void updateCredential(Criteria crit, Long orgId, String domainName, String userName, String password)
                                         throws DataAccessException {
        DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", crit);
        ArrayList scheduleIds = new ArrayList();
        Iterator it = obj.getRows("Scheduled_Task");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            scheduleIds.add(r.get("SCHEDULE_ID"));
        }
        Object[] scheduleString = scheduleIds.toArray();
        Table baseTable = new Table("ScheduleInfo");
        Table joinTable = new Table("CREDENTIALS");
        SelectQuery sq = new SelectQueryImpl(baseTable);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria scheduleInfoCriteria =
            new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleString, 8);
        scheduleInfoCriteria =
            scheduleInfoCriteria.and(new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgId,
                                                  0));
        sq.setCriteria(scheduleInfoCriteria);
        String[] scheduleInfoColumn =
        { "CREDENTIAL_ID" };
        String[] credentialColumn =
        { "CREDENTIAL_ID" };
        // Both sides of the join use CREDENTIAL_ID, so each ScheduleInfo row brings in the
        // credential row it refers to; the CREDENTIALS rows are then read from the same data
        // object.
        Join join1 = new Join("ScheduleInfo", "CREDENTIALS", scheduleInfoColumn, credentialColumn, 2);
        sq.addJoin(join1);
        DataObject scheduleInfoDO = CommonUtil.getPersistence().get(sq);
        Iterator credentialIterator = scheduleInfoDO.getRows("CREDENTIALS");
        while (credentialIterator.hasNext()) {
            Row r = (Row) credentialIterator.next();
            r.set("USER_NAME", userName);
            r.set("DOMAIN_NAME", domainName);
            r.set("PASSWORD", password);
            scheduleInfoDO.updateRow(r);
        }
        CommonUtil.getPersistence().update(scheduleInfoDO);
    }

    /**
     * Looks up the Domains row joined to the domain controller with this ID and, when one is
     * found, fills retVal with that domain's organization credential; otherwise retVal is left
     * untouched.
     */
    public static void getDomainControllerCredential(Long serverID, Properties retVal) throws Exception {
        Criteria dcIDCriteria =
            new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), serverID,
                         0);
        Criteria joinCriteria =
            new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"),
                         0);
        // Joins Domains to DomainController on DOMAIN_ID so that the controller ID criterion can
        // select the controller's domain row.
        Join serversJoin = new Join("Domains", "DomainController", joinCriteria, 1);
        SelectQuery domainSQ = new SelectQueryImpl(Table.getTable("Domains"));
        domainSQ.addJoin(serversJoin);
        domainSQ.addSelectColumn(Column.getColumn(null, "*"));
        domainSQ.setCriteria(dcIDCriteria);
        DataObject domainDAO = CommonUtil.getPersistence().get(domainSQ);
        if (!domainDAO.isEmpty()) {
            Row domainRow = domainDAO.getFirstRow("Domains");
            if (domainRow != null) {
                getOrganisationCredential((Long) domainRow.get("ORG_ID"), retVal);
            }
        }
    }

    /**
     * Works like getDomainControllerCredential but resolves the organization from the Servers row
     * with this SERVER_ID.
     */
    public static void getExchangeServerCredential(Long serverID, Properties retVal) throws Exception {
        SelectQuery sqExchangeServer = new SelectQueryImpl(Table.getTable("Servers"));
        sqExchangeServer.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criExchangeServer = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);
        sqExchangeServer.setCriteria(criExchangeServer);
        DataObject serverDAO = CommonUtil.getPersistence().get(sqExchangeServer);
        if (!serverDAO.isEmpty()) {
            Row serverRow = serverDAO.getFirstRow("Servers");
            if (serverRow != null) {
                getOrganisationCredential((Long) serverRow.get("ORG_ID"), retVal);
            }
        }
    }

    /**
     * Puts USER_NAME and PASSWORD into retVal only when the credential has a user name. It then
     * sets USER_DOMAIN_NAME and DOMAIN_NAME to the credential's domain and passes that domain to
     * DomainUtil.getDomainDetails to add further keys. With no credential row, retVal is left
     * unchanged.
     */
    public static void getOrganisationCredential(Long orgID, Properties retVal) throws Exception {
        try {
            Row r = getCredential(orgID);
            if (r != null) {
                if (r.get("USER_NAME") != null) {
                    retVal.put("USER_NAME", r.get("USER_NAME"));
                    retVal.put("PASSWORD", r.get("PASSWORD"));
                }
                //Getting domain details from Credential table
                String domainName = (String) r.get("DOMAIN_NAME");
                // Properties is a Hashtable, which rejects null values, so a credential row
                // without DOMAIN_NAME makes this put throw NullPointerException.
                retVal.put("USER_DOMAIN_NAME", domainName);
                retVal.put("DOMAIN_NAME", domainName);
                DomainUtil.getDomainDetails(domainName, false, retVal);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the first CREDENTIALS row referenced by the Organizations row with this ORG_ID,
     * found by joining the two tables on CREDENTIAL_ID; callers treat a null result as no
     * credential.
     */
    private static Row getCredential(Long orgID) throws Exception {
        Table baseTable = Table.getTable("CREDENTIALS");
        Table joinTable = Table.getTable("Organizations");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn(null, "*"));
        Join join =
            new Join(baseTable, joinTable, new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" },
                     2);
        query.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
        query.setCriteria(c);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        return dataObject.getFirstRow("CREDENTIALS");
    }

    /**
     * Reads one domain's credential through plain JDBC instead of the persistence API, and the SQL
     * itself decrypts PASSWORD and returns it as UTF8 text. Only USER_NAME, PASSWORD and
     * USER_DOMAIN_NAME are set, and DomainUtil is not consulted.
     */
    public static void getdomainCredential(Long domainID, Properties retVal) throws Exception {		
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Domains.CREDENTIAL_ID links the domain to its credential row, and the domain ID is
            // placed directly into the statement text.
            rs = stmt.executeQuery(
                    "SELECT Credentials.USER_NAME, CONVERT(AES_DECRYPT(Credentials.PASSWORD,\"MLite\") USING UTF8)"
                    + " as PASSWORD, Credentials.DOMAIN_NAME FROM Credentials INNER JOIN Domains ON "
                    + "Domains.CREDENTIAL_ID = Credentials.CREDENTIAL_ID WHERE Domains.DOMAIN_ID="+domainID);
            // Only the first result row is used and with no match retVal is left unchanged; the
            // finally block closes the result set, statement and connection either way.
            if (rs.next()) {
                if (rs.getString("USER_NAME") != null) {
                    retVal.put("USER_NAME", rs.getString("USER_NAME"));
                    retVal.put("PASSWORD", rs.getString("PASSWORD"));
                }
                retVal.put("USER_DOMAIN_NAME", rs.getString("DOMAIN_NAME"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }

    }

    /**
     * Does the same lookup as getOrganisationCredential but returns a new map keyed "userName",
     * "password" and "domainName"; the map is empty when the organization has no credential row.
     */
    public static Hashtable<String, String> getOrgCredentialsMap(Long orgId) throws Exception {
        Hashtable<String, String> credentialsMap = new Hashtable<String, String>();
        try {
            Row r = getCredential(orgId);
            if (r != null) {
                if (r.get("USER_NAME") != null) {
                    credentialsMap.put("userName", (String) r.get("USER_NAME"));
                    credentialsMap.put("password", (String) r.get("PASSWORD"));
                }
                // Hashtable rejects null values, so a missing DOMAIN_NAME makes this put throw
                // NullPointerException.
                credentialsMap.put("domainName", (String) r.get("DOMAIN_NAME"));
            }
        } catch (Exception e) {
            throw e;
        }
        return credentialsMap;
    }

    /**
     * Returns true only when the organization exists and authenticateADUser accepts the given
     * domain, user and password, and in that case it also overwrites the organization's credential
     * row if there is one. A missing organization, a failed authentication or any exception, which
     * is printed, gives false.
     */
    public static Boolean validateAndUpdateCredential(String domainName, String userName, String password, Long orgID) {
        Boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "CredentialUtil::validateAndUpdateCredential method begins..." + userName);
            // Getting organisation details
            Criteria orgIDCriteria =
                new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
            DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", orgIDCriteria);
            Row orgRow = orgDAO.getFirstRow("Organizations");
            if (orgRow != null) {
                // Authenticating the user
                boolean authenticatADUser =
                    DefaultGatheringUtil.authenticateADUser(domainName, userName, password, "false");
                EmpUtil.log(Level.FINE, "validateAndUpdateCredential authenticate user " + authenticatADUser);
                if (authenticatADUser) {
                    Criteria criIDCriteria =
                        new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), orgRow.get("CREDENTIAL_ID"),
                                     0);
                    DataObject criDAO = CommonUtil.getPersistence().get("CREDENTIALS", criIDCriteria);
                    Row criRow = criDAO.getFirstRow("CREDENTIALS");
                    if (criRow != null) {
                        criRow.set("USER_NAME", userName);
                        criRow.set("DOMAIN_NAME", domainName);
                        criRow.set("PASSWORD", password);
                        criDAO.updateRow(criRow);
                        CommonUtil.getPersistence().update(criDAO);
                    }
                    // Set even when the organization has no credential row to update, so true
                    // means the login was accepted, not that anything was stored.
                    retVal = true;
                    EmpUtil.log(Level.INFO, "validateAndUpdateCredential method ends..." + retVal);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Puts into domainUsername a USER_NAME from the organization's credential, or from
     * DefaultGatheringUtil.getLogonUserName when the credential has none. It also puts a
     * DOMAIN_FLAT_NAME, which stays an empty string unless the domain details supplied one.
     */
    public static void getDomainUserName(Long orgID, Properties domainUsername) throws Exception {

        Properties credentials = new Properties();
        getOrganisationCredential(orgID, credentials);

        String userName = null;
        String domainName = "";

        if (credentials.get("USER_NAME") != null) {
            userName = credentials.get("USER_NAME").toString();

        } else if (userName == null) {
            userName = DefaultGatheringUtil.getLogonUserName();
        } else {
            userName = System.getProperty("user.name");
        }

            // Uses DOMAIN_FLAT_NAME when DomainUtil.getDomainDetails has set it; otherwise stays empty.
            if (credentials.get("DOMAIN_FLAT_NAME") != null) {
                domainName = credentials.get("DOMAIN_FLAT_NAME").toString();
            }

        domainUsername.put("USER_NAME", userName);
        domainUsername.put("DOMAIN_FLAT_NAME", domainName);

    }

}
