/*
 * Reads and writes login credentials kept in the CREDENTIALS table and linked from ScheduleInfo,
 * Organizations and Domains. The update paths find Scheduled_Task rows for fixed task names,
 * collect their SCHEDULE_IDs and narrow ScheduleInfo to one organization. The MAPI path then
 * overwrites the credential rows those schedules already use. The OWA path adds a new credential
 * row and relinks the schedules to it. The read paths resolve an organization from a domain
 * controller or a server, then getCredential joins CREDENTIALS to Organizations and copies the
 * fields into caller-supplied Properties or a Hashtable. getdomainCredential uses plain JDBC
 * instead. validateAndUpdateCredential saves new values only after AD authentication succeeds.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

/*
 * For manages the Credential related functions
 */
public class CredentialUtil {	
   
	/*
	 * update the mapi credentials
	 */
	public static void updateMAPICredential(Long orgId,String domainName,String userName,String password) throws DataAccessException {
		String[] tasks = { "Mailbox Account Properties","Mailbox Content",
		          "Public Folder Properties","Public Folder Content" };
		Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), tasks, QueryConstants.IN);
		// Joining TaskEngine_Task to Scheduled_Task on TASK_ID lets a filter on task name select
		// Scheduled_Task rows.
		crit = crit.and(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), Column.getColumn("Scheduled_Task", "TASK_ID"), QueryConstants.EQUAL));
		// This edits the credential rows already linked to the matching schedules; no new
		// credential row is created.
		updateCredential(crit,orgId,domainName,userName,password);

		  
	 }
	
	/*
	 * updating the credential for the default out of the box gatherings 
	 */
	public static void updateOWACredentials(Long orgId,String domainName,String userName,String password) throws DataAccessException {

		String[] tasks = { "OWA Logs"};
		Criteria crit = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), tasks, QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), Column.getColumn("Scheduled_Task", "TASK_ID"), QueryConstants.EQUAL));
		// All CREDENTIALS rows are loaded so the new row can be added to this DataObject and
		// persisted with update.
		SelectQuery credentialSq = new SelectQueryImpl(Table.getTable("CREDENTIALS"));
		credentialSq.addSelectColumn(Column.getColumn(null, "*"));;
		DataObject credentialDao = CommonUtil.getPersistence().get(credentialSq);
		// Each call inserts a fresh credential row instead of editing an existing one.
		Row credentialRow = new Row("CREDENTIALS");
		credentialRow.set("DOMAIN_NAME", domainName);
		credentialRow.set("USER_NAME", userName);
		credentialRow.set("PASSWORD", password);
		credentialDao.addRow(credentialRow);

		// The relink loop below reads CREDENTIAL_ID from credentialRow, so this update must run
		// before it.
		CommonUtil.getPersistence().update(credentialDao);
		DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",crit);
		ArrayList scheduleIds = new ArrayList<>();
		Iterator it = obj.getRows("Scheduled_Task");
		while (it.hasNext())
		{
			Row r = (Row)it.next();
			scheduleIds.add(r.get("SCHEDULE_ID"));
		}
		Object scheduleString[] = scheduleIds.toArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ScheduleInfo"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		// Only schedules that are both in the matched id list and owned by orgId are relinked.
		Criteria scheduleInfoCriteria = new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"), scheduleString,  QueryConstants.IN);
	
		scheduleInfoCriteria = scheduleInfoCriteria.and(new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgId, QueryConstants.EQUAL));
		sq.setCriteria(scheduleInfoCriteria);	    
		DataObject scheduleDao = CommonUtil.getPersistence().get(sq);
		Iterator scheduleIterator =  scheduleDao.getRows("ScheduleInfo");

		while(scheduleIterator.hasNext())
		{
			Row r = (Row)scheduleIterator.next();	
			// Points each selected schedule at the newly added credential.
			r.set("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
			scheduleDao.updateRow(r);
		}
		CommonUtil.getPersistence().update(scheduleDao);
	}
	
	/*
	 * update the  credential
	 */
	private static void updateCredential(Criteria crit,Long orgId,String domainName,String userName,String password) throws DataAccessException
	{
		DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",crit);
		ArrayList scheduleIds = new ArrayList<>();
		Iterator it = obj.getRows("Scheduled_Task");
		while (it.hasNext())
		{
			Row r = (Row)it.next();
			scheduleIds.add(r.get("SCHEDULE_ID"));
		}

		Object scheduleString[] = scheduleIds.toArray();

		Table baseTable = Table.getTable("ScheduleInfo");
		Table joinTable = Table.getTable("CREDENTIALS");
		SelectQuery sq  = new SelectQueryImpl(baseTable); 
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria scheduleInfoCriteria = new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"), scheduleString,  QueryConstants.IN);

		scheduleInfoCriteria = scheduleInfoCriteria.and(new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgId, QueryConstants.EQUAL));
		sq.setCriteria(scheduleInfoCriteria);

		String[] scheduleInfoColumn = {"CREDENTIAL_ID"};
		String[] credentialColumn = {"CREDENTIAL_ID"};
		// The inner join keeps only schedules that already have a credential, and it brings those
		// CREDENTIALS rows into the same DataObject. Editing a row changes it for every schedule
		// that references that CREDENTIAL_ID.
		Join join1 = new Join("ScheduleInfo", "CREDENTIALS",scheduleInfoColumn ,credentialColumn , Join.INNER_JOIN);
		sq.addJoin(join1);
		DataObject scheduleInfoDO = CommonUtil.getPersistence().get(sq);
		Iterator credentialIterator = scheduleInfoDO.getRows("CREDENTIALS");
		
		while(credentialIterator.hasNext())
		{
			Row r = (Row) credentialIterator.next();
			r.set("USER_NAME", userName);
			r.set("DOMAIN_NAME", domainName);
			r.set("PASSWORD", password);
			scheduleInfoDO.updateRow(r);
		}
		CommonUtil.getPersistence().update(scheduleInfoDO);
	}
	
	/**
	 * This method gets the credential of the organisation the Domain
	 * Controller belongs to.
	 * 
	 * @param serverID
	 *            of a Domain Controller
	 * @param retVal
	 *            output parameter will be set
	 * @throws Exception
	 */
	public static void getDomainControllerCredential(Long serverID, Properties retVal) throws Exception {

		Criteria dcIDCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), serverID, QueryConstants.EQUAL);
		// The filter is on the joined DomainController table, so only the domain owning this
		// controller comes back.
		Criteria joinCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn(
		    "Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
		Join serversJoin = new Join("Domains", "DomainController", joinCriteria, Join.LEFT_JOIN);

		SelectQuery domainSQ = new SelectQueryImpl(Table.getTable("Domains"));
		domainSQ.addJoin(serversJoin);
		domainSQ.addSelectColumn(Column.getColumn(null, "*"));
		domainSQ.setCriteria(dcIDCriteria);
		DataObject domainDAO = CommonUtil.getPersistence().get(domainSQ);

		if (!domainDAO.isEmpty()) {
			Row domainRow = domainDAO.getFirstRow("Domains");
			if (domainRow != null) {
				// The domain's ORG_ID decides which organization credential is used; if no domain
				// matches, retVal is left unchanged.
				getOrganisationCredential((Long) domainRow.get("ORG_ID"), retVal);
			}
		}

	}

	/**
	 * It will get the credential for Exchange server
	 * 
	 * @param serverID
	 * @param retVal
	 * @throws Exception
	 */
	public static void getExchangeServerCredential(Long serverID, Properties retVal) throws Exception {

		SelectQuery sqExchangeServer = new SelectQueryImpl(Table.getTable("Servers"));
		sqExchangeServer.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criExchangeServer = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
		sqExchangeServer.setCriteria(criExchangeServer);
		DataObject serverDAO = CommonUtil.getPersistence().get(sqExchangeServer);

		// An unknown server id leaves retVal untouched rather than throwing.
		if (!serverDAO.isEmpty()) {
			Row serverRow = serverDAO.getFirstRow("Servers");
			if (serverRow != null) {
				getOrganisationCredential((Long) serverRow.get("ORG_ID"), retVal);
			}
		}

	}

	/*
	 * This method gets the credential if it is available in Credentials table.
	 * 
	 * @param orgID
	 * 
	 * @param retVal
	 *            output parameter will be set
	 * 
	 * @throws Exception
	 */
	public static void getOrganisationCredential(Long orgID, Properties retVal) throws Exception {

		try {

			Row r = getCredential(orgID);// get credentials for orgID

			if (r != null) {
			
				// USER_NAME and PASSWORD are set only when a user name is stored, while the domain
				// entries are set for any found row.
				if (r.get("USER_NAME") != null) {
					retVal.put("USER_NAME", r.get("USER_NAME"));
					retVal.put("PASSWORD", r.get("PASSWORD"));
				}

				// Properties rejects null values, so a row with a null DOMAIN_NAME makes the put
				// below throw NullPointerException.
				String domainName = (String) r.get("DOMAIN_NAME");
				retVal.put("USER_DOMAIN_NAME", domainName);
				retVal.put("DOMAIN_NAME", domainName);
				// The flag is stored as the string "true" or "false".
				retVal.put("USE_LDAPS", (DomainUtil.getIsLDAPSEnabled(orgID)) + "");
				// retVal is passed on so DomainUtil can add entries. getDomainUserName reads
				// DOMAIN_FLAT_NAME, which this method never puts itself, so that key can come only
				// from this call.
				DomainUtil.getDomainDetails(domainName, false, retVal);

			}
		} catch (Exception e) {
			throw e;
		}

	}

	/*
	 * get credential
	 * 
	 * @param orgId
	 * 
	 * @throws Exception
	 */
	private static Row getCredential(Long orgID) throws Exception {

		Table baseTable = Table.getTable("CREDENTIALS");
		Table joinTable = Table.getTable("Organizations");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn(null, "*"));
		// An inner join on CREDENTIAL_ID with a filter on ORG_ID selects the credential that the
		// organization references.
		Join join = new Join(baseTable, joinTable, new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" },
		    Join.INNER_JOIN);
		query.addJoin(join);
		Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
		query.setCriteria(c);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		// Callers treat a null row as meaning the organization has no credential.
		Row r = dataObject.getFirstRow("CREDENTIALS");

		return r;
	}

	/**
	 * 
	 * This method fetches the domain Credential based on DomainID.
	 * 
	 * @param domainID
	 *            of a domain whose credential is needed.
	 * @param retVal
	 *            output parameter will be set
	 * @throws Exception
	 */

	public static void getdomainCredential(Long domainID, Properties retVal) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// The password is decrypted and converted to UTF-8 inside the SQL, so the PASSWORD
			// column comes back as text. The domain id is concatenated directly into the
			// statement.
			rs = stmt
			    .executeQuery("SELECT Credentials.USER_NAME, CONVERT(AES_DECRYPT(Credentials.PASSWORD,\"AES_KEY_PLACEHOLDER\") USING UTF8) as PASSWORD, Credentials.DOMAIN_NAME FROM Credentials INNER JOIN Domains ON Domains.CREDENTIAL_ID = Credentials.CREDENTIAL_ID WHERE Domains.DOMAIN_ID="
			        + domainID);
			// Only the first row is used, and no row leaves retVal unchanged. Unlike
			// getOrganisationCredential, this sets USER_DOMAIN_NAME but not DOMAIN_NAME, USE_LDAPS
			// or domain details.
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

	/*
	 * method to getCredentials as hashtable
	 */
	public static Hashtable<String, String> getOrgCredentialsMap(Long orgId) throws Exception {

		// Uses camelCase keys, unlike the Properties-based readers. With no credential row the map
		// comes back empty.
		Hashtable<String, String> credentialsMap = new Hashtable<String, String>();
		try {

			Row r = getCredential(orgId);// get credentials for orgID

			if (r != null) {
				if (r.get("USER_NAME") != null) {
					credentialsMap.put("userName", (String)r.get("USER_NAME"));
					credentialsMap.put("password", (String)r.get("PASSWORD"));
				}
				credentialsMap.put("domainName", (String) r.get("DOMAIN_NAME"));
			}
			return credentialsMap;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns true only when the organization exists and AD authentication with the given values
	 * succeeds. Any exception is printed and the result stays false.
	 */
	public static Boolean  validateAndUpdateCredential(String domainName, String userName, String password,
			Long orgID,String gatheringType) 
	{
		Boolean retVal = false;
		try 
		{
			EmpUtil.logging(Level.INFO, "CredentialUtil::validateAndUpdateCredential method begins..."+userName,gatheringType);
			
			Criteria orgIDCriteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
			DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", orgIDCriteria);
			Row orgRow = orgDAO.getFirstRow("Organizations");
			
			if (orgRow != null)
			{
				// Unboxing a null USE_LDAPS throws NullPointerException, which the catch turns
				// into a false result.
				boolean isLDAPSEnabled = (Boolean) orgRow.get("USE_LDAPS"); 
				boolean authenticatADUser = DefaultGatheringUtil.authenticateADUser(domainName, userName, password,"false",gatheringType,isLDAPSEnabled);
				EmpUtil.logging(Level.FINE, "validateAndUpdateCredential authenticate user "+authenticatADUser, gatheringType);
				
				if(authenticatADUser)
				{
					// Reads the credential row that the organization's own CREDENTIAL_ID points
					// to.
					Criteria criIDCriteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), orgRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
					DataObject criDAO = CommonUtil.getPersistence().get("CREDENTIALS", criIDCriteria);
					Row criRow = criDAO.getFirstRow("CREDENTIALS");
					
					if (criRow != null)
					{
						criRow.set("USER_NAME", userName);
						criRow.set("DOMAIN_NAME", domainName);
						criRow.set("PASSWORD", password);
						criDAO.updateRow(criRow);
						CommonUtil.getPersistence().update(criDAO);
					}
					// The result is true after successful authentication even if no credential row
					// was found to update.
					retVal = true;	
					EmpUtil.logging(Level.INFO, "validateAndUpdateCredential method ends..."+retVal, gatheringType);
				}
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 *Method to get the domain user name from the orgID
	 * @param orgID
	 * @param domainUsername
	 * @throws Exception
	 */
	public static void getDomainUserName(Long orgID,Properties domainUsername) throws Exception {
		Properties credentials = new Properties();
		// Reuses the organization lookup, so the DOMAIN_FLAT_NAME read below depends on what
		// DomainUtil.getDomainDetails added.
		getOrganisationCredential(orgID, credentials);
		String userName = null;
		String domainName = "";

		// We are trying to get the credential from the database user is
		// using different login credential If credential is not available
		// in the database using credential who is logined
		if (credentials.get("USER_NAME") != null) {
			userName = credentials.get("USER_NAME").toString();
		} else if (userName == null) {
			// Without a stored user name, the logon user name from DefaultGatheringUtil is used.
			userName = DefaultGatheringUtil.getLogonUserName();
		} else {
			userName = System.getProperty("user.name");
		}
		// Uses DOMAIN_FLAT_NAME when it is in credentials; otherwise it stays empty.
		if (credentials.get("DOMAIN_FLAT_NAME") != null) {
			domainName = credentials.get("DOMAIN_FLAT_NAME").toString();
		}
		// Both keys are always written, so callers can read them without null checks on the key.
		domainUsername.put("USER_NAME", userName);
		domainUsername.put("DOMAIN_FLAT_NAME", domainName);
	}
 
	
}
