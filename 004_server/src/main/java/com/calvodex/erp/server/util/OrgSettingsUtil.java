/*
 * Reads and maintains organization records kept in the Organizations and CREDENTIALS tables, and
 * answers server-version questions from the Servers table. Listing methods join the two tables
 * once and then filter the fetched rows in memory. Writes go through a fetched DataObject and a
 * single persistence update. addOrganization validates and gathers through DefaultGathering.
 * deleteOrganization clears dependent audit, delegation, schedule, cache, search and report data
 * around the row delete. The version checks parse SERVER_VERSION strings into floats and compare
 * them with thresholds picked by a supportedVersion key. A domain-sync path feeds legacy
 * ADSDOMAINCONFIGURATION rows into addOrganization, with the volatile domainSyncFailed flag
 * deciding whether IS_DOMAIN_SYNC_COMPLETE is set.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.audit.AuditUtil;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.delegation.HDTTechnicianHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.elasticsearch.ESQueryResult;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.gathering.defaultgathering.OrgGathering;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.CleanupTask;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.me.tools.zcutil.METrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the only state is the domainSyncFailed flag used by the domain-sync
 * methods near the end.
 */
public class OrgSettingsUtil 
{
	/*
	 * Returns the actual Organization details(OrgName, GC, UserName
	 */
	public static List<Map<String, Object>> getOrgDetails(){
		// Receives one map per organization row, so a credential shared by two organizations
		// yields two maps with the same UserName value.
		List<Map<String, Object>> orgList = new ArrayList<Map<String,Object>>();
		
		try {			
			//selectquery on credential
			Table table = Table.getTable("CREDENTIALS");
			SelectQuery sq = new SelectQueryImpl(table);
			
			// A null table with "*" selects every column of both joined tables, so the returned
			// DataObject holds CREDENTIALS rows and Organizations rows side by side.
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			
			//inner join on credential and organization table
			Criteria c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),Column.getColumn("Organizations", "CREDENTIAL_ID"), QueryConstants.EQUAL);
			// With an inner join, an organization whose CREDENTIAL_ID has no credential row, or a
			// credential with no organization, is left out of the result.
			Join join1 = new Join("CREDENTIALS", "Organizations", c, Join.INNER_JOIN);
			sq.addJoin(join1);
			
			DataObject dao = CommonUtil.getPersistence().get(sq);		
			if(dao.size("CREDENTIALS") > 0){
				Iterator<Row> iterator = dao.getRows("CREDENTIALS");
				
				while (iterator.hasNext()) {
					Row credRow = iterator.next();
					Long credId = (Long)credRow.get("CREDENTIAL_ID"); 
					String userName = null;
					// A missing user name is shown as "-"; otherwise the domain is prefixed, e.g.
					// DOMAIN_NAME "CORP" and USER_NAME "admin" give "CORP\admin".
					if(credRow.get("USER_NAME") == null){
						userName  = "-";
					}
					else{
						userName  = (String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME");
					}
					Criteria criteria = new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"), credId, QueryConstants.EQUAL);
					// Filters the rows already loaded by the joined query in memory; no further
					// database round trip is made per credential.
					Iterator<Row> iterator1 = dao.getRows("Organizations", criteria);
					while (iterator1.hasNext()) {
						Map<String,Object> orgMap = new HashMap<String,Object>();
						orgMap.put("UserName", userName);
						Row orgRow = iterator1.next();
						orgMap.put("OrgId", (Long)orgRow.get("ORG_ID"));
						orgMap.put("OrgName", (String)orgRow.get("ORG_NAME"));
						orgMap.put("DisplayName", (String)orgRow.get("DISPLAY_NAME"));
						orgMap.put("GC", (String)orgRow.get("GLOBAL_CATALOG"));
						orgMap.put("IsDefault", (Boolean)orgRow.get("IS_DEFAULT"));
						orgList.add(orgMap);
					}
				}
			}
			
		} catch (Exception e) {
			// On an exception the maps gathered before the failure are still returned, so the list
			// can be partial rather than empty.
			EmpUtil.emplog(3,e.getMessage());
		}
		return orgList;
	}
	
	//Returns the Organization details delegated to the given technician.
	public static List<Map<String, Object>> getDelegatedOrgDetails(Long loginId){
		// Builds the same maps as getOrgDetails, limited to the organizations delegated to loginId
		// unless the delegation says all organizations.
		List<Map<String, Object>> orgList = new ArrayList<Map<String,Object>>();
		ArrayList<Long> delgatedOrganizations = new ArrayList<Long>();
		boolean delegateAllOrg = false;
		try {			
			DataObject obj = CommonUtil.getPersistence().get("ERPDelegatedVsOrganizations", 
					new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			// Only the first delegation row for the login is checked for the all-organizations
			// marker, and the comparison ignores case.
			if(obj.getFirstRow("ERPDelegatedVsOrganizations").get("DELEGATED_ORGANIZATION").toString().equalsIgnoreCase("All Organizations")){
				delegateAllOrg = true;
			}
			else{
				// Delegation rows store organization GUIDs, so they are joined to Organizations on
				// ORG_GUID to turn them into ORG_ID values for the later IN filter.
				SelectQuery selectQuery = new SelectQueryImpl(
						Table.getTable("ERPDelegatedVsOrganizations"));
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				Join join = new Join("ERPDelegatedVsOrganizations", "Organizations",
						new String[] { "DELEGATED_ORGANIZATION" }, new String[] { "ORG_GUID" }, Join.INNER_JOIN);
				selectQuery.addJoin(join); 
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery); 
				if(dataObject != null){
					Iterator iterator = dataObject.getRows("Organizations");
					while(iterator.hasNext()) {
						Row row= (Row) iterator.next();
						delgatedOrganizations.add((Long)row.get("ORG_ID"));			 			
					}
				}
			}
			//selectquery on credential
			Table table = Table.getTable("CREDENTIALS");
			SelectQuery sq = new SelectQueryImpl(table);
			
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			
			//inner join on credential and organization table
			Criteria c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),Column.getColumn("Organizations", "CREDENTIAL_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("CREDENTIALS", "Organizations", c, Join.INNER_JOIN);
			sq.addJoin(join1);
			
			DataObject dao = CommonUtil.getPersistence().get(sq);		
			if(dao.size("CREDENTIALS") > 0){
				Iterator<Row> iterator = dao.getRows("CREDENTIALS");
				
				while (iterator.hasNext()) {
					Row credRow = iterator.next();
					Long credId = (Long)credRow.get("CREDENTIAL_ID"); 
					String userName = null;
					if(credRow.get("USER_NAME") == null){
						userName  = "-";
					}
					else{
						userName  = (String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME");
					}
					Criteria criteria = new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"), credId, QueryConstants.EQUAL);
					// Without the all-organizations marker, each credential's organizations are
					// further restricted to the ORG_IDs gathered from the delegation join.
					if(!delegateAllOrg){
						criteria = criteria.and(new Criteria(Column.getColumn("Organizations", "ORG_ID"), delgatedOrganizations.toArray() , 
								QueryConstants.IN));
					}
					Iterator<Row> iterator1 = dao.getRows("Organizations", criteria);
					while (iterator1.hasNext()) {
						Map<String,Object> orgMap = new HashMap<String,Object>();
						orgMap.put("UserName", userName);
						Row orgRow = iterator1.next();
						orgMap.put("OrgId", (Long)orgRow.get("ORG_ID"));
						orgMap.put("OrgName", (String)orgRow.get("ORG_NAME"));
						orgMap.put("DisplayName", (String)orgRow.get("DISPLAY_NAME"));
						orgMap.put("GC", (String)orgRow.get("GLOBAL_CATALOG"));
						orgMap.put("IsDefault", (Boolean)orgRow.get("IS_DEFAULT"));
						orgList.add(orgMap);
					}
				}
			}
			
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		return orgList;
	}

	/**
	 * Both overloads are synchronized static, so they share the class lock and adds from the UI
	 * and from the sync paths run one at a time.
	 */
	public synchronized static String addOrganization(String gcName, String userName, String pwd, String domainName) {
		return addOrganization(gcName, userName, pwd, domainName, false);
	}
	/**
	 * Returns null on success, a resource key when validation or gathering reports false, or the
	 * exception's message when either step throws.
	 */
	public synchronized static String addOrganization(String gcName, String userName, String pwd, String domainName, boolean isLDAPSEnabled) {
		String message = null;
		DefaultGathering df = new DefaultGathering(userName, pwd, domainName, gcName , null,  isLDAPSEnabled);
		try {
			// The organization is validated with the supplied credentials first; gathering only
			// starts when validation passes.
			boolean ret = df.validateOrganization();	
			if(ret) {
				//organization is valid go ahead with organization gathering
				OrgGathering orgGat = new OrgGathering();
				Properties prop = df.getDomainCredentials();
				// The LDAPS choice is copied into the credential properties so the gathering step
				// connects the same way validation did.
				prop.setProperty("USE_LDAPS", String.valueOf(isLDAPSEnabled));
				ret = orgGat.organizationGathering(gcName, prop, df.getOrgProperties());
				if(ret) {
					// Audit collection status and the initial gathering schedule need the ORG_ID
					// assigned during gathering, so they run only after it succeeds.
					TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgGat.getOrgId());
					AdScheduler.createInitialDefaultGatheringSchedule(orgGat.getOrgId());
				}
			}
			// ret is false here either because validation failed or because gathering failed; both
			// map to the same invalid-GC-or-credentials key.
			if(!ret) {
				message = "erp.admin.orgSettings.addOrg.error_msg_invalid_gc_or_credentials";
			}
		} catch(Exception e) {
			message = e.getMessage();
		}
		return message;
	}
	
	//To check if organization already exist.
	public static boolean checkIfOrganizationExists(){
		// Any exception during the lookup is logged and reported as false, the same as having no
		// organizations.
		boolean exists = false;
		try {
			DataObject dao = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
			
			if(dao.size("Organizations") > 0){
				exists = true;
			}
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		return exists;
	}
	/*
	 * Returns current forest gc server name
	 */
	public static String getGCName() {
		// Delegates to DefaultGatheringUtil.getGC and brackets the call with log lines; returns
		// whatever that call yields.
		String gc = null;
		EmpUtil.emplog(2, "Starting the native method to find GC...");
		gc = DefaultGatheringUtil.getGC();
		EmpUtil.emplog(2, "Returning from the native method to find GC...");
		return gc;
	}
	
	public static String updateOrganization(ResourceBundle resourceBundle, Long orgId,String gcName,String userName,String pwd,String domainName,boolean isUserNameChanged) {
		// Keeps LDAPS off for callers that do not pass the flag.
		return updateOrganization(resourceBundle, orgId,gcName,userName,pwd,domainName,isUserNameChanged, false);
	}	
	/**
	 * Returns null both on success and when validation returns false without throwing; in the
	 * latter case nothing is written. A non-null value is a localized error string.
	 */
	public static String updateOrganization(ResourceBundle resourceBundle, Long orgId,String gcName,String userName,String pwd,String domainName,boolean isUserNameChanged, boolean isLDAPSEnabled) {
		String message = null;
		boolean status = false;
		try {
			DefaultGathering df = new DefaultGathering(userName, pwd, domainName, gcName , null, isLDAPSEnabled);
			// The inner catch records the validation exception message before rethrowing, so the
			// outer handler can append its localized text.
			try{
				status =  df.validateOrganization();
			}catch (Exception e){
				message = e.getMessage();
				throw e;
			}
			
			if(status){
				
				// Clears any credential and GC error statuses recorded for this organization, e.g.
				// orgId 3 gives the JSON {orgId:3}, before the new settings are stored.
				ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, false, true, new JSONObject("{orgId:"+orgId+"}"));
				ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, false, true, new JSONObject("{orgId:"+orgId+"}"));
				Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
				List<String> tableList = new ArrayList<String>();
				tableList.add("Organizations");
				tableList.add("CREDENTIALS");
				List<String> leftJoinList = new ArrayList<String>();
				// Passing both table names with an empty left-join list loads the organization row
				// together with its credential row under one criteria.
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);	
				
				if(dataObject.size("Organizations") > 0){
					
					Row orgRow = dataObject.getRow("Organizations");
					orgRow.set("GLOBAL_CATALOG", gcName);
					// A changed user name marks the organization as first-time again.
					if(isUserNameChanged){
						orgRow.set("IS_FIRST_TIME", true);
					}
					orgRow.set("USE_LDAPS", isLDAPSEnabled);

					dataObject.updateRow(orgRow);
					
					// The credential row is located through the organization's own CREDENTIAL_ID,
					// since the DataObject may hold more than one credential row.
					c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), (Long)orgRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
					Row credRow = dataObject.getRow("CREDENTIALS", c);
					credRow.set("USER_NAME", userName);
					credRow.set("PASSWORD", pwd);
					credRow.set("DOMAIN_NAME", domainName);
					
					dataObject.updateRow(credRow);
					// One update call writes both the organization and credential row changes held
					// in the DataObject.
					CommonUtil.getPersistence().update(dataObject);
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			// message is non-null only when validation threw; it is then used as a resource key
			// and appended, giving "<update error text> : <validation error text>".
			if(message != null){
				message = resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization")+" : "
						+resourceBundle.getString(message);
			}
			else{
				message = resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization");
			}
		}
		return message;
	}
	
	/*
	 * Returns particular Organization details(OrgName, GC, UserName
	 */
	public static Map<String, String> getOrganizationDetails(Long orgId){
		// Returns an empty map when the organization is not found or the query fails.
		Map<String ,String> orgMap = new HashMap<String,String>();
		try {			
			Table table = Table.getTable("Organizations");			
			SelectQuery sq = new SelectQueryImpl(table);
			
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			
			// The join condition also carries the ORG_ID filter, so only the requested
			// organization and its credential come back.
			Criteria c = new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"), Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), QueryConstants.EQUAL);
			Criteria c1 = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and(c1);
			Join join1 = new Join("Organizations", "CREDENTIALS", c, Join.INNER_JOIN);
			
			sq.addJoin(join1);
			
			DataObject dao = CommonUtil.getPersistence().get(sq);		
			if(dao.size("Organizations") > 0){
				Row orgRow = dao.getRow("Organizations");
				orgMap.put("OrgName", (String)orgRow.get("ORG_NAME"));
				orgMap.put("GC", (String)orgRow.get("GLOBAL_CATALOG"));
				orgMap.put("OrgDispName", (String)orgRow.get("DISPLAY_NAME"));
				
				Row credRow = dao.getRow("CREDENTIALS");
				String userName = null;
				String user = (String)credRow.get("USER_NAME");
				if(user == null){
					userName  = "-";
				}
				else{
					userName  = (String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME");
				}
				orgMap.put("UserName", userName);
				orgMap.put("password", (String)credRow.get("PASSWORD"));
				// Stored as the string "true" or "false", since the map holds only strings.
				orgMap.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(orgId));
				
			}
			
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		return orgMap;
	}
	/*
	 * Returns Orginization Name
	 */
	public static String getOrgName(Long orgId){
		// Reads through the cached persistence. If several rows matched, the loop would keep the
		// last name; null is returned when none match or on error.
		String orgName = null;
		try {			
			Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject taskExecutionStatusDO = CommonUtil.getCachedPersistence().get("Organizations", c);
			Iterator taskExecutionStatusIterator = taskExecutionStatusDO.getRows("Organizations");
			while(taskExecutionStatusIterator.hasNext()){
				Row rs = (Row) taskExecutionStatusIterator.next();
				orgName  =  (String) rs.get("ORG_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgName;
	}
	
	/**
	 * Clears the current default and marks orgId as default in one fetched DataObject, so both
	 * changes go out in the same update call.
	 */
	public static void changeDefaultOrganization(long orgId) {
		try {
			Criteria c = null;
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations", c);			
			if(dataObject.size("Organizations") > 0){
				c = new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true, QueryConstants.EQUAL);
				Row orgRow = dataObject.getRow("Organizations", c);	
				// When no organization is currently default there is nothing to clear and only the
				// new default is set.
				if (orgRow != null) {
					orgRow.set("IS_DEFAULT", false);
					dataObject.updateRow(orgRow);
				}
				
				c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
				orgRow = dataObject.getRow("Organizations", c);
				orgRow.set("IS_DEFAULT", true);
				dataObject.updateRow(orgRow);
				
				CommonUtil.getPersistence().update(dataObject);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns a JSON object whose status is "null" for a blank name, "already exist" for a clash,
	 * or "success"; it is empty when there are no organizations or an error occurs.
	 */
	public static JSONObject modifyOrgDisplayName(long orgId, String displayName) {
		JSONObject object = new JSONObject();
		try {
			if (displayName == null || displayName.trim().equals("")) {
				object.put("status", "null");
				return object;
			}
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria) null);
			if (dataObject.size("Organizations") > 0) {
				Iterator<Row> rows = dataObject.getRows("Organizations");
				while (rows.hasNext()) {
					Row row = rows.next();
					// The clash check ignores case and includes the target organization, so
					// renaming "Sales" to "SALES" is reported as already existing.
					if (row.get("DISPLAY_NAME").toString().equalsIgnoreCase(displayName)) {
						object.put("status", "already exist");
						return object;
					}
				}
				Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId,
														QueryConstants.EQUAL);			
				// Only the target organization is reloaded for the update, leaving the full list
				// used for the clash check untouched.
				dataObject = CommonUtil.getPersistence().get("Organizations", criteria);			
				Row orgRow = dataObject.getFirstRow("Organizations");
				orgRow.set("DISPLAY_NAME", displayName);
				dataObject.updateRow(orgRow);					
				CommonUtil.getPersistence().update(dataObject);
				object.put("status", "success");
				return object;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public static Long getDefaultOrgId(){
		// Returns the ORG_ID of a row flagged IS_DEFAULT, or null when none is flagged or the
		// query fails.
		Long orgId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations", c);			
			if(dataObject.size("Organizations") > 0){
				Row orgRow = dataObject.getRow("Organizations");
				orgId = (Long)orgRow.get("ORG_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgId;
	}

	/**
	 * Builds connection properties for one organization; a left join keeps the organization row
	 * even without a matching credential row.
	 */
	public static Properties getOrganizationWithCredentialsDetails(Long orgId) {
		Properties domainCredentials = new Properties();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Organizations"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("Organizations", "CREDENTIALS", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(new Column("Organizations", "ORG_ID"),orgId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if(dataObject.size("Organizations") > 0){
				Row organizationRow = dataObject.getRow("Organizations");

				Row credentialRow = dataObject.getRow("CREDENTIALS");
				String userName = (String) credentialRow.get("USER_NAME");
				String password = (String) credentialRow.get("PASSWORD");
				// Properties, like Hashtable, rejects null values, so the user name and password
				// are added only as a pair when both are present.
				if(userName != null && password != null)
				{
					domainCredentials.put("USER_NAME", userName);
					domainCredentials.put("PASSWORD", password);
				}
				domainCredentials.put("DOMAIN_NAME", credentialRow.get("DOMAIN_NAME"));
				domainCredentials.put("USE_LDAPS", organizationRow.get("USE_LDAPS"));
			}		
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return  domainCredentials;
	}
	
	/**
	 * Deletes one organization and its dependents in a fixed order. It returns the localized
	 * success text, or the localized error text if any step throws; steps done before the failure
	 * stay done.
	 */
	public static String deleteOrganization(ResourceBundle resourceBundle,long orgId) {
		String statusMessage = "";
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// The default ORG_ID is read before deletion so the code can later tell whether the
			// default flag must move to another organization.
			long defaultOrgId = getDefaultOrgId();
			
			// Sync results are keyed by BASE_DN rather than ORG_ID, so each of the organization's
			// domain DNs is used to remove its results.
			DataObject domainsDO = persistence.get("Domains", new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
			Iterator<Row> domainsIt = domainsDO.getRows("Domains");
			while (domainsIt.hasNext()) {
				Row domainRow = domainsIt.next();
				String domain_dn = (String) domainRow.get("DOMAIN_DN");
				Criteria syncResultCriteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"), domain_dn, QueryConstants.EQUAL);
				DataAccess.delete("ADSAdSyncResults", syncResultCriteria);
			}
			EventLogTaskUtil.deleteAuditTask(Long.valueOf(orgId));
			HDTTechnicianHandler.deleteDelegatedOrganization(orgId);
			HDTTechnicianHandler.deleteADHDT(orgId);
			AuditUtil.deleteAuditSchedules(orgId);
			// Search-index data is removed only when the index is enabled.
			if(ESManager.getInstance().isESEnabled())
			{
				deleteESData(orgId);
			}
			Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
			// The organization rows are deleted after the dependent audit, delegation and schedule
			// records above have been removed.
			persistence.delete(criteria);
			
			UserHandler.synchronizeNow("Organization deletion sync", true);
			// When the default organization was deleted, the first remaining organization becomes
			// the default; if none remain, no default is set.
			if(defaultOrgId == orgId){
				Criteria c = null;
				DataObject dataObject = persistence.get("Organizations", c);			
				if(dataObject.size("Organizations") > 0){
					Row orgRow = dataObject.getFirstRow("Organizations");
					orgRow.set("IS_DEFAULT", true);
					dataObject.updateRow(orgRow);
					persistence.update(dataObject);
				}
			}
			ScheduleHandler.deleteAllSchedules(new Long(orgId));
			CacheManager cm = CacheManager.getInstance();
			// Caches are reset after the database rows are gone, and the report schedule,
			// favourites and temp-table cleanup follow.
			cm.resetAllCache();
			ReportSchedulerUtil.deleteAllSchedules(new Long(orgId));
			deleteUnLinkedMyFavReport();
			CleanupTask cleanupTask = new CleanupTask();
			cleanupTask.cleanupAuditTables();
			CleanUpUtil.cleanTempTables();
			statusMessage = resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_successfully_deleted_Organization");
           
		}catch (Exception e) {
			statusMessage = resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_error_deleting_exchange_organization");
			e.printStackTrace();
		}
		return statusMessage;

	}
	
	/**
	 * Deletes documents carrying this ORG_ID across every index ("*"). On failure it sets
	 * IS_DOMAIN_SYNC_COMPLETE to "false", so a later executeDomainSyncModules call starts the
	 * domain sync again.
	 */
	public static void deleteESData(Long orgId)
	{
		try
		{
			EmpUtil.log(Level.INFO,"Deleted Organization orgId : "+orgId);
			ESQueryResult esQueryResult = new ESQueryResult("*");
			esQueryResult.setCriteria(new Criteria(Column.getColumn("*", "ORG_ID"), orgId, QueryConstants.EQUAL));
			esQueryResult.deleteData();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			CommonUtil.updateSymParameter("IS_DOMAIN_SYNC_COMPLETE", "false"); // No I18N
		}
	}
	
	
	/**
	 * Collects every REPORT_ID as a string, then finds favourite parameters named "reportId" whose
	 * value is not in that list and deletes each such favourite through MyFavRepHandler.
	 */
	public static void deleteUnLinkedMyFavReport(){
		try {
			DataObject adsComponentsDO = CommonUtil.getPersistence().get("Reports",(Criteria)null);
			JSONArray reportIds = new JSONArray();
			Iterator iterator = adsComponentsDO.getRows("Reports");
			while(iterator.hasNext()) {
				Row reportRow = (Row)iterator.next();
				reportIds.put(reportRow.get("REPORT_ID").toString());
			}
			Criteria adsmyfav = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
			adsmyfav = adsmyfav.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),APIUtil.getInstance().JSONArrayToStringArray(reportIds), QueryConstants.NOT_IN));
			DataObject adsMyFavReportParams = CommonUtil.getPersistence().get("ADSMyFavReportParams", adsmyfav);
			Iterator iterator1 = adsMyFavReportParams.getRows("ADSMyFavReportParams");
			while(iterator1.hasNext()) {
				Row adsMyFavReport = (Row)iterator1.next();
				MyFavRepHandler.deleteReport(adsMyFavReport.get("PARAM_VALUE").toString());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public static boolean validateDomain(String domainName){
		try {
			// The trailing false makes the comparison case-insensitive, and the name may match
			// either the NetBIOS name or the full domain name.
			Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
			c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false));
			DataObject dataObj = CommonUtil.getPersistence().get("Domains", c);
			if(!dataObj.isEmpty()){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Uses the same name match as validateDomain and returns the ORG_ID of the first matching
	 * domain, or null when none match or on error.
	 */
	public static Long getOrgId(String domainName){
		try {
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false));
			DataObject obj = CommonUtil.getPersistence().get("Domains", crit);
			if(obj.isEmpty()){
				return null;
			}
			Row r = obj.getFirstRow("Domains");
			return (Long)r.get("ORG_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getGlobalCatalog(Long orgID){
		// Returns "" when the organization is not found, but null when the row exists with an
		// empty GLOBAL_CATALOG column.
		String retVal = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("Organizations", crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("Organizations");
				retVal = (String)r.get("GLOBAL_CATALOG");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}	
	
	// Mailbox Servers available. (Server Role = Mailbox,VERSION>14)
	public static boolean checkNewServers(Long orgId){
		// Scans non-deleted servers, across all organizations when orgId is null. The version text
		// is parsed as a float, e.g. "15.1" gives 15.1 > 14 and true for a mailbox server. A
		// non-numeric version throws, and the method reports false.
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			if(orgId!=null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)&&(serverVerNumb>14)){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	// Mailbox Servers available. (Server Role = Mailbox,VERSION<15)
	public static boolean checkOldServers(Long orgId){
		// Same scan as checkNewServers with the opposite test, e.g. "14.3" gives 14.3 < 15 and
		// counts.
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			if(orgId!=null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)&&(serverVerNumb<15)){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/*Supported Version info.
	1)Mailbox Servers available. (Server Role = Mailbox,VERSION>14)*/
	public static boolean checkSupportedVersion(Long orgId,String supportedVersion){
		// True as soon as one mailbox server meets the threshold for the key. NOT_APPLICABLE
		// matches any version. 2010SP1_AND_ABOVE and APPLICABLE_ONLY_IF_2010SP1 need > 14,
		// 2007_MIXED_AND_ABOVE > 8, 2010SP3_AND_BELOW < 15, 2010SP1_TO_2010SP3 between 14 and 15
		// exclusive, and 2013_AND_ABOVE >= 15. For example, "14.3" with 2010SP1_TO_2010SP3 passes,
		// but "14.0" fails because 14.0 > 14 is false.
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			if(orgId!=null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
					}
					else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE")||supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1"))){
						return true;
					}
					else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						return true;
					}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
						return true;
					}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
						return true;
					}
					else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static boolean checkSupportedVersion(Long orgId,String supportedVersion,Long inputId){
		// Same thresholds as the two-argument overload, but reads through the cached persistence.
		// A positive inputId narrows the scan to the one server mapped to that private-store id in
		// the organization's ExchangeObjMaps.
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			if(inputId>0)
			{
				ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
				Map<Long, Long> psIDserverIDMap = exchObjMap.getprivatestoreIDServerIDMap();
				Long serverId = psIDserverIDMap.get(inputId);
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
			}
			if(orgId!=null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			DataObject server = CommonUtil.getCachedPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
					}
					else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE")||supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1"))){
						return true;
					}
					else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						return true;
					}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
						return true;
					}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
						return true;
					}
					else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	//check for mail specific feature.
	public static boolean checkServerSupportedVersion(Long serverId,String supportedVersion){
		// With a null orgId, the APPLICABLE_ONLY_IF_2010SP1 case checks servers of every
		// organization, because checkSupportedVersion adds no ORG_ID filter for null.
		return checkServerSupportedVersion(null,serverId,supportedVersion);
	}
	/**
	 * Checks a single non-deleted server by id and returns false when it is absent or lacks the
	 * mailbox role. orgId is used only for APPLICABLE_ONLY_IF_2010SP1, which is decided by an
	 * organization-wide checkSupportedVersion call instead of this server's version.
	 */
	public static boolean checkServerSupportedVersion(Long orgId,Long serverId,String supportedVersion){
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Row serverRow = server.getRow("Servers");
			if(serverRow==null){
				return false;
			}
			Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
			String serverVersion = (String)serverRow.get("SERVER_VERSION");
			float serverVerNumb = new Float(serverVersion);
			if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
				if(supportedVersion.equals("NOT_APPLICABLE")){
					return true;
				}
				else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE"))){
					return true;
				}else if(supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1"))
				{
					if(checkSupportedVersion(orgId,"2010SP1_AND_ABOVE"))
					{
						return true;
					}
					return false; // this will be checked by checkSupportedVersion
				}
				else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
					return true;
				}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
					return true;
				}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
					return true;
				}
				else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
					return true;
				}
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	//check for server specific feature
	public static boolean checkServerVersionAlone(Long orgId,Long serverId,String supportedVersion){
		// Same rules as checkServerSupportedVersion, except that a server holding the Mailbox, CAS
		// or HUB role qualifies instead of Mailbox only.
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Row serverRow = server.getRow("Servers");
			if(serverRow==null){
				return false;
			}
			Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
			String serverVersion = (String)serverRow.get("SERVER_VERSION");
			float serverVerNumb = new Float(serverVersion);
			if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)||ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS,serverVersion,null)||ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB,serverVersion,null)){
				if(supportedVersion.equals("NOT_APPLICABLE")){
					return true;
				}
				else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE"))){
					return true;
				}else if(supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1"))
				{
					if(checkSupportedVersion(orgId,"2010SP1_AND_ABOVE"))
					{
						return true;
					}
					return false; // this will be checked by checkSupportedVersion
				}
				else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
					return true;
				}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
					return true;
				}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
					return true;
				}
				else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
					return true;
				}
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	public static Boolean isDagAvailable(Long orgId){
		// True when the organization has at least one DatabaseAvailGroups row; false when it has
		// none or the query fails.
		try{
		Criteria dag = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", dag);
			if(dobj.isEmpty()){
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public static List<Long> getServerIds(String supportedVersion){
		// Lists enabled, non-deleted servers of all organizations whose version meets the key.
		// NOT_APPLICABLE and APPLICABLE_ONLY_IF_2010SP1 take every server regardless of version,
		// and the other keys use the thresholds of checkSupportedVersion. 2010SP2_AND_ABOVE,
		// handled only in this overload, needs >= 14.2, so "14.2" qualifies.
		List <Long> serverIdList= new ArrayList<Long>();
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				Long serverId = (Long)serverRow.get("SERVER_ID");
				// Every version is parsed even for keys that ignore it, so one non-numeric version
				// ends the scan and only the ids collected before it are returned.
				float serverVerNumb = new Float(serverVersion);
				if(supportedVersion.equals("NOT_APPLICABLE")||supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")){
					serverIdList.add(serverId);
				}
				else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE"))){
					serverIdList.add(serverId);
					continue;
				}
				else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
					serverIdList.add(serverId);
					continue;
				}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
					serverIdList.add(serverId);
					continue;
				}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
					serverIdList.add(serverId);
					continue;
				}else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
					serverIdList.add(serverId);
					continue;
				}else if((serverVerNumb>=14.2f)&&(supportedVersion.equals("2010SP2_AND_ABOVE"))){
					serverIdList.add(serverId);
					continue;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverIdList;
	}
	
	public static List<Long> getServerIds(String supportedVersion,Long orgId){
		return getServerIds(supportedVersion,orgId,false);
	}	
	public static List<Long> getServerIds(String supportedVersion,Long orgId,boolean isDagCheck){
		// Same selection limited to one organization. With isDagCheck only servers with a non-null
		// DAG_ID are considered, and the 2010SP2_AND_ABOVE key matches nothing here.
		List <Long> serverIdList= new ArrayList<Long>();
		try{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			if(isDagCheck){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "DAG_ID"), null, QueryConstants.NOT_EQUAL));
			}
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				Long serverId = (Long)serverRow.get("SERVER_ID");
				float serverVerNumb = new Float(serverVersion);
				if(supportedVersion.equals("NOT_APPLICABLE")||supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")){
					serverIdList.add(serverId);
				}
				else if((serverVerNumb>14)&&(supportedVersion.equals("2010SP1_AND_ABOVE"))){
					serverIdList.add(serverId);
					continue;
				}
				else if(serverVerNumb>8&&supportedVersion.equals("2007_MIXED_AND_ABOVE")){
					serverIdList.add(serverId);
					continue;
				}else if(serverVerNumb<15&&supportedVersion.equals("2010SP3_AND_BELOW")){
					serverIdList.add(serverId);
					continue;
				}else if(serverVerNumb>14&&serverVerNumb<15&&supportedVersion.equals("2010SP1_TO_2010SP3")){
					serverIdList.add(serverId);
					continue;
				}else if((serverVerNumb>=15)&&(supportedVersion.equals("2013_AND_ABOVE"))){
					serverIdList.add(serverId);
					continue;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverIdList;
	}
	public static String getReportOrgId(Long reportId){
		// Returns the report's ORG_ID as a string, or null when no AUDReportConfig row exists or
		// the read fails.
		String orgId = null;
		try {
			Criteria crt = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig", crt);
			Row row = dobj.getFirstRow("AUDReportConfig");
			orgId = ((Long)row.get("ORG_ID")).toString() ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgId;
		
		
		
	}
	
	public static boolean isMixed2k10AndAbove(Long orgId){
		// True only when the organization has both a non-deleted server whose version starts with
		// "14." and one starting with "15.". For example, "14.3.123" plus "15.0.1" gives true,
		// while only "15.x" servers give false.
		boolean retVal  = false;
		try{
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			Criteria crit2k10 = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH));
			int count = CommonUtil.getCount("Servers", crit2k10);
			if(count > 0){
				retVal = true;
			}
			else{
				retVal = false;
			}
			Criteria critAbove2k10 = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH));
			count = CommonUtil.getCount("Servers", critAbove2k10);
			if(count > 0 && retVal){
				retVal = true;
			}
			else{
				retVal =false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	public static Long getOrganizationID(String organizationName){
		// Matches ORG_NAME exactly through the fully qualified CommonUtil from another package.
		// Returns null when no organization has that name.
		Long orgId = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_NAME"), organizationName, QueryConstants.EQUAL);
			DataObject organizationsDO = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get("Organizations", c);
			if(organizationsDO!=null && organizationsDO.size("Organizations")>0)
			{

				orgId = (Long)organizationsDO.getFirstRow("Organizations").get("ORG_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orgId;
	}
	
	public static ArrayList<Long> getOrganizationIDList()
	{
		// Returns every ORG_ID from the cached persistence, or an empty list on error.
		ArrayList<Long> orgIdList = new ArrayList <Long>();
		try
		{
			DataObject organizationsDO = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get("Organizations", (Criteria)null);
			if(organizationsDO!=null)
			{
				Iterator<Row> iterator = organizationsDO.getRows("Organizations");
				
				while(iterator.hasNext())
				{
					Row row = iterator.next();
					orgIdList.add((Long)row.get("ORG_ID"));
				}
						
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orgIdList;
	}
	
	/**
	 * Adds an organization for a domain not yet in the Domains table, trying each controller name
	 * in list in turn until addOrganization returns null. Failures of every controller are not
	 * reported, and DataAccessException from the lookup reaches the caller.
	 */
	public static void syncOrg(Properties domainSettings,ArrayList<String> list) throws DataAccessException
	{
		String userName = new String(), domainNetBiosName = new String();
		String userDistinguishedName = domainSettings.getProperty("USER_DISTINGUISHED_NAME");
		boolean isLDAPSEnabled = false;
		String isLDAPSSLEnabled = domainSettings.getProperty("IS_LDAP_SSL_ENABLED");
		// Only a case-insensitive "true" turns LDAPS on; a missing property leaves it off.
		if (isLDAPSSLEnabled != null && isLDAPSSLEnabled.equalsIgnoreCase("true")) {
			isLDAPSEnabled = true;
		}

		// Splits "CORP\admin" into NetBIOS name "CORP" and user "admin". Without a backslash, the
		// whole value is the user and DOMAIN_NAME serves as the NetBIOS name. When the property is
		// missing, both stay empty strings.
		if (userDistinguishedName != null) {
			int backSlashindex = userDistinguishedName.indexOf("\\");
			if (backSlashindex != -1) {
				domainNetBiosName = userDistinguishedName.substring(0, backSlashindex);
				userName = userDistinguishedName.substring(backSlashindex + 1);
			} else {
				userName = userDistinguishedName;
				domainNetBiosName = domainSettings.getProperty("DOMAIN_NAME");
			}
		}
		String password = domainSettings.getProperty("PASSWORD");

		String domainName = domainSettings.getProperty("DOMAIN_NAME");
		String domainFlatName = domainSettings.getProperty("DOMAIN_FLAT_NAME");
		String domainDNSName = domainSettings.getProperty("DOMAIN_DNS_NAME");

		// The configured name, flat name and DNS name are each compared, ignoring case, with the
		// Domains.DOMAIN_NAME column.
		Criteria criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL,false);
		criteria = criteria.or(Column.getColumn("Domains", "DOMAIN_NAME"), domainFlatName,QueryConstants.EQUAL,false);
		criteria = criteria.or(Column.getColumn("Domains", "DOMAIN_NAME"), domainDNSName,QueryConstants.EQUAL,false);

		DataObject dataObj = DBHandler.getPersistenceObject().get("Domains", criteria);
		if (dataObj.isEmpty()) {
			// try each domain controller until one is added successfully
			for (String dc : list) {
				String errorMessage = addOrganization(dc, userName, password, domainNetBiosName , isLDAPSEnabled);
				if (errorMessage == null) {
					EmpUtil.emplog(2, "Successfully synced the Organization :: " + domainName);
					break;
				}
			}
		}
	}
	
	/**
	 * Set true by syncExistingDomain on entry and back to false only after a full pass without an
	 * exception. The background thread in executeDomainSyncModules reads it to decide whether to
	 * mark the sync complete.
	 */
	private static volatile boolean domainSyncFailed = false;

	/**
	 * Acts only when IS_DOMAIN_SYNC_COMPLETE is exactly "false"; a missing parameter or any other
	 * value leaves it idle. The already-known domains are captured before the thread starts and
	 * passed to syncExistingDomain.
	 */
	public static void executeDomainSyncModules() {
		String isDomainSyncComplete = CommonUtil.getSymParameter("IS_DOMAIN_SYNC_COMPLETE");
		ArrayList<String> existingDomain = DomainUtil.getDomains();

		if ((isDomainSyncComplete != null) && (isDomainSyncComplete.equals("false"))) {
			try {
				(new Thread(() -> {
					EmpUtil.emplog(2, "Existing Domain Sync after upgrade : starts");
					OrgSettingsUtil.syncExistingDomain(existingDomain);
					if (!domainSyncFailed) {
						CommonUtil.updateSymParameter("IS_DOMAIN_SYNC_COMPLETE", "true");
					}
					EmpUtil.emplog(2, "Existing Domain Sync after upgrade : completed");
				})).start();
			} catch (Exception e) {
				EmpUtil.emplog(2, "Existing Domain Sync after upgrade : fails : ");
				e.printStackTrace();
			}
		}
	}
	
	public static void syncExistingDomain(ArrayList<String> existingDomain){
		// Set before any work so that an exception partway through leaves the flag true and the
		// completion marker unset.
		domainSyncFailed = true;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSDOMAINCONFIGURATION"));
			sq.addSelectColumn(Column.getColumn("ADSDOMAINCONFIGURATION", "*"));
			sq.addSelectColumn(Column.getColumn("ADSCREDENTIALS", "*"));
			sq.addSelectColumn(Column.getColumn("ADSDCCONFIGURATION", "*"));
			
			Join join1 = new Join("ADSDOMAINCONFIGURATION", "ADSCREDENTIALS", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN);
			Join join2 = new Join("ADSDOMAINCONFIGURATION", "ADSDCCONFIGURATION", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
			
			sq.addJoin(join1);
			sq.addJoin(join2);
			
			// The NOT_IN filter skips domains that already exist. With an empty list no criteria
			// is set, so every configured domain is processed.
			if (existingDomain.size() > 0) {
		         Criteria criteria = new Criteria(Column.getColumn("ADSDOMAINCONFIGURATION", "DOMAIN_NAME"), existingDomain.toArray(),QueryConstants.NOT_IN);

		         sq.setCriteria(criteria);
			}
			
			DataObject dob = CommonUtil.getPersistence().get(sq);
			
			if(dob != null){
				Iterator<Row> rows = dob.getRows("ADSDOMAINCONFIGURATION");
				while (rows.hasNext()) {
					 Row row = rows.next();
					
					// Each configuration row is matched with its credential row and a
					// domain-controller row from the same joined result, and a DC row is picked by
					// DOMAIN_ID.
					boolean isLDAPSEnabled = (Boolean) row.get("IS_LDAP_SSL_ENABLED");
					Long credID = (Long) row.get("CREDENTIAL_ID");
					Long domainID = (Long) row.get("DOMAIN_ID");
					
					Row row1 = dob.getRow("ADSCREDENTIALS", new Criteria(Column.getColumn("ADSCREDENTIALS", "CREDENTIAL_ID"), credID, QueryConstants.EQUAL));
					String userDistinguishedName = (String) row1.get("USER_NAME");
					String userName;
					String domainName;
					// Splits the stored user the same way as syncOrg, e.g. "CORP\admin" gives
					// domain "CORP" and user "admin"; without a backslash, the credential's
					// DOMAIN_NAME is used.
					int backSlashIndex = userDistinguishedName.indexOf("\\");
					if(backSlashIndex != -1){
						userName = userDistinguishedName.substring(backSlashIndex+1);
						domainName = userDistinguishedName.substring(0,backSlashIndex);
					}else {
						userName = userDistinguishedName;
						domainName = (String) row1.get("DOMAIN_NAME");
					}
					String password = (String) row1.get("PASSWORD");
					
					Row row2 = dob.getRow("ADSDCCONFIGURATION", new Criteria(Column.getColumn("ADSDCCONFIGURATION", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));
					String dc = (String) row2.get("DOMAIN_CONTROLLER_NAME");
					
					// A failed add returns a message rather than throwing, so it is only skipped
					// in the log and does not mark the whole sync as failed.
					String errorMessage = addOrganization(dc, userName, password, domainName, isLDAPSEnabled);
					if(errorMessage == null){
						EmpUtil.emplog(2, "Successfully synced the Organization :: "+domainName);
					}
				}
			}
			domainSyncFailed = false;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Records why no organization is configured: it writes only while the ORGANIZATIONS count is
	 * below 1 and the operation is "Add", "Delete" or "Auto".
	 */
	public static void updateOrgStatus(String operation, String errorMessage){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			int orgSize = CommonUtil.getCount("ORGANIZATIONS", null);
			String status = null;
			if(orgSize < 1){
				if ( operation.equals("Add") )
				{
					// For "Add", errorMessage is a resource key. Its localized text is compared
					// with the text of three known keys, and a match is replaced by a fixed
					// English sentence; any other key is stored in its localized form.
					status = rb.getString(errorMessage);
					if(status.equals(rb.getString("erp.admin.orgSettings.addOrg.error_msg_invalid_gc_or_credentials"))){
						status = "Invalid Global Catalog Server Name or Credentials";
					}else if(status.equals(rb.getString("erp.admin.orgSettings.addOrg.error_msg_unable_to_validate_exchange_organization_invalid_credentials"))){
						status = "Unable to validate Exchange Organization. May be the credential does not have sufficient permission to access the Exchange Organization. Try with different Credentials";
					}else if(status.equals(rb.getString("erp.admin.orgSettings.addOrg.error_msg_no_servers_in_admingroup"))){
						status = "Cannot establish connection to any server in the organization";
					}
				}else if( operation.equals("Delete") )
				{
					status = "No domain configured";
				}else if(operation.equals("Auto"))
				{
					status = errorMessage;
				}
			}
			// status is null when organizations exist or the operation is unrecognised, and then
			// nothing is written or scheduled.
			if(status != null){
				UpdateQuery updateQuery = new UpdateQueryImpl("SYSTEMPARAMS"); //No I18N
				updateQuery.setUpdateColumn("PARAM_VALUE", status);
				Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "ORG_ADD_ATTEMPT", QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				// The chosen text overwrites the ORG_ADD_ATTEMPT row of SYSTEMPARAMS.
				CommonUtil.getPersistenceLite().update(updateQuery);
				
				(new Thread(new Runnable () {
						public void run(){METrack.ZCScheduler();}
				})).start(); 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	
}
