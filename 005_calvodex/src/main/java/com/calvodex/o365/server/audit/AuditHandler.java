/*
 * Schedules and runs per-account Office 365 audit collection, and reports its settings back to the
 * UI. enableAuditConfiguration creates the schedule and the O365AuditConfiguration row that links
 * an account to it. When that schedule fires, executeSchedule queues the account's enabled
 * profiles. getAuditConfigurations joins accounts, audit rows, scheduled tasks and periodic
 * settings into one JSON view. The remaining methods edit those same rows. Run state is read from
 * the listener's shared static maps profilesRunning and profileInQueue.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditHandler
{

	/**
	 * Finds the audit row whose SCHEDULE_ID matches and queues one listener job for each enabled
	 * profile of that account. If no row matches, it returns without doing anything. It refuses to
	 * start while the account already has work registered in AbstractListener, so a second firing
	 * cannot queue a duplicate batch.
	 */
	public static void executeSchedule(Long scheduleId) throws Exception{
		
		DataObject auditConfiguration = CommonUtil.getPersistence().get("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		
		Row row = auditConfiguration.getRow("O365AuditConfiguration");
		
		if(row != null){
			
			Long accountId = (Long) row.get("O365_ACCOUNT_ID");
			
			if(AbstractListener.isAccountRunning(accountId)){

				throw new Exception("ACCOUNT ALREADY RUNNING IN THE BACKEND");
				
			}
			else{
				
				// Selects only enabled profiles with PROFILE_TYPE above 0 for this account.
				// Grouping on the single selected PROFILE_ID column yields each id once, and the
				// sort queues them in ascending id order.
				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
				Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL);
				
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), 0L, QueryConstants.GREATER_THAN));
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				
		        List<Column> columns = new ArrayList<>();
		        columns.add(Column.getColumn("O365ReportProfiles", "PROFILE_ID"));
		        GroupByClause gr = new GroupByClause(columns);
		        selectQuery.addSelectColumns(columns);
		        selectQuery.setGroupByClause(gr);
		        selectQuery.setCriteria(criteria);
		        
		        SortColumn sortCol = new SortColumn(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), true);
		        selectQuery.addSortColumn(sortCol);
				
				// The credential is fetched once under the default admin user and then shared by
				// every queued job for this account.
				O365CredentialProvider.O365Credential cred = Office365Handler.getCredential(accountId, RoleHandler.getDefaultAdminUserId());
				
				RelationalAPI repApi = RelationalAPI.getInstance();
				Connection connection = null;
				DataSet ds = null;
	
				try{
					
					connection = repApi.getConnection();
					ds = repApi.executeQuery(selectQuery, connection);
	
					while (ds.next()) {
						
						JSONObject auditProps = new JSONObject();
						
						auditProps.put("O365_ACCOUNT_ID", accountId);
	                    auditProps.put("O365_CREDENTIAL", cred);
	                    auditProps.put("PROFILE_ID",ds.getValue("PROFILE_ID"));
	                    auditProps.put("CLASS_NAME", "ExchangeListener");
	                    
	                    // Queues the job and then records the profile against the account. The
	                    // recorded entries are what isAccountRunning consults the next time the
	                    // schedule fires.
	                    ProfileHandler.addProfileToQueue(auditProps);
	                    
						AbstractListener.addAccountProfileQueue(accountId, ((Long) ds.getValue("PROFILE_ID")));
	                   
					}
				} 
				catch (Exception e){
					e.printStackTrace();
					// Rethrown after printing so the scheduler sees the failure. The finally block
					// still releases the data set and connection.
					throw e;
				}
				finally{
					DBUtil.safeClose(null, ds, null, null, connection);
				}
					
			}
		}
	}

	/**
	 * Turns the schedule on or off and rewrites its period. The hour and minute strings are
	 * combined into one value in minutes.
	 */
	public static void updateAuditConfiguration(JSONObject auditProps) throws Exception {
		
		SchedulerUtil.changeStatus(auditProps.getLong("SCHEDULE_ID"),auditProps.getString("ADMIN_STATUS"));

		// Long.valueOf throws NumberFormatException if either field is not numeric, so nothing is
		// written in that case.
		Long timeOfDay = Long.valueOf(auditProps.getString("TIME_OF_DAY"));
		Long minOfHour = Long.valueOf(auditProps.getString("MIN_OF_HOUR"));
		
		String unitOfTime = "Hours";
		if(minOfHour != null){
			// For example, TIME_OF_DAY "2" and MIN_OF_HOUR "30" give 2*60+30 = 150 minutes.
			// getAuditConfigurations splits 150 back into 150/60 = 2 and 150%60 = 30.
			timeOfDay = (timeOfDay * 60) + minOfHour;
			unitOfTime = "Minutes";
		}
		
		Criteria criteria = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), auditProps.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
		DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", criteria);
		// Assumes a Periodic row exists for the schedule.
		Row row = periodicDO.getRow("Periodic");
		row.set("TIME_PERIOD", timeOfDay);
		row.set("UNIT_OF_TIME", unitOfTime);
		periodicDO.updateRow(row);
		
		CommonUtil.getPersistence().update(periodicDO);
		
	}

	/**
	 * Creates an audit configuration for every account that has none, with a default of 1 hour and
	 * 0 minutes. When isAdd is false, the new schedule is switched to status "0" and IS_ADD stops
	 * the unified audit log from being enabled. Accounts that already have a row are left
	 * untouched.
	 */
	public static void enableAuditByDefault(final boolean isAdd) {
		
		try {
			DataObject accountDataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria)null);
			DataObject auditConfiguration = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria)null);
			
			if(!accountDataObject.isEmpty()){
				Iterator<Row> it = accountDataObject.getRows("O365AccountConfiguration");
				while(it.hasNext()){
					Row row = it.next();
					Long accountId = (Long) row.get("O365_ACCOUNT_ID");
					// Looks up the account in the preloaded audit table rather than issuing one
					// query per account.
					Row auditRow = auditConfiguration.getRow("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
					if(auditRow == null){
						try {
						JSONObject account = new JSONObject();
						account.put("TIME_OF_DAY",1l);
						account.put("MIN_OF_HOUR", 0l);
						account.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
						account.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
						account.put("IS_ADD",isAdd);
						enableAuditConfiguration(account);
						if(!isAdd){
							// SCHEDULE_ID is present here only because enableAuditConfiguration
							// writes it back into the same JSON object.
							SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"),"0");
						}
						} catch (Exception e) {
							// Failures are caught per account, so one bad account does not stop
							// the rest of the loop.
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds the scheduler rows and the O365AuditConfiguration row in one DataObject and persists
	 * them with a single add. It then seeds default profiles and optionally turns on the unified
	 * audit log in the background. The caller must supply O365_ACCOUNT_ID and ACCOUNT_NAME. The
	 * entries this method adds to auditProps, including SCHEDULE_ID, stay visible to the caller.
	 */
	public static void enableAuditConfiguration(JSONObject auditProps) throws Exception {
		
		final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

		auditProps.put("TASK_NAME", "Office365AuditTask");
		auditProps.put("SCHEDULE_NAME", "Audit -"+auditProps.getLong("O365_ACCOUNT_ID")+auditProps.getString("ACCOUNT_NAME"));
		auditProps.put("DESCRIPTION", "Desc Audit -"+auditProps.getLong("O365_ACCOUNT_ID")+auditProps.getString("ACCOUNT_NAME"));
		auditProps.put("SCHEDULE_FREQUENCY", "Hourly");
		
		// Fills the Schedule and related tables inside dataObject, so the audit row below can take
		// the SCHEDULE_ID generated there.
		SchedulerUtil.populateScheduleTables(auditProps, dataObject);
		
		Row schedulerRow = new Row("O365AuditConfiguration");
		
		Object scheduleId = dataObject.getFirstValue("Schedule", "SCHEDULE_ID");
		schedulerRow.set("SCHEDULE_ID", scheduleId);
		schedulerRow.set("O365_ACCOUNT_ID", Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
		// New accounts start with a threshold of 365 and old-alert deletion off.
		// getAuditConfigurations shows the same values when these columns are null.
		schedulerRow.set("ALERT_THRESHOLD", 365);
		schedulerRow.set("DELETE_OLD_ALERTS", false);
		
		dataObject.addRow(schedulerRow);
		
		CommonUtil.getPersistence().add(dataObject);
		
		// The default profiles are owned by the logged-in user when there is one, and otherwise by
		// the default admin, as happens in background calls.
		Long userId = (AuthUtil.getUserCredential() != null) ? AuthUtil.getUserCredential().getUserId() : null;
		userId = (userId != null) ? userId : RoleHandler.getDefaultAdminUserId();
		ProfileHandler.populateDefaultProfiles(userId,auditProps.getLong("O365_ACCOUNT_ID"));
		
		auditProps.put("SCHEDULE_ID", schedulerRow.get("SCHEDULE_ID"));
		
		// IS_ADD defaults to true, so only callers that pass false explicitly skip this step.
		if(auditProps.optBoolean("IS_ADD", true)){
			
			final Long accntId = auditProps.getLong("O365_ACCOUNT_ID");
			
			try{
				// Enabling the unified audit log runs on its own thread so this method returns
				// without waiting. The surrounding catch covers only the thread start, not
				// failures inside run.
				Thread t1 = new Thread(new Runnable() {
		            public void run()
		            {
		            	Office365Handler.enableUnifiedAuditLog(accntId);
		            }
		        });
				t1.start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Returns one JSON entry per visible licensed account, keyed by the account id as a string. It
	 * also returns an ACCOUNTS list of CLIENT_VALUE/SERVER_VALUE pairs for account selection and
	 * SELECTED_ACCOUNT for the account flagged as default. All four tables are fetched in one
	 * query and then matched per account in memory.
	 */
	public static JSONObject getAuditConfigurations() throws Exception {
		
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
		
		JSONObject configurations = new JSONObject();
		
		// Left joins keep accounts that have no audit row yet. Those accounts fall into the
		// placeholder branch further down.
		Join accountJoin = new Join("O365AccountConfiguration", "O365AuditConfiguration", new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, Join.LEFT_JOIN);
		
		Join periodicJoin = new Join("O365AuditConfiguration", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);

		Join schAuditJoin = new Join("O365AuditConfiguration", "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);

		SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
		query.addJoin(accountJoin);
		query.addJoin(schAuditJoin);
		query.addJoin(periodicJoin);
		
		Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"),true,QueryConstants.EQUAL);

		// Users other than the default admin see only accounts granted under the AUDIT tab plus
		// their super-admin accounts. Holding -1 lifts the restriction.
		if(!authObject.isDefaultAdmin){
			
			HashSet accIds = new HashSet<>();
			
			if(authObject.accountVsTabs.containsKey("AUDIT")){
				accIds.addAll(authObject.accountVsTabs.get("AUDIT"));
			}
			
			accIds.addAll(authObject.superAdminAccounts);
			
			// -1 stands for access to all accounts
			if(!accIds.contains(-1L)){
				managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365AuditConfiguration","O365_ACCOUNT_ID"), accIds.toArray(),QueryConstants.IN));
			}
			
		}

		query.setCriteria(managedTenant);
		
		query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
		query.addSelectColumn(Column.getColumn("O365AuditConfiguration", "*"));
		query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
		query.addSelectColumn(Column.getColumn("Periodic", "*"));
		
		DataObject auditConfiguration = CommonUtil.getPersistence().get(query);
		
		// Requires a user credential on the current thread. The stored time is parsed with the
		// fixed pattern below and then re-rendered in that user's time zone.
		SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		
		JSONArray accounts = new JSONArray();
		
		if (auditConfiguration.size("O365AccountConfiguration") > 0) {
			
			Iterator it = auditConfiguration.getRows("O365AccountConfiguration");

			while (it.hasNext()) {
				
				JSONObject configuration = new JSONObject();
				
				JSONObject account = new JSONObject();
				
				Row row = (Row) it.next();
				Long accountId = (Long) row.get("O365_ACCOUNT_ID");
				
				account.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
				account.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
				accounts.put(account);
				
				// The unboxing cast expects IS_DEFAULT_ACCOUNT to be non-null.
				boolean isDefaultAccount = (boolean) row.get("IS_DEFAULT_ACCOUNT");
				
				if(isDefaultAccount){
					configurations.put("SELECTED_ACCOUNT", accountId);
				}
				
				configuration.put("O365_ACCOUNT_ID", accountId);
				
				Criteria criteria = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
				row = auditConfiguration.getRow("O365AuditConfiguration", criteria);
				
				if(row != null){
					Long scheduleId = (Long) row.get("SCHEDULE_ID");
					configuration.put("LAST_AUDIT_STATUS", (row.get("LAST_AUDIT_STATUS") != null) ? row.get("LAST_AUDIT_STATUS").toString() : "-");
					if(row.get("LAST_AUDIT_TIME") != null){
						Date date = sdf.parse(row.get("LAST_AUDIT_TIME").toString());
						configuration.put("LAST_AUDIT_TIME", dateFormat.format(date));
					}
					else{
						configuration.put("LAST_AUDIT_TIME", "-");
					}
					configuration.put("ALERT_THRESHOLD", (row.get("ALERT_THRESHOLD") != null) ? row.get("ALERT_THRESHOLD") : Integer.valueOf(365));
					configuration.put("DELETE_OLD_ALERTS", (row.get("DELETE_OLD_ALERTS") != null) ? row.get("DELETE_OLD_ALERTS") : Boolean.valueOf(false));
					configuration.put("SCHEDULE_ID", scheduleId);
					
					criteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					row = auditConfiguration.getRow("Scheduled_Task", criteria);
					
					// scheduler admin status 3 means the task is active
					if(row != null && (int)row.get("ADMIN_STATUS") == 3){
						configuration.put("ADMIN_STATUS", 1);
						configuration.put("AUDIT_DISABLED", false);
					}
					else{
						configuration.put("ADMIN_STATUS", 0);
						configuration.put("AUDIT_DISABLED", true);
					}
					
					criteria = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					row = auditConfiguration.getRow("Periodic", criteria);
					
					if(row != null){
						// TIME_PERIOD is in minutes, as written by updateAuditConfiguration, so
						// 150 is shown as 2 hours and 30 minutes.
						Long timePeriod = (Long) row.get("TIME_PERIOD");
						configuration.put("TIME_OF_DAY", (timePeriod/60));
						configuration.put("MIN_OF_HOUR", (timePeriod%60));
					}
					
				}
				else{
					
					// Placeholder values shown for an account that has never had audit configured.
					configuration.put("LAST_AUDIT_STATUS", "Never Fetched");
					configuration.put("LAST_AUDIT_TIME", "Never Fetched");
					configuration.put("TIME_OF_DAY", 5);
					configuration.put("MIN_OF_HOUR", 5);
					configuration.put("ADMIN_STATUS", 0);
					configuration.put("AUDIT_DISABLED", true);
					configuration.put("ALERT_THRESHOLD", 365);
					configuration.put("DELETE_OLD_ALERTS", false);
					
				}
				
				// An account counts as running only if its entry in the listener's shared
				// profilesRunning map has at least one profile id. A missing key or an empty list
				// gives false.
				JSONObject auditRunning = AbstractListener.profilesRunning;
				if(auditRunning.has(accountId.toString())){
					ArrayList ids = (ArrayList) auditRunning.get(accountId.toString());
					if(ids.size() > 0){
						configuration.put("AUDIT_RUNNING", true);
					}
					else{
						configuration.put("AUDIT_RUNNING", false);
					}
				}
				else{
					configuration.put("AUDIT_RUNNING", false);
				}
				
				configurations.put(accountId.toString(), configuration);
				
			}

		}
		
		configurations.put("ACCOUNTS", accounts);
		
		// Under a non-product license that does not allow all services, a localized notice is
		// added. The whole page is also marked disabled unless the license maps the AUDIT_ALERT
		// module.
		if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			configurations.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[] { LicenseHandler.modifiedProductName }));
			configurations.put("PRODUCT_NAME", LicenseHandler.modifiedProductName);
			if(!LicenseHandler.moduleVsService.containsKey("AUDIT_ALERT")){
				configurations.put("DISABLED", true);
			}
		}
		
		return configurations;
	}
	
	/**
	 * Sets AUDIT_RUNNING on the caller's object in place. It reads profileInQueue, so profiles
	 * still waiting in the queue count as running, not only those already executing.
	 */
	public static void checkAuditRunning(JSONObject auditProps) throws Exception{
		
		JSONObject auditRunning = AbstractListener.profileInQueue;
		
		Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
		
		if(auditRunning.has(accountId.toString())){
		
			ArrayList ids = (ArrayList) auditRunning.get(accountId.toString());
		
			if(ids.size() > 0){
				auditProps.put("AUDIT_RUNNING", true);
			}
			else{
				auditProps.put("AUDIT_RUNNING", false);
			}
		
		}
		else{
			auditProps.put("AUDIT_RUNNING", false);
		}
	}
	
	public static void getAuditEnabledMailboxes(JSONObject auditProps) throws Exception{
		
		Table table = Table.getTable("O365ObjectReportResult");
		SelectQueryImpl selectQuery = new SelectQueryImpl(table);
		
		selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("O365Users", "DISPLAY_NAME"));
		
		// Resolves the ALL_USERS report and its generation id for the given account under the
		// default admin user.
		Long reportId = ReportHandler.getReportId("ALL_USERS");
		Long reportGenId = ReportsActionHandler.getReportGenId(reportId, RoleHandler.getDefaultAdminUserId(), auditProps.getLong("O365_ACCOUNT_ID"), false, null, true);
		
		Criteria criteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
		Join join = new Join(table, Table.getTable("O365Users"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
		
	}

	/**
	 * Updates threshold settings on the account's first audit row. If the account has no row,
	 * nothing is written. A missing O365_ACCOUNT_ID makes optLong match account 0.
	 */
	public static void updateAlertThreshold(JSONObject alertThresConfig) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), alertThresConfig.optLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("O365AuditConfiguration", criteria);
		if(!dataObject.isEmpty()){
			
			Row row = dataObject.getFirstRow("O365AuditConfiguration");
			row.set("ALERT_THRESHOLD", alertThresConfig.opt("ALERT_THRESHOLD"));
			// The request key is DELETED_ENABLED, while the column it fills is DELETE_OLD_ALERTS.
			row.set("DELETE_OLD_ALERTS", alertThresConfig.opt("DELETED_ENABLED"));
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			
		}
		
	}

	/**
	 * Disables every scheduled task linked to an audit configuration, for all accounts at once.
	 * The inner join limits the update to audit schedules, so other scheduled tasks are untouched.
	 */
	public static void disableAudit() throws Exception {
		
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
	    updateQuery.addJoin(new Join("Scheduled_Task", "O365AuditConfiguration", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
	    updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
	    
	    CommonUtil.getPersistence().update(updateQuery);
	    
	}

	/**
	 * Disables every report profile whose O365_SERVICE is not in the given set. Profiles without
	 * an O365ProfileDetails row are not matched by the inner join and keep their current state.
	 */
	public static void updateProfileStatus(HashSet service) throws Exception {
		
        UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
        updateQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), service.toArray(), QueryConstants.NOT_IN));
        updateQuery.setUpdateColumn("ENABLED", false );
        CommonUtil.getPersistence().update(updateQuery);
        
	}
	
}
