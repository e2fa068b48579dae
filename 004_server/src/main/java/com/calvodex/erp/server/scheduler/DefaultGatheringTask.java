/*
 * Runs the scheduled essential data gathering for one organization. executeTask reads the schedule
 * and task IDs from the context and may apply a new mailbox license. It then calls
 * startDefaultGathering, which loads the schedule's credentials and organization settings, runs
 * the gathering and follow-up storage, culture and licensing steps, and records the collection
 * time. The credential, domain, global catalog and orgID fields are filled by
 * startDefaultGathering and later read by executeTask's error handling. On failure the task marks
 * the gathering aborted, maps some error codes to status notifications and a message key, and
 * throws a TaskExecutionException with the localized text.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditConfiguration;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.gathering.defaultgathering.ExchangeConfiguration;
import com.calvodex.erp.server.gathering.defaultgathering.ExchangeStorage;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultGatheringTask implements Task{

	private Persistence persistence;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	/**
	 * Stays null until startDefaultGathering finds a ScheduleInfo row, so an early failure reaches
	 * the error handling with a null orgID.
	 */
	private Long orgID;
	private String userName;
	private String password;
	private String domainName;
	/**
	 * Read from the organization row; the error handling uses it to look for the next global
	 * catalog.
	 */
	private String globalCatalogServer;

	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * The Persistence bean is required for the ScheduleInfo and Organizations reads, so a lookup
	 * failure is printed and rethrown and the task is not created.
	 */
	public DefaultGatheringTask() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - Constructor Begin...");
		try{
			persistence = (Persistence)BeanUtil.lookup("Persistence");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - Stopped");
	}

	public String tostring(){
		// The same label is used as the gathering status key in TaskGatheringStatus and CommonUtil
		// calls below.
		return "Essential Data Gathering";
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - executeTask Method Begin...");
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
		// The three IDs are kept in fields; startDefaultGathering reads scheduleID to find
		// credentials and the ScheduleInfo row.
		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG, Thread.currentThread()+"Default Gathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread()+"Default Gathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG, Thread.currentThread()+"Default Gathering Task - The Instance ID : "+taskInstanceID);
		try {
			//License
			if(!LicenseUtil.isLicenseValid()) {
				// Runs only when the license is invalid and the two managed counts together exceed
				// 25; for example 20 + 10 = 30 applies a new license, while exactly 25 does not.
				if((MBXLicenseUtil.getManagedMailboxCount(null)+O365LicenseUtil.getManagedMailboxCount(null))>25) {//No I18N
					logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - License Expired,Managing 25 Free Mailbox");
					MBXLicenseUtil.applyNewLicense();
					logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - License Expired,Managing 25 Free Mailbox end");
				}
			}
			// Sets orgID, so the cloud audit check below uses the organization just gathered.
			startDefaultGathering();

				if (LicenseUtil.isLog360CloudLicense()) {
					boolean isAuditConfigured = EventLogServerDBHandler.isAlreadyConfigured(orgID);
					String[] l3cProfile = {"log360cloudForward"};
					boolean isL3CForwardEnabled = LogForwardHandler.getInstance()
							.isAnyProfileEnabled(l3cProfile);
					// Audit configuration starts only when none exists yet and the cloud
					// forwarding profile is enabled.
					if (!isAuditConfigured && isL3CForwardEnabled) {
						AuditConfiguration.startAuditConfiguration(orgID);
					}
				}

		}catch (Exception e) {
			// Runs before the message is worked out, so the aborted status is recorded even if the
			// handling below fails.
			TaskGatheringStatus.updateAbortedStatus(orgID, "Essential Data Gathering");
			String  message="";

			try {
				if(e.getMessage() != null) {
					// Matching ignores case, so hex codes in upper or lower case are treated the
					// same.
					if (e.getMessage().equalsIgnoreCase("8007052e") || e.getMessage().equalsIgnoreCase("80070005")) {
						// The JSON text has an unquoted key, which org.json accepts; a null orgID
						// becomes the text null.
						ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_CREDENTIAL_ERROR",null,true, true, new JSONObject("{orgId:"+orgID+"}")); //No I18N
						message = "erp.admin.taskScheduling.schedulehistory.default_credentials_error";
					}
					else if (e.getMessage().equalsIgnoreCase("8007203A") || e.getMessage().equalsIgnoreCase("80070037")) {

						Criteria c=new Criteria(Column.getColumn("Organizations","ORG_ID"),orgID,QueryConstants.EQUAL);
						try {
							Row orgRow=CommonUtil.getPersistence().get("Organizations",c).getFirstRow("Organizations");//No I18N
							// A null IS_USER_UPDATED_GC value makes the unboxing throw; the inner
							// catch prints it and the message key below is still set.
							boolean isUserUpdatedGC=(Boolean) orgRow.get("IS_USER_UPDATED_GC");
							if(isUserUpdatedGC==false) {
								Properties domainCredentials = new Properties();
								if(userName !=null && password !=null) {
									domainCredentials.put("USER_NAME", userName);
									domainCredentials.put("PASSWORD", password);
								}
								if(domainName != null)
									domainCredentials.put("DOMAIN_NAME", domainName);
								domainCredentials.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(orgID)); //NO I18N
								// Without a stored global catalog, no search is made and gc stays
								// null, which leads to the error status.
								String gc = globalCatalogServer != null ? DefaultGatheringUtil.findNextGC(globalCatalogServer.toUpperCase(), domainCredentials) : null;
								// When a new global catalog is found, it is saved to the
								// Organizations row for the next run, and the status is updated
								// with the fourth argument false; the other branches pass true.
								if(gc!=null) {
									/* A new GC is found so updating the cache table
									 */
									UpdateQuery updateQuery = new UpdateQueryImpl("Organizations");
									updateQuery.setUpdateColumn("GLOBAL_CATALOG", gc);
									c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
									updateQuery.setCriteria(c);
									CommonUtil.getPersistence().update(updateQuery);
									ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_GC_ERROR",null,false, true, new JSONObject("{orgId:"+orgID+"}")); //No I18N

								}
								else
									ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_GC_ERROR",null,true, true, new JSONObject("{orgId:"+orgID+"}")); //No I18N
							}
							else {
								/* The GC was set by the user, so only the notification
								 * is shown
								 */
								ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_GC_ERROR",null,true, true, new JSONObject("{orgId:"+orgID+"}")); //No I18N
							}
						}catch (Exception exp) {
							exp.printStackTrace();
						}
						// Set even if the lookup or update above failed, so the unbind message is
						// always reported for these two codes.
						message = "erp.admin.taskScheduling.scheduleHistory.error_msg_for_default_gathering_unable_to_bind_to_default_gc";
					}
					else {
						e.printStackTrace();
						message = "erp.admin.taskScheduling.gathering_failed_text";
					}
				} else {
					// An exception with no message leaves message empty, so the generic
					// gathering-failed key is used below.
					e.printStackTrace();
				}
			}catch (Exception exp) {
				exp.printStackTrace();
			}
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// An empty message is replaced by the generic key, so rb.getString is never given an
			// empty key.
			if(message.equalsIgnoreCase("")) {
				message = "erp.admin.taskScheduling.gathering_failed_text";
				taskContext.setAuditStatusMessage(rb.getString(message));
			} else {
				taskContext.setAuditStatusMessage(rb.getString(message));
			}

			// Thrown so the scheduler records the run as failed with the same localized text as
			// the audit status.
			throw new TaskExecutionException(rb.getString(message));
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - executeTask Method End...");
	}

	/**
	 * The running flag is set before the try block so the finally block clears it on every exit,
	 * including exceptions from the gathering itself.
	 */
	public void startDefaultGathering() throws Exception{
		//Marks default gathering as running for the report handler
		ReportHandler.setDefaultGatheringStatus(true);
		try {
		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - startDefaultGathering Method Begin...");

		// Missing keys give null values; a null userName or password is later left out of the
		// credentials used to find a global catalog.
		Hashtable <String , String>credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
		userName = credentialMap.get("userName");
		password = credentialMap.get("password");
		domainName = credentialMap.get("domainName");

		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		// Stays false when there is no ScheduleInfo or organization row, and orgID and
		// globalCatalogServer then keep their earlier values.
		boolean isLDAPSEnabled = false;
		if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") >0){
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			if(scRow != null){
				orgID = (Long) scRow.get("ORG_ID");
				DataObject orgDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), (scRow.get("ORG_ID")), QueryConstants.EQUAL));
				if(orgDataObject != null && orgDataObject.size("Organizations") > 0){
					Row orgRow = orgDataObject.getFirstRow("Organizations");
					if(orgRow != null){
						globalCatalogServer = (String) orgRow.get("GLOBAL_CATALOG");
						// A null USE_LDAPS value would throw while unboxing, which aborts the
						// gathering through executeTask.
						isLDAPSEnabled = (Boolean)orgRow.get("USE_LDAPS");
					}
				}
			}
		}
		DefaultGathering dfGathering = new DefaultGathering (userName,password,domainName,globalCatalogServer,orgID,isLDAPSEnabled);		
		// Exceptions here are outside the inner try, so they reach executeTask and mark the run
		// aborted.
		EmpUtil.getInstance().invokeDefaultGathering(dfGathering);
		// Failures in the storage, culture and licensing steps are only printed, so the gathering
		// is still marked PROCESSED below.
		try {
			ExchangeStorage.populateVolumeSize(dfGathering.getDomainCredentials(), dfGathering.getOrgId(), dfGathering.getDate());
			ExchangeConfiguration.sysCultureGathering(dfGathering.getOrgId(),dfGathering.getDomainCredentials());

			// To manage licensing tables
				Long licenseScheduleId = LicenseUtil.getLicenseManageScheduleId(orgID);
				// Only a schedule ID other than -1 is run at once.
				if (licenseScheduleId != -1) {
					logger.log(Level.INFO, "licensing management scheduler runs begins");
					ERPLicenseManagementTask.runNow(licenseScheduleId);
					logger.log(Level.INFO, "licensing management scheduler runs ends");
				}
				JSONArray jsonArray = CommonUtil.getManagedMailboxes();
				logger.log(Level.INFO, "licensed users count : " + jsonArray.length());
				logger.log(Level.INFO, "licensed users : " + jsonArray);
				logger.log(Level.INFO, "Managing O365Users table begins");
				LicenseUtil.manageO365UsersTable();
				logger.log(Level.INFO, "Managing O365Users table ends");
		}catch(Exception e) {
			e.printStackTrace();
		}

		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - Completed populating volume size");

		Timestamp lastCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgID, "Essential Data Gathering");
		// A collected time in 1970-01-01 shows that this gathering has not completed before, so
		// thresholds are updated and the default size monitors start only on that first run; a
		// null time skips this.
		if(lastCollectedTime != null && lastCollectedTime.toString().indexOf("1970-01-01") != -1)
		{
			//Update the threshold values
			AuditCategoryHandler.updateThresholdValue();

			//Creation and triggering the Default Size monitors
			Long[] catIds = {AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"), AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"), AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume"),AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume")};
			// The four category IDs are looked up by resource key and passed together to get this
			// organization's default monitors.
			ArrayList<Long> monitorIds = AuditCategoryHandler.getDefaultMonitorIds(catIds, orgID);

			logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - Going to trigger Default size monitors for the first time");
			AuditMonitorProcessor.triggerDefaultSizeMonitors(monitorIds);
		}

		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = (cal.get(Calendar.ZONE_OFFSET) +  cal.get(Calendar.DST_OFFSET));
		// Subtracting the zone and daylight offsets moves the time so Timestamp.toString shows UTC
		// clock time; at UTC+5:30 the offset is 19,800,000 ms, so 10:00 local is stored as 04:30.
		Timestamp currentTime = new Timestamp(today.getTime() - offset);

		// Clears the sub-second part, so 04:30:12.345 is stored as 04:30:12.
		currentTime.setNanos(0);
		// The status is set to PROCESSED before the collected time is written; a later run's
		// first-run check reads this collected time.
		TaskGatheringStatus.updateStatus(orgID, "Essential Data Gathering","PROCESSED");
		CommonUtil.setTaskCollectedTime("Essential Data Gathering", orgID, currentTime);

		logger.log(Level.CONFIG, Thread.currentThread()+" Default Gathering Task - startDefaultGathering Method End");
		} finally {
		//Resets the running flag
		ReportHandler.setDefaultGatheringStatus(false);
		}
	}
}
