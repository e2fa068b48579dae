package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.LogScheduler;
import com.calvodex.erp.server.scheduler.util.MapiPropertiesScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that write the schedule tables (Schedule, Scheduled_Task, ScheduledTask_Retry,
 * ScheduleInfo, CREDENTIALS, DataSources, Calendar, Periodic) and build the default schedules for
 * an organization.
 */
public class ScheduleHandler {

	public static Logger logger = Logger.getLogger("ERPLogger");
	public static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	//CONSTANTS FOR ALL KINDS OF TASK TYPES
	public static final int NUMBER_OF_DEFAULT_SERVERS_GATHERED = 1;
	/**
	 * Task-name constants passed as taskName are matched exactly against
	 * TaskEngine_Task.TASK_NAME, so their text must equal the stored task names.
	 */
	public static final String ESSENTIAL_GATHERING_TASK_NAME = "Essential Data Gathering";
	public static final String DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME = "Distribution List Membership";
	public static final String MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME = "Mailbox Account Properties";
	public static final String MAILBOX_CONTENT_GATHERING_TASK = "Mailbox Content";
	public static final String PUBLIC_FOLDER_PROPERTIES_GATHERING_TASK = "Public Folder Properties";
	public static final String PUBLIC_FOLDER_CONTENT_GATHERING_TASK = "Public Folder Content";
	public static final String MESSAGE_TRACKING_LOGS_GATHERING_TASK = "Message Tracking Logs";
	public static final String OWA_LOGS_GATHERING_TASK = "OWA Logs";
	public static final String FOWA_LOGS_GATHERING_TASK = "Failed OWA Logs";
	public static final String REPORT_SCHEDULER_TASK = "ReportScheduling";
	public static final String CLEANUP_TASK = "Cleanup Task";
	public static final String ADUSERGATHERING_TASK = "ADUsersGathering Task";
	public static final String ARCHIVE_TASK = "archive-task1";
	public static final String MAILBOX_PERMISSION_GATHERING_TASK = "Mailbox Permission";
	public static final String SYNCHRONIZER_TASK = "synchronizerTask";
	public static final String LOG_CLEARANCE_TASK = "logClearanceTask";
	public static final String FW_BACKUP_TASK = "FWBackupTask";

	//CONSTANTS FOR SCHEDULE TYPES
	public static final String SCHEDULE_TYPE_ONLY_ONCE = "Only Once";
	/**
	 * Schedule types are compared with equalsIgnoreCase throughout, so callers may pass any letter
	 * case.
	 */
	public static final String SCHEDULE_TYPE_RUN_IMMEDIATELY = "Run Immediately";
	public static final String SCHEDULE_TYPE_DAILY = "Daily";
	public static final String SCHEDULE_TYPE_WEEKLY = "Weekly";
	public static final String SCHEDULE_TYPE_MONTHLY = "Monthly";
	public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS = "Repeat For Every N Days";

	//CONSTANTS FOR DATA RANGE TYPE
	public static final String LOG_DATE_RANGE_YESTERDAY = "Yesterday";
	/**
	 * Date-range values travel in the gathering input under the key "rangeDateType".
	 */
	public static final String LOG_DATE_RANGE_CUSTOMIZE = "Customize";
	public static final String LOG_DATE_RANGE_LAST_N_DAYS = "Last N Days";
	public static final String LOG_DATE_RANGE_TODAY = "Today";
	public static final String SCHEDULE_TYPE_HOURLY ="Hourly";
	
	/**
	 *  This method creates a row in Schedule and Scheduled_Task table.
	 *  @param organizationID ID which is used to fetch the organisation credentials
	 *  @param scheduleName unique schedule name that will be used to identify the schedule
	 *  @param scheduleDescription The reason/purpose of creating the schedule
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @param gatheringTaskInput All the necessary details required to invoke the respective task handler
	 *  are fetched from this input object
	 *  @throws Exception
	 *  @return scheduleRow - Inserted Schedule row
	 */
	public static Row populateScheduleTaskValues(Long organizationID, String scheduleName, String scheduleDescription,
			String taskName, Hashtable scheduleTypeInput, Hashtable gatheringTaskInput) throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populateScheduleTaskValues Method Begin...");

		// Initialization
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject data = persistence.constructDataObject();
		// taskName must name an existing TaskEngine_Task row; its TASK_ID is copied into
		// Scheduled_Task and ScheduledTask_Retry.
		DataObject taskEngineDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),taskName,0));
		Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");

		//-------- Adding values to Schedule table --------
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleRow.set("DESCRIPTION",scheduleDescription);

		//-------- Adding values to Schedule_Task table --------
		Row scheduledTaskRow = new Row("Scheduled_Task");
		// The SCHEDULE_ID is read from the new Schedule row before it is added; every dependent
		// row copies that same value, and all of them are added together in one persistence.add
		// call.
		scheduledTaskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduledTaskRow.set("TASK_ID",taskengineRow.get("TASK_ID"));
		scheduledTaskRow.set("AUDIT_FLAG",true);
		scheduledTaskRow.set("TRANSACTION_TIME",new Integer(-1));
		scheduledTaskRow.set("SKIP_MISSED_SCHEDULE",true);
		scheduledTaskRow.set("REMOVE_ON_EXPIRY",true);
		//-------- Setting retry handler for all tasks except Mailbox Content & Public Folder Content --------
		if(!taskName.equalsIgnoreCase(MAILBOX_CONTENT_GATHERING_TASK) 
				&& !taskName.equalsIgnoreCase(PUBLIC_FOLDER_CONTENT_GATHERING_TASK)){
			scheduledTaskRow.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
		}

		data.addRow(scheduleRow);
		data.addRow(scheduledTaskRow);
		//-------- Adding values to ScheduledTask_Retry for all tasks except Mailbox Content & Public Folder Content--------
		if(!taskName.equalsIgnoreCase(MAILBOX_CONTENT_GATHERING_TASK)
				&& !taskName.equalsIgnoreCase(PUBLIC_FOLDER_CONTENT_GATHERING_TASK)){
			// Adding values to ScheduledTask_Retry table
			Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
			scheduledTaskRetryRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduledTaskRetryRow.set("TASK_ID",taskengineRow.get("TASK_ID"));
			// retryCount, when present, must be an Integer or the cast throws ClassCastException;
			// when absent, one retry is used.
			if(scheduleTypeInput.get("retryCount") != null) {
				scheduledTaskRetryRow.set("RETRY_COUNT",(Integer)scheduleTypeInput.get("retryCount"));
			}
			else {
				scheduledTaskRetryRow.set("RETRY_COUNT", Integer.valueOf(1));
			}
			// Retries are spaced 10 minutes apart.
			scheduledTaskRetryRow.set("RETRY_TIME_PERIOD",new Long(10));
			scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME","minutes");
			scheduledTaskRetryRow.set("RETRY_FACTOR",new Integer(0));
			data.addRow(scheduledTaskRetryRow);	
		}
		// The schedule rows are committed here, before the organization lookup and the credential
		// and data-source inserts, so an exception further down leaves these rows in place.
		persistence.add(data);

		// --------------------------------------------------------------------------------------
		// ------ Inserting schedule crendentials details-------------
		// --------------------------------------------------------------------------------------

		// Fetching credential details of organisation
		DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),organizationID,0));
		Row orgRow = organizationsDataObject.getFirstRow("Organizations");

		//-------- Adding values to ScheduleInfo table --------
		DataObject dataObject = persistence.constructDataObject();
		// defaultCredentialsUsedFlag must be present; it is unboxed in the if below and a null
		// value throws NullPointerException.
		Boolean defaultCredentialsUsedFlag = (Boolean)gatheringTaskInput.get("defaultCredentialsUsedFlag");
		// scheduleType is required; a null value throws NullPointerException at the comparison
		// below.
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		Row scheduleCredentialRow = new Row("ScheduleInfo");

		Boolean runImmediatelyFlag = false;

		// RUN_IMMEDIATELY_FLAG is stored in ScheduleInfo; createDefaultSchedules filters on it
		// being false to find the organization's regular Essential Data Gathering schedule.
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			runImmediatelyFlag = true;
		}

		//Entry for Default Credentials
		if(defaultCredentialsUsedFlag){
			scheduleCredentialRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID", orgRow.get("ORG_ID"));
			scheduleCredentialRow.set("CREDENTIAL_ID", orgRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED", defaultCredentialsUsedFlag);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			dataObject.addRow(scheduleCredentialRow);
		}else{//Entry for User Specific Credentials
			String tempUserName = (String)gatheringTaskInput.get("userName");
			String tempPassword = (String)gatheringTaskInput.get("password");
			String tempDomainName = (String)gatheringTaskInput.get("domainName");

			Row credentialsRow = new Row("CREDENTIALS");
			credentialsRow.set("USER_NAME", tempUserName);
			credentialsRow.set("PASSWORD", tempPassword);
			credentialsRow.set("DOMAIN_NAME", tempDomainName);

			scheduleCredentialRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID", orgRow.get("ORG_ID"));
			// ScheduleInfo takes its CREDENTIAL_ID from the new CREDENTIALS row, and both rows are
			// added in the same DataObject so the reference is stored together with the row it
			// names.
			scheduleCredentialRow.set("CREDENTIAL_ID", credentialsRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED", false);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			dataObject.addRow(credentialsRow);
			dataObject.addRow(scheduleCredentialRow);
		}

		//-------- Adding values to DataSources table --------
		DataObject dataSourcesDataObject = persistence.constructDataObject();
		Row row = new Row("DataSources");
		row.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		row.set("DATA_SOURCE_TYPE", (String)gatheringTaskInput.get("dataSourceType"));
		row.set("DATA_SOURCES", (String)gatheringTaskInput.get("dataSources"));


		dataSourcesDataObject.addRow(row);
		// ScheduleInfo (and any new CREDENTIALS row) and DataSources are added in two separate
		// calls after the schedule rows are already stored.
		persistence.add(dataObject);
		persistence.add(dataSourcesDataObject);

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populateScheduleTaskValues Method End...");

		//Returning the inserted Schedule row
		return scheduleRow;
	}


	/**
	 *  This method creates a row in Calendar table.
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @throws Exception
	 *  @return calendarRow - Inserted Calendar row
	 */
	public static Row populateCalendarTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {
		//isUpdateNeeded parameter has been set to true as this method is called for all scheduling purpose.
		///In case a new logic has to be fit in where adding to the database should not be done, please use the populateCalendarTableValues method with the additional parameter.
		return populateCalendarTableValues(scheduleID, taskName, scheduleTypeInput, true);
	}

	/**
	 *  This method creates a row in Calendar table.
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @param isUpdateNeeded a boolean parameter used to indicate whether the record has to be added to the database
	 *  @throws Exception
	 *  @return calendarRow - Inserted Calendar row
	 */
	public static Row populateCalendarTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput, boolean isUpdateNeeded) throws Exception {

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populateCalendarTableValues Method Begin...");

		//-------- Adding values to Calendar table --------
		Row calendarRow = new Row("Calendar");
		calendarRow.set("SCHEDULE_ID",scheduleID);
		calendarRow.set("UNIT_OF_TIME","seconds");
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		Calendar currentTime;
		Long tempScheduleTime;
		// Setting the calendar based on schedule type
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_ONLY_ONCE)){
			String scheduleDateOfMonth = (String)scheduleTypeInput.get("scheduleDateOfMonth");
			String scheduleMonthOfYear = (String)scheduleTypeInput.get("scheduleMonthOfYear");
			String scheduleYearOfDecade = (String)scheduleTypeInput.get("scheduleYearOfDecade");
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf((new Integer(scheduleDateOfMonth)).intValue()));
			// The input month is 1-based and is stored 0-based in the style of java.util.Calendar;
			// for example "3" is stored as 2. createDefaultSchedules supplies MONTH+1 so that this
			// subtraction balances out.
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf((new Integer(scheduleMonthOfYear)).intValue()-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf((new Integer(scheduleYearOfDecade)).intValue()));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			currentTime = Calendar.getInstance();
			// Run Immediately uses the server's current time plus 5 seconds, in seconds after
			// midnight; for example 10:15:30 gives 36000 + 900 + 30 + 5 = 36935. Calendar.MONTH is
			// already 0-based, so unlike Only Once nothing is subtracted.
			tempScheduleTime = new Long((currentTime.get(Calendar.HOUR_OF_DAY))*60*60 + (currentTime.get(Calendar.MINUTE)*60+currentTime.get(Calendar.SECOND)+5));
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(currentTime.get(Calendar.DATE)));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(currentTime.get(Calendar.MONTH)));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(currentTime.get(Calendar.YEAR)));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
			calendarRow.set("TIME_OF_DAY",tempScheduleTime);
			// Run Immediately always uses the server's default time zone and never reads the
			// "timeZone" input.
			calendarRow.set("TZ",TimeZone.getDefault().getID());
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS)){
			String scheduleSkipFrequency = (String)scheduleTypeInput.get("scheduleSkipFrequency");
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			// SKIP_FREQUENCY is the number of days skipped between runs, so "every N days" is
			// stored as N-1; for example, every 3 days is stored as 2. The value must parse as an
			// integer.
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf((new Integer(scheduleSkipFrequency)).intValue()-1));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_DAILY)){
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_WEEKLY)){
			// The value under the "weekOfMonth" key is stored unchanged as DAY_OF_WEEK.
			Integer weekOfMonth = new Integer((String)scheduleTypeInput.get("weekOfMonth"));
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Weekly");
			calendarRow.set("DAY_OF_WEEK",weekOfMonth);
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_MONTHLY)){
			// The date of the month is stored as given, with no shift, unlike the Only Once month.
			Integer dateOfMonth  = new Integer((String)scheduleTypeInput.get("dateOfMonth"));
			calendarRow.set("DATE_OF_MONTH",dateOfMonth);
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Monthly");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}

		// Setting other calendar values
		if(!scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			String scheduleHours = (String)scheduleTypeInput.get("scheduleHours");
			String scheduleMinutes = (String)scheduleTypeInput.get("scheduleMinutes");
			// Only hours and minutes are used, and any "scheduleSeconds" input is not read. Both
			// strings must parse as integers; for example "2" and "45" give 2*3600 + 45*60 = 9900.
			Long scheduleTime = new Long(new Integer(scheduleHours).intValue()*60*60 + new Integer(scheduleMinutes).intValue()*60);
			calendarRow.set("TIME_OF_DAY",scheduleTime);
			calendarRow.set("TZ",(String)scheduleTypeInput.get("timeZone"));
		}
		if(isUpdateNeeded){//In case this boolean value is false, the row is only returned without adding it to the database.
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject calendarDataObject = persistence.constructDataObject();
			calendarDataObject.addRow(calendarRow);
			persistence.add(calendarDataObject);
		}

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populateCalendarTableValues Method End...");

		return calendarRow;
	}




	/**
	 *  This method updates a row in Schedule and Scheduled_Task table.
	 *  @param scheduleDO DataObject which is used to fetch the existing schedule
	 *  @param scheduleName unique schedule name that will be used to identify the schedule
	 *  @param scheduleDescription The reason/purpose of creating the schedule
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @param gatherTaskInput All the necessary details required to invoke the respective task handler
	 *  are fetched from this input object
	 *  @throws Exception
	 *  @return scheduleRow - Updated Schedule row
	 */
	public static Row updateScheduleTaskValues(DataObject scheduleDO,String scheduleName, String scheduleDescription,
			String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		// Records the new Schedule name and description only in scheduleDO; this method never
		// writes scheduleDO itself, so the caller must persist it. Credential, ScheduleInfo and
		// DataSources changes are written here directly.
		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updateScheduleTaskValues Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Row scheduleRow = scheduleDO.getRow("Schedule");

		//-------- Fetching Credential Details --------
		Boolean credentialsChangedFlag = (Boolean)gatherTaskInput.get("credentialsChangedFlag");
		Boolean defaultCredentialsUsedFlag = (Boolean)gatherTaskInput.get("defaultCredentialsUsedFlag");
		//-------- Fetching Credential Details Ends --------

		//-------- Updating Schedule Details --------
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleRow.set("DESCRIPTION",scheduleDescription);
		scheduleDO.updateRow(scheduleRow);
		//-------- Updating Schedule Details Ends --------

		//-------- Updating Credential Details --------
		DataObject scheduleCredentialObject = null;
		DataObject credentialsDataObject = null;
		Row scheduleCredentialRow;
		Row credentialsRow;

		//Adding values to ScheduleInfo and CREDENTIALS table--
		Boolean runImmediatelyFlag = false;
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			runImmediatelyFlag = true;
		}

		// Switching to default credentials: when ScheduleInfo already records default use, nothing
		// is written, and RUN_IMMEDIATELY_FLAG is not changed either.
		if((credentialsChangedFlag) && (defaultCredentialsUsedFlag)){//To take default credentials
			scheduleCredentialObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
			scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");

			// The current CREDENTIAL_ID may be the organization's shared row or one owned by this
			// schedule; DEFAULT_CREDENTIALS_USED tells which.
			credentialsDataObject = persistence.get("CREDENTIALS",new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),scheduleCredentialRow.get("CREDENTIAL_ID"),0));
			credentialsRow = credentialsDataObject.getRow("CREDENTIALS");

			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get("DEFAULT_CREDENTIALS_USED");
			if(!defaultCredentialsUsedDBFlag){
				DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),scheduleCredentialRow.get("ORG_ID"),0));
				Row orgRow = organizationsDataObject.getFirstRow("Organizations");
				//if earlier user specific credentials was used, delete it
				persistence.delete(new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),credentialsRow.get("CREDENTIAL_ID"),0));

				scheduleCredentialRow.set("CREDENTIAL_ID",orgRow.get("CREDENTIAL_ID"));
				scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",true);
				scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
				scheduleCredentialObject.updateRow(scheduleCredentialRow);
				persistence.update(scheduleCredentialObject);
			}
		}else if ((credentialsChangedFlag) && (!defaultCredentialsUsedFlag)){//To take user specific credentials
			scheduleCredentialObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
			scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");

			credentialsDataObject = persistence.get("CREDENTIALS",new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),scheduleCredentialRow.get("CREDENTIAL_ID"),0));
			credentialsRow = credentialsDataObject.getRow("CREDENTIALS");

			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get("DEFAULT_CREDENTIALS_USED");
			// When the schedule was on the organization's default credential, a new row is created
			// instead of editing the shared one, which other schedules of the organization may
			// reference.
			if(defaultCredentialsUsedDBFlag){
				credentialsRow = new Row("CREDENTIALS");
				credentialsRow.set("USER_NAME",(String)gatherTaskInput.get("userName"));
				credentialsRow.set("PASSWORD",(String)gatherTaskInput.get("password"));
				credentialsRow.set("DOMAIN_NAME",(String)gatherTaskInput.get("domainName"));

				scheduleCredentialRow.set("CREDENTIAL_ID",credentialsRow.get("CREDENTIAL_ID"));
				scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",false);
				scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);

				DataObject newCredentialsDataObject = persistence.constructDataObject();
				newCredentialsDataObject.addRow(credentialsRow);

				persistence.add(newCredentialsDataObject);
				scheduleCredentialObject.updateRow(scheduleCredentialRow);
				persistence.update(scheduleCredentialObject);
			}else{//earlier too same credentials used - update
				credentialsRow = credentialsDataObject.getRow("CREDENTIALS");
				credentialsRow.set("USER_NAME",(String)gatherTaskInput.get("userName"));
				credentialsRow.set("PASSWORD",(String)gatherTaskInput.get("password"));
				credentialsRow.set("DOMAIN_NAME",(String)gatherTaskInput.get("domainName"));
				credentialsDataObject.updateRow(credentialsRow);
				persistence.update(credentialsDataObject);
			}
		}else if(!credentialsChangedFlag){//Modifying only the RUN_IMMEDIATELY_FLAG
			scheduleCredentialObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
			scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			scheduleCredentialObject.updateRow(scheduleCredentialRow);
			persistence.update(scheduleCredentialObject);
		}

		//-------- Updating Credential Details Ends --------

		// Updating the entry in DataSources table
		DataObject dataSourcesDataObject = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
		// DataSources is updated only if a row already exists for the schedule; none is created
		// here.
		if(dataSourcesDataObject.size("DataSources")>0){
			Row row = dataSourcesDataObject.getFirstRow("DataSources");
			row.set("DATA_SOURCE_TYPE", (String)gatherTaskInput.get("dataSourceType"));
			row.set("DATA_SOURCES", (String)gatherTaskInput.get("dataSources"));

			dataSourcesDataObject.updateRow(row);
			persistence.update(dataSourcesDataObject);
		}
		dataSourcesDataObject = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updateScheduleTaskValues Method End...");

		//Returning the updated Schedule row
		return scheduleRow;
	}

	/**
	 *  This method updates a row in Calendar table.
	 *  @param scheduleDO DataObject which is used to fetch the existing schedule
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  are fetched from this input object
	 *  @throws Exception
	 *  @return Nothing
	 */
	public static void updateCalendarTableValues(DataObject scheduleDO,Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updateCalendarTableValues Method Begin...");
		Row calendarRow;


		//-------- Adding values to Calendar table --------
		calendarRow = scheduleDO.getRow("Calendar");
		// The replacement row is built with isUpdateNeeded false so that it lands only in
		// scheduleDO, together with the removal of the Periodic row; both changes take effect when
		// the caller stores scheduleDO.
		if(calendarRow == null){//No Calendar row means it was earlier a periodic schedule, so the Periodic row is replaced by a Calendar row.
			calendarRow = populateCalendarTableValues(scheduleID, taskName, scheduleTypeInput, false);
			scheduleDO.addRow(calendarRow);
			scheduleDO.deleteRows("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleID,0));

			return;
		}

		calendarRow.set("SCHEDULE_ID",scheduleID);
		calendarRow.set("UNIT_OF_TIME","seconds");
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		// Setting the calendar based on schedule type
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_ONLY_ONCE)){
			String scheduleDateOfMonth = (String)scheduleTypeInput.get("scheduleDateOfMonth");
			String scheduleMonthOfYear = (String)scheduleTypeInput.get("scheduleMonthOfYear");
			String scheduleYearOfDecade = (String)scheduleTypeInput.get("scheduleYearOfDecade");
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf((new Integer(scheduleDateOfMonth)).intValue()));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf((new Integer(scheduleMonthOfYear)).intValue()-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf((new Integer(scheduleYearOfDecade)).intValue()));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			Calendar currentTime = Calendar.getInstance();
			// Same arithmetic as when the row is created: the current time plus 5 seconds, in
			// seconds after midnight, with the month already 0-based.
			Long tempScheduleTime = new Long((currentTime.get(Calendar.HOUR_OF_DAY))*60*60 + (currentTime.get(Calendar.MINUTE)*60+currentTime.get(Calendar.SECOND)+5));
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(currentTime.get(Calendar.DATE)));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(currentTime.get(Calendar.MONTH)));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(currentTime.get(Calendar.YEAR)));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
			calendarRow.set("TIME_OF_DAY",tempScheduleTime);
			calendarRow.set("TZ",TimeZone.getDefault().getID());
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS)){
			String scheduleSkipFrequency = (String)scheduleTypeInput.get("scheduleSkipFrequency");
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf((new Integer(scheduleSkipFrequency)).intValue()-1));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_DAILY)){
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_WEEKLY)){
			Integer weekOfMonth = new Integer((String)scheduleTypeInput.get("weekOfMonth"));
			calendarRow.set("DATE_OF_MONTH",Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Weekly");
			calendarRow.set("DAY_OF_WEEK",weekOfMonth);
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}else if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_MONTHLY)){
			Integer dateOfMonth = new Integer((String)scheduleTypeInput.get("dateOfMonth"));
			calendarRow.set("DATE_OF_MONTH",dateOfMonth);
			calendarRow.set("MONTH_OF_YEAR",Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE",Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Monthly");
			calendarRow.set("DAY_OF_WEEK",Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY",Integer.valueOf(0));
		}
		// As when the row is created, only hours and minutes are read and converted to seconds
		// after midnight.
		if(!scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY)){
			String scheduleHours = (String)scheduleTypeInput.get("scheduleHours");
			String scheduleMinutes = (String)scheduleTypeInput.get("scheduleMinutes");
			Long scheduleTime = new Long((new Integer(scheduleHours).intValue())*60*60 + new Integer(scheduleMinutes).intValue()*60);
			calendarRow.set("TIME_OF_DAY",scheduleTime);
			calendarRow.set("TZ",(String)scheduleTypeInput.get("timeZone"));
		}
		scheduleDO.updateRow(calendarRow);
		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updateCalendarTableValues Method End...");
	}




	/**
	 *  This method will terminate the task and then delete the used resources like credentials.
	 *  @param scheduleID ID of the schedule to delete
	 *  @throws Exception
	 *  @return Nothing
	 */
	public static synchronized void deleteSchedule(Long scheduleID) throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		//if any credential used - delete the credential
		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),new Long(scheduleID.longValue()),0));
		Iterator<Row> rowIterator =  scheduleCredentialDataObject.getRows("ScheduleInfo") ;
		// Only the first ScheduleInfo row is looked at; when the schedule uses the organization's
		// default credential, nothing is deleted from CREDENTIALS.
		if(rowIterator.hasNext()){
			Row row = (Row)rowIterator.next();
			Boolean defaultCredentialsUsedFlag = (Boolean)row.get("DEFAULT_CREDENTIALS_USED");
			if(!defaultCredentialsUsedFlag){
				persistence.delete(new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),row.get("CREDENTIAL_ID"),0));
			}
		}

		//delete the schedule
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.removeSchedule(scheduleID);
	}

	/**
	 *  This method will run deleteSchedule method for all schedules of an org
	 *  @param orgID ID of the organisation whose schedules are deleted
	 *  @throws Exception
	 *  @return void
	 */
	public static void deleteAllSchedules(Long orgID) throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread()+"  deleteAllSchedules Method Begin...");
		Persistence persistence = CommonUtil.getPersistence();
		DataObject scheduleDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo","ORG_ID"), orgID, 0));
		Iterator<Row> scheduleRows = scheduleDataObject.getRows("ScheduleInfo");
		while (scheduleRows.hasNext()) {
			Row scheduleRow = (Row)scheduleRows.next();
			try{
				deleteSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		logger.log(Level.CONFIG,Thread.currentThread()+"  deleteAllSchedules Method End...");
	}

	/**
	 *  This method will be used to delete the run immediately schedules if they are completed or failed
	 *  @throws Exception
	 *  @return void
	 */
	public static void deleteRunImmediatelySchedules() throws Exception{
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar","REPEAT_FREQUENCY"), "None", 0));
		Iterator<Row> calendarRows = dataObject.getRows("Calendar");
		while (calendarRows.hasNext()) {
			Row calendarRow = (Row)calendarRows.next();
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), 0));

			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			// Only the first Schedule_Audit row is checked. A SUCCESS or FAILURE status deletes
			// the schedule, and an exception from that delete leaves this method and stops the
			// loop.
			if(scheduleAuditRows.hasNext()){
				Row scheduleAuditRow = scheduleAuditRows.next();
				if(((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE") || ((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS")){
					deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
				}

			}
			DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), 0));

			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");
			// A Task_Input row with no SCHEDULE_TIME also causes deletion. A schedule that already
			// matched the audit check reaches deleteSchedule a second time here, and errors on
			// this path are printed and skipped.
			if(taskInputRows.hasNext()){
				Row taskInputRow = taskInputRows.next();
				if(taskInputRow.get("SCHEDULE_TIME") == null){
					try{
						deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
					}catch (Exception e) {
						e.printStackTrace();
					}

				}

			}


		}
	}




	/**
	 *  This method will create all kinds of default schedules if there is no schedule already created. It will be also checked if the schedule can be created or not by comparing the schedule names created
	 *  @param organizationID ID of the organisation for which default schedule is created
	 *  @throws Exception
	 *  @return void
	 */
	public static void createDefaultSchedules(Long organizationID) throws Exception {
		createDefaultSchedules(organizationID, false);
	}

	/**
	 * This method will create all kinds of default schedules if there is no schedule already created. It will be also checked if the schedule can be created or not by comparing the schedule names created
	 * @param organizationID
	 * @param isFromUpdateManager
	 * @throws Exception
	 */
	public static void createDefaultSchedules(Long organizationID, boolean isFromUpdateManager) throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread()+"  createDefaultSchedules Method Begin...");

		Hashtable scheduleTypeInputDaily = new Hashtable();
		Hashtable scheduleTypeInputImmediately = new Hashtable();
		Hashtable gatheringTaskInput = new Hashtable();
		// This table is shared by every schedule created below and is mutated as it goes. Keys set
		// for one schedule (serverIDs, logServerIDs, rangeDateType, dataSources) stay in place for
		// the next unless overwritten, so the order of the steps matters.
		gatheringTaskInput.put("scheduleTypeChangedFlag",false);
		gatheringTaskInput.put("defaultCredentialsUsedFlag",true);
		gatheringTaskInput.put("credentialsChangedFlag",false);
		gatheringTaskInput.put("rangeDateType",LOG_DATE_RANGE_YESTERDAY);
		gatheringTaskInput.put("dataSourceType", "servers");

		// Gives the local clock time at UTC midnight. For example, in a zone at UTC+05:30 the text
		// is "05:30", so hr = 5 and min = 30. The daily schedules are staggered from this minute
		// in the server's time zone.
		Date gmtTime = new Date(Date.UTC(0,0,0,0,0,0));
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm");
		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		String hrs = dateFormatLocal.format(gmtTime).toString();
		int index = hrs.indexOf(":");
		int hr  = Integer.parseInt(hrs.substring(0,index));
		int min = Integer.parseInt(hrs.substring(index+1));

		scheduleTypeInputDaily.put("scheduleHours",""+hr);
		// The Essential daily schedule runs 1 minute after that local time; the others follow at
		// +2, +10 and +30 minutes.
		scheduleTypeInputDaily.put("scheduleMinutes",""+(min+1));
		scheduleTypeInputDaily.put("scheduleSeconds",new Integer(0));
		scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());




		String organizationName = ScheduleDataSources.getOrganizationName(organizationID);
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		String dataSources = "";
		Calendar currentTime = Calendar.getInstance();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		logger.log(Level.CONFIG,Thread.currentThread()+"  Creating The Run Immediately Schedules...");

		//Creating The Run Immediately Schedules
		if(!isFromUpdateManager) {
			// A failure in any Run Immediately schedule skips the rest of them, but the daily
			// schedules below are still created.
			try{

				// The stored schedule name is organizationName + " - " + this text, which ends in
				// the organization ID. The duplicate check uses the same full name, so running
				// this again updates the existing schedule instead of adding another.
				String distributionListRunImmediatelyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name")+" - "+rb.getString("erp.admin.taskScheduling.text_run_immediately")+" - "+organizationID.toString();
				String mailboxPropsRunImmediatelyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name")+" - "+rb.getString("erp.admin.taskScheduling.text_run_immediately")+" - "+organizationID.toString();
				String msgTrackingRunImmediatelyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name")+" - "+rb.getString("erp.admin.taskScheduling.text_run_immediately")+" - "+organizationID.toString();
				String owaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name")+" - "+rb.getString("erp.admin.taskScheduling.text_run_immediately")+" - "+organizationID.toString();


				//			AD Scheduler
				gatheringTaskInput.put("dataSourceType", "");
				gatheringTaskInput.put("dataSources", "");
				// The Calendar code ignores these date and time entries for Run Immediately and
				// takes the current time instead. The month is put 1-based here to match the Only
				// Once input form.
				scheduleTypeInputImmediately.put("scheduleMonthOfYear",""+(currentTime.get(Calendar.MONTH)+1));
				scheduleTypeInputImmediately.put("scheduleDateOfMonth",""+currentTime.get(Calendar.DATE));
				scheduleTypeInputImmediately.put("scheduleYearOfDecade",""+currentTime.get(Calendar.YEAR));
				scheduleTypeInputImmediately.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
				scheduleTypeInputImmediately.put("timeZone",TimeZone.getDefault().getID());
				scheduleTypeInputImmediately.put("scheduleType",SCHEDULE_TYPE_RUN_IMMEDIATELY);

				if(checkForDuplicateSchedule(organizationName+ " - " +distributionListRunImmediatelyName)){
					AdScheduler.updateDistributionListGatheringSchedule(organizationName + " - " + distributionListRunImmediatelyName,distributionListRunImmediatelyName,DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME, scheduleTypeInputImmediately, gatheringTaskInput);
				}else{
					AdScheduler.createDistributionListGatheringSchedule(organizationID, organizationName + " - " + distributionListRunImmediatelyName,distributionListRunImmediatelyName,DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME, scheduleTypeInputImmediately, gatheringTaskInput);
				}

				// MAPI Scheduler
				gatheringTaskInput.put("dataSourceType", "servers");
				serverIDs=ScheduleDataSources.getDataSourceServerIDs(organizationID, MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME,"","");
				dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("serverIDs",serverIDs);
				// The clock is read again before each schedule, so each one's time entries reflect
				// the moment it is created.
				currentTime = Calendar.getInstance();
				scheduleTypeInputImmediately.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
				// "isDefault" stays in this table for every later Run Immediately schedule.
				scheduleTypeInputImmediately.put("isDefault","true");
				if(checkForDuplicateSchedule(organizationName+ " - " + mailboxPropsRunImmediatelyName)){
					MapiPropertiesScheduler.updateMailboxPropertiesGatheringSchedule(organizationName + " - " + mailboxPropsRunImmediatelyName,mailboxPropsRunImmediatelyName,MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME,  scheduleTypeInputImmediately, gatheringTaskInput);
				}else{
					MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(organizationID,organizationName + " - " + mailboxPropsRunImmediatelyName,mailboxPropsRunImmediatelyName,MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME,  scheduleTypeInputImmediately, gatheringTaskInput);
				}


				// Log Scheduler
				serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, MESSAGE_TRACKING_LOGS_GATHERING_TASK, "", "");
				// Log-gathering schedules are created only when servers exist for that task.
				if(serverIDs.size()>0){
					dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
					gatheringTaskInput.put("dataSources", dataSources);
					gatheringTaskInput.put("logServerIDs",serverIDs);
					currentTime = Calendar.getInstance();
					scheduleTypeInputImmediately.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
					scheduleTypeInputImmediately.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
					scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
					if(checkForDuplicateSchedule(organizationName+ " - " + msgTrackingRunImmediatelyName)){
						LogScheduler.updateMsgLogGatheringSchedule(organizationName + " - " + msgTrackingRunImmediatelyName,msgTrackingRunImmediatelyName,MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}else{
						LogScheduler.createMsgLogGatheringSchedule(organizationID, organizationName + " - " + msgTrackingRunImmediatelyName,msgTrackingRunImmediatelyName,MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}

				}
				serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, OWA_LOGS_GATHERING_TASK, "", "");
				if(serverIDs.size() > 0) {
					dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
					gatheringTaskInput.put("dataSources", dataSources);
					gatheringTaskInput.put("logServerIDs",serverIDs);
					currentTime = Calendar.getInstance();
					scheduleTypeInputImmediately.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
					scheduleTypeInputImmediately.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
					scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
					if(checkForDuplicateSchedule(organizationName+ " - " + owaRunImmediatelyName)){
						LogScheduler.updateOWALogGatheringSchedule(organizationName + " - " + owaRunImmediatelyName,owaRunImmediatelyName,OWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}else{
						LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName + " - " + owaRunImmediatelyName,owaRunImmediatelyName,OWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}
				}
				String failedOwaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.fowa_logs_task_name")+" - "+rb.getString("erp.admin.taskScheduling.text_run_immediately")+" - "+organizationID.toString();
				gatheringTaskInput.put("dataSourceType", "servers");
				serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, FOWA_LOGS_GATHERING_TASK, "", "");
				if(serverIDs.size() > 0) {
					dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
					gatheringTaskInput.put("dataSources", dataSources);
					gatheringTaskInput.put("logServerIDs",serverIDs);
					// Failed OWA Logs gathers today's range; the range is reset to Yesterday
					// before the daily schedules.
					gatheringTaskInput.put("rangeDateType",LOG_DATE_RANGE_TODAY);
					currentTime = Calendar.getInstance();
					scheduleTypeInputImmediately.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
					scheduleTypeInputImmediately.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
					scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
					if(checkForDuplicateSchedule(organizationName+ " - " + failedOwaRunImmediatelyName)){
						LogScheduler.updateOWALogGatheringSchedule(organizationName + " - " + failedOwaRunImmediatelyName,failedOwaRunImmediatelyName,FOWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}else{
						LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName + " - " + failedOwaRunImmediatelyName,failedOwaRunImmediatelyName,FOWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}
				}
			}catch(Exception e){
				e.printStackTrace();

			}
		}

		logger.log(Level.CONFIG,Thread.currentThread()+"  Creating The Daily Schedules...");

		//Creating The Daily Schedules
		gatheringTaskInput.put("rangeDateType",LOG_DATE_RANGE_YESTERDAY);

		String scheduleNamePrefix = "";


		// Daily names are resource keys, not resolved text, and the duplicate check compares this
		// exact string. Whether the Essential daily name already exists decides the " - orgID"
		// suffix for every daily and hourly name below.
		String essentialDailyName = "erp.admin.taskScheduling.essential_data_gathering_task_name - erp.admin.taskScheduling.text_daily";
		boolean isDuplicateSchedule = checkForDuplicateSchedule(organizationName+ " - " + essentialDailyName);
		//Set Prefixes
		if (isDuplicateSchedule) {//if the default schedule name already exists, the organisation ID is appended to the names
			scheduleNamePrefix = " - "+organizationID.toString();
		}
		// The suffix is worked out even in update-manager mode, because the hourly Failed OWA Logs
		// name below uses it.
		if(!isFromUpdateManager) {
			//Set Schedule Names

			essentialDailyName += scheduleNamePrefix;

			String distributionListDailyName = "erp.admin.taskScheduling.distribution_membership_task_name - erp.admin.taskScheduling.text_daily"+scheduleNamePrefix;
			String mailboxPropsDailyName = "erp.admin.taskScheduling.mailbox_properties_task_name - erp.admin.taskScheduling.text_daily"+scheduleNamePrefix;
			String msgTrackingDailyName = "erp.admin.taskScheduling.message_tracking_logs_task_name - erp.admin.taskScheduling.text_daily"+scheduleNamePrefix;
			String owaDailyName = "erp.admin.taskScheduling.owa_logs_task_name - erp.admin.taskScheduling.text_daily"+scheduleNamePrefix;

			//			Essential Gathering - Default Schedule
			gatheringTaskInput.put("dataSourceType", "");
			gatheringTaskInput.put("dataSources", "");
			scheduleTypeInputDaily.put("scheduleType",SCHEDULE_TYPE_DAILY);
			scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());
			// "isInitialTask" stays in scheduleTypeInputDaily for every later daily schedule and
			// for the hourly one.
			scheduleTypeInputDaily.put("isInitialTask", "true");
			// The daily creates are not guarded by checkForDuplicateSchedule; their names are kept
			// distinct only by the suffix chosen above.
			AdScheduler.createDefaultGatheringSchedule(organizationID,organizationName + " - " + essentialDailyName, essentialDailyName, ESSENTIAL_GATHERING_TASK_NAME, scheduleTypeInputDaily,gatheringTaskInput);


			//		AD Scheduler - 2 Minute Increament
			scheduleTypeInputDaily.put("scheduleMinutes",""+(min+2));
			scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());
			AdScheduler.createDistributionListGatheringSchedule(organizationID,organizationName + " - " + distributionListDailyName,distributionListDailyName,DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME,  scheduleTypeInputDaily, gatheringTaskInput);

			// MAPI Scheduler - 10 Minute Increament
			gatheringTaskInput.put("dataSourceType", "servers");
			scheduleTypeInputDaily.put("scheduleMinutes",""+(min+10));
			scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());
			serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, "","");
			//		MAPI Scheduler - Mailbox Account Property gathering scheduler
			dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("serverIDs",serverIDs);
			MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(organizationID,organizationName + " - " + mailboxPropsDailyName,mailboxPropsDailyName,MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME,  scheduleTypeInputDaily, gatheringTaskInput);



			// Log Scheduler - 30 Minute Increament
			scheduleTypeInputDaily.put("scheduleMinutes",""+(min+30));
			scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());
			serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, MESSAGE_TRACKING_LOGS_GATHERING_TASK, "", "");
			if(serverIDs.size()>0){
				dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs",serverIDs);
				LogScheduler.createMsgLogGatheringSchedule(organizationID,organizationName + " - " + msgTrackingDailyName,msgTrackingDailyName,MESSAGE_TRACKING_LOGS_GATHERING_TASK,  scheduleTypeInputDaily, gatheringTaskInput);
			}

			// The OWA daily schedule uses the same minute offset as Message Tracking Logs.
			scheduleTypeInputDaily.put("scheduleMinutes",""+(min+30));
			scheduleTypeInputDaily.put("timeZone",TimeZone.getDefault().getID());
			serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, OWA_LOGS_GATHERING_TASK, "", "");
			if(serverIDs.size() > 0) {
				dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs",serverIDs);
				LogScheduler.createOWALogGatheringSchedule(organizationID,organizationName + " - " + owaDailyName,owaDailyName,OWA_LOGS_GATHERING_TASK,   scheduleTypeInputDaily, gatheringTaskInput);
			}
		}

		// Failed OWA Logs Gathering Scheduler
		String failedOwaHourlyName = "erp.admin.taskScheduling.fowa_logs_task_name - erp.admin.taskScheduling.text_hourly"+scheduleNamePrefix;
		serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, FOWA_LOGS_GATHERING_TASK, "", "");
		gatheringTaskInput.put("dataSourceType", "servers");
		if(serverIDs.size() > 0) {
			gatheringTaskInput.put("rangeDateType",LOG_DATE_RANGE_TODAY);
			dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("logServerIDs",serverIDs);
			//Initialisation for Hourly Schedule
			scheduleTypeInputDaily.put("scheduleType",SCHEDULE_TYPE_HOURLY);
			
			scheduleTypeInputDaily.put("timePeriod",1l);
			scheduleTypeInputDaily.put("unitOfTime","Hours");
			Timestamp ts = null;
			if(isFromUpdateManager) {
				// 30*60*1000 = 1,800,000 ms is a 30-minute delay; 1*60*1000 = 60,000 ms is a
				// 1-minute delay.
				ts = new Timestamp(System.currentTimeMillis()+30*60*1000);//Scheduling after 30 minutes
			}
			else {
				ts = new Timestamp(System.currentTimeMillis()+1*60*1000);//Scheduling after 1 minute
			}
			scheduleTypeInputDaily.put("startDate",ts);
			// The literal "Failed OWA Logs" has the same text as FOWA_LOGS_GATHERING_TASK.
			LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName + " - " + failedOwaHourlyName,failedOwaHourlyName,"Failed OWA Logs", scheduleTypeInputDaily, gatheringTaskInput);	
		}

		if(!isFromUpdateManager) {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				statement = connection.createStatement();
				QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// Finds this organization's Essential Data Gathering schedule whose
				// RUN_IMMEDIATELY_FLAG is false; QueryGenerator supplies the database-specific
				// form of FALSE. Only the first match is recorded in OrgScheduleInfo.
				resultSet = statement.executeQuery("select scheduleInfo.SCHEDULE_ID from ScheduleInfo inner join Scheduled_Task on ScheduleInfo.SCHEDULE_ID=Scheduled_Task.SCHEDULE_ID inner join TaskEngine_Task on Scheduled_Task.TASK_ID=TaskEngine_Task.TASK_ID where TaskEngine_Task.TASK_NAME='"+ESSENTIAL_GATHERING_TASK_NAME+"' and ScheduleInfo.RUN_IMMEDIATELY_FLAG="+queryGenerator.getDBBooleanValue("FALSE")+" and ScheduleInfo.ORG_ID="+organizationID);
				if(resultSet.next()){
					Long scheduleId = resultSet.getLong(1);
					statement.executeUpdate("insert into OrgScheduleInfo(ORG_ID,DEFAULT_SCHEDULE_ID) values("+organizationID+","+scheduleId+")");
				}
			} catch (Exception e) {
				// The catch only rethrows; the finally block closes the result set, statement and
				// connection whether or not the query succeeds.
				throw e;
			}finally{
				DBUtil.safeClose(resultSet, statement, connection);
			}
		}

		logger.log(Level.CONFIG,Thread.currentThread()+"  Finished Creating The Daily Schedules...");

		logger.log(Level.CONFIG,Thread.currentThread()+"  Finished Creating The Run Immediately Schedules...");
		logger.log(Level.CONFIG,Thread.currentThread()+"  createDefaultSchedules Method End...");
	}


	/**
	 *  This method will check for duplicate schedule name
	 *  @param scheduleName schedule name to check
	 *  @return true if a schedule with the given name already exists
	 */
	public static boolean checkForDuplicateSchedule(String scheduleName){
		boolean isDuplicateSchedule = false;
		DataObject scheduleDO = null;
		try{
			Criteria taskNameCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
			scheduleDO = CommonUtil.getPersistence().get("Schedule", taskNameCriteria);
			Row scheduleRow = scheduleDO.getRow("Schedule");
			if(scheduleRow!= null){
				isDuplicateSchedule = true;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return isDuplicateSchedule;
	}


	/**
	 *  This method creates a row in Periodic table.
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @throws Exception
	 *  @return periodicRow - Inserted Periodic row
	 */
	public static Row populatePeriodicTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {
		//isUpdateNeeded parameter has been set to true as this method is called for all scheduling purpose.
		///In case a new logic has to be fit in where adding to the database should not be done, please use the populatePeriodicTableValues method with the additional parameter.
		return populatePeriodicTableValues(scheduleID, taskName, scheduleTypeInput,true);
	}

	/**
	 *  This method creates a row in Periodic table.
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  @param isUpdateNeeded a boolean parameter used to indicate whether the record has to be added to the database
	 *  @throws Exception
	 *  @return periodicRow - Inserted Periodic row
	 */
	public static Row populatePeriodicTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput,boolean isUpdateNeeded) throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populatePeriodicTableValues Method Begin...");

		//-------- Adding values to Periodic table --------
		Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",scheduleID);
		// timePeriod must be a Long (an Integer throws ClassCastException); for example, 1L with
		// "Hours" means once an hour. startDate is optional and is copied into a new Timestamp.
		periodicRow.set("TIME_PERIOD",Long.valueOf(((Long) scheduleTypeInput.get("timePeriod")).longValue()));
		periodicRow.set("UNIT_OF_TIME",(String) scheduleTypeInput.get("unitOfTime"));
		if(scheduleTypeInput.get("startDate")!=null)
			periodicRow.set("START_DATE",new Timestamp(((Timestamp) scheduleTypeInput.get("startDate")).getTime()));


		if(isUpdateNeeded){//In case this boolean value is false, the row is only returned without adding it to the database.
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject periodicDataObject = persistence.constructDataObject();
			periodicDataObject.addRow(periodicRow);
			persistence.add(periodicDataObject);
		}

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - populatePeriodicTableValues Method End...");

		return periodicRow;
	}



	/**
	 *  This method updates a row in Periodic table.
	 *  @param scheduleDO DataObject which is used to fetch the existing schedule
	 *  @param scheduleID ID of the schedule created
	 *  @param taskName If a task has different schedules, this is used to uniquely identify the task
	 *  @param scheduleTypeInput The schedule type and schedule start time will be derived out of this
	 *  are fetched from this input object
	 *  @throws Exception
	 *  @return Nothing
	 */
	public static void updatePeriodicTableValues(DataObject scheduleDO,Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updatePeriodicTableValues Method Begin...");
		Row periodicRow;

		//-------- Adding values to Periodic table --------
		periodicRow = scheduleDO.getRow("Periodic");
		// This is the mirror of the Calendar case: the new Periodic row and the removal of the
		// Calendar row exist only in scheduleDO until the caller stores it.
		if(periodicRow == null){//No Periodic row means it was earlier a calendar schedule, so the Calendar row is replaced by a Periodic row.
			periodicRow = populatePeriodicTableValues(scheduleID, taskName, scheduleTypeInput, false);
			scheduleDO.addRow(periodicRow);
			scheduleDO.deleteRows("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleID,0));
			return;
		}

		periodicRow.set("SCHEDULE_ID",scheduleID);
		periodicRow.set("TIME_PERIOD",Long.valueOf(((Long) scheduleTypeInput.get("timePeriod")).longValue()));
		periodicRow.set("UNIT_OF_TIME",(String) scheduleTypeInput.get("unitOfTime"));
		if(scheduleTypeInput.get("startDate")!=null)
			periodicRow.set("START_DATE",new Timestamp(((Timestamp) scheduleTypeInput.get("startDate")).getTime()));

		// As in the Calendar update, only scheduleDO changes here, and the caller must persist it.
		scheduleDO.updateRow(periodicRow);

		logger.log(Level.CONFIG,Thread.currentThread()+" "+"Task - "+taskName+" - updatePeriodicTableValues Method End...");
	}



}
