/*
 * Creates, edits and removes task-engine schedules: the Schedule row, its Calendar or Periodic
 * timing row, and its Scheduled_Task, Task_Input, retry, ScheduleInfo/CREDENTIALS and DataSources
 * rows. populateScheduleTaskValues and the calendar and periodic populate methods write new rows
 * through separate persistence calls. populateScheduleTables and the three update methods instead
 * edit a DataObject the caller supplies and saves, although updateScheduleTaskValues writes
 * credentials and data sources directly. Calendar and Periodic are alternatives: when an update
 * method adds one kind, it deletes the other for that schedule. createDefaultSchedules strings
 * these pieces together through the helper scheduler classes to seed an organization's
 * run-immediately, daily and hourly gathering schedules, then records its default essential
 * schedule in OrgScheduleInfo.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.LogScheduler;
import com.calvodex.erp.server.scheduler.util.MapiPropertiesScheduler;
import com.calvodex.erp.server.scheduler.util.PermissionScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LicenseUtil;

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

import org.json.JSONObject;

/**
 * Holds only static helpers and constants. Apart from the logger it keeps no state, and the
 * methods reach the database through the Persistence bean or, in createDefaultSchedules, a raw
 * JDBC connection.
 */
public class ScheduleHandler 
{
	
	/**
	 * Shared by every caller. Each begin/end message carries Thread.currentThread(), so lines from
	 * concurrent schedule operations can be attributed to their thread.
	 */
	public static Logger logger = Logger.getLogger("ERPLogger");
	
	public static final int NUMBER_OF_DEFAULT_SERVERS_GATHERED = 1;
	/**
	 * Task names are handed to lookups against TaskEngine_Task.TASK_NAME. The essential task's
	 * text is also hard-coded in the SQL near the end of createDefaultSchedules, so renaming it
	 * means changing both places.
	 */
	public static final String ESSENTIAL_GATHERING_TASK_NAME = "Essential Data Gathering";
	public static final String DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME = "Distribution List Membership";	
	public static final String BASIC_MAILBOX_PERMISSION_GATHERING_TASK = "Basic Mailbox Permission";
	
	public static final String MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME = "Mailbox Account Properties";
	/**
	 * populateScheduleTaskValues exempts this task and PUBLIC_FOLDER_CONTENT_GATHERING_TASK from
	 * the default retry handler and from the ScheduledTask_Retry row.
	 */
	public static final String MAILBOX_CONTENT_GATHERING_TASK = "Mailbox Content";
	public static final String PUBLIC_FOLDER_PROPERTIES_GATHERING_TASK = "Public Folder Properties";
	public static final String PUBLIC_FOLDER_CONTENT_GATHERING_TASK = "Public Folder Content";
	public static final String MESSAGE_TRACKING_LOGS_GATHERING_TASK = "Message Tracking Logs";
	public static final String OWA_LOGS_GATHERING_TASK = "OWA Logs";
	/**
	 * Failed-OWA gathering is scheduled through the same LogScheduler OWA methods as
	 * OWA_LOGS_GATHERING_TASK and is told apart only by this task name. In createDefaultSchedules
	 * it always runs with the Today date range.
	 */
	public static final String FOWA_LOGS_GATHERING_TASK = "Failed OWA Logs";
	public static final String REPORT_SCHEDULER_TASK = "ReportScheduling";
	public static final String CLEANUP_TASK = "Cleanup Task";
	
	public static final String ADUSERGATHERING_TASK = "ADUsersGathering Task";
	public static final String ARCHIVE_TASK = "archive-task1";
	public static final String MAILBOX_PERMISSION_GATHERING_TASK = "Mailbox Permission";
	public static final String DISTRIBUTION_GROUP_PERMISSION_GATHERING_TASK = "Distribution Group Permission";
	public static final String SYNCHRONIZER_TASK = "synchronizerTask";
	public static final String LOG_CLEARANCE_TASK = "logClearanceTask";
	
	public static final String FW_BACKUP_TASK = "FWBackupTask";
	
	/**
	 * Schedule type values are read from the "scheduleType" key of scheduleTypeInput and matched
	 * case-insensitively. Only these six, Only Once through Repeat For Every N Days, select a
	 * branch in the calendar methods; any other value leaves the date fields unset.
	 */
	public static final String SCHEDULE_TYPE_ONLY_ONCE = "Only Once";
	public static final String SCHEDULE_TYPE_RUN_IMMEDIATELY = "Run Immediately";
	public static final String SCHEDULE_TYPE_DAILY = "Daily";
	public static final String SCHEDULE_TYPE_WEEKLY = "Weekly";
	public static final String SCHEDULE_TYPE_MONTHLY = "Monthly";
	public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS = "Repeat For Every N Days";
	/**
	 * Date-range choices stored under gatheringTaskInput's "rangeDateType"; createDefaultSchedules
	 * switches between Yesterday and Today.
	 */
	public static final String LOG_DATE_RANGE_YESTERDAY = "Yesterday";
	public static final String LOG_DATE_RANGE_CUSTOMIZE = "Customize";
	public static final String LOG_DATE_RANGE_LAST_N_DAYS = "Last N Days";
	public static final String LOG_DATE_RANGE_TODAY = "Today";
	/**
	 * The calendar methods do not handle Hourly. createDefaultSchedules pairs it with the
	 * timePeriod, unitOfTime and startDate keys that populatePeriodicTableValues reads.
	 */
	public static final String SCHEDULE_TYPE_HOURLY = "Hourly";	
	
	/**
	 * Fills one schedule DataObject from a JSON request without saving it; the caller must persist
	 * scheduleDO. A SCHEDULE_ID key switches to update mode, where scheduleDO must already hold
	 * Schedule, Calendar, Task_Input and Scheduled_Task rows that are edited in place; otherwise
	 * new rows are added. Child rows copy SCHEDULE_ID from the Schedule row. Calendar must be set
	 * before Task_Input because the next run time is computed from scheduleDO. Returns the
	 * Schedule row.
	 */
	public static Row populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO)
	throws Exception
	{
		// Only the key's presence matters here; its value is never read, because the existing rows
		// come from scheduleDO.
		boolean isUpdate = scheduleProps.has("SCHEDULE_ID");
		Row scheduleRow = (isUpdate) ? scheduleDO.getFirstRow("Schedule") : new Row("Schedule");
		
		// The name is written only when creating, so an update keeps the stored name even if
		// SCHEDULE_NAME is sent.
		if(scheduleProps.has("SCHEDULE_NAME") && !isUpdate)
		{	
			String schName = scheduleProps.optString("SCHEDULE_NAME",null);
			int length = schName.length();
			// Over-long names keep their last 150 characters: a 200-character name becomes
			// characters 50 to 199. Trimming happens after the cut, so the stored name can end up
			// shorter than 150.
			schName = (length > 150) ? schName.substring((length - 150), length) : schName;
			scheduleRow.set("SCHEDULE_NAME",schName.trim());
			
		}
					
		if(scheduleProps.has("DESCRIPTION"))
		{
			String schDesc = scheduleProps.optString("DESCRIPTION",null);
			// Unlike names, descriptions keep their first 150 characters, and they are written in
			// both create and update mode.
			schDesc = (schDesc.length() > 150 ) ? schDesc.substring(0,150) : schDesc;
			scheduleRow.set("DESCRIPTION",schDesc);
		}
		
		if(isUpdate)
		{
			scheduleDO.updateRow(scheduleRow);
		}
		else
		{
			scheduleDO.addRow(scheduleRow);
		}
		
		// The JSON path writes only Calendar timing and never touches a Periodic row.
		Row calendarRow = (isUpdate) ? scheduleDO.getFirstRow("Calendar") :  new Row("Calendar");
		Calendar calendar = Calendar.getInstance();
		Long scheduleTime =  null;
		
		// -1 marks a calendar field the chosen frequency does not use. Each branch below
		// overwrites only its own fields; for example, Weekly sets just DAY_OF_WEEK.
		int dateOfMonth = -1;
		int monthOfYear = -1;
		int yearOfDecade = -1;
		int dayOfWeek = -1;
		int skipFrequency = 0;
		String repeatFrequency = null;
		
		// Required: a missing key leaves this null, and the first equalsIgnoreCase call below
		// throws NullPointerException.
		String scheduleFrequency = scheduleProps.optString("scheduleFrequency",null);
		
		// String.valueOf lets hours arrive as a JSON number or a numeric string. When the key is
		// absent, the current hour is used, and the next line likewise falls back to the current
		// minute.
		int scheduleHours = (scheduleProps.has("hours")) ? Integer.parseInt(String.valueOf(scheduleProps.get("hours"))) : calendar.get(Calendar.HOUR_OF_DAY);
      
        int scheduleMinutes = (scheduleProps.has("mins")) ? Integer.parseInt(String.valueOf(scheduleProps.get("mins"))) : calendar.get(Calendar.MINUTE);

	
		// Accepted values are Daily, Weekly, Monthly and OnlyOnce, spelt without the space that
		// SCHEDULE_TYPE_ONLY_ONCE uses. Any other value leaves repeatFrequency null, so no
		// Calendar row is added or updated, while Task_Input and Scheduled_Task are still written.
		if(scheduleFrequency.equalsIgnoreCase("Daily"))
		{
			repeatFrequency = "Daily";
		}
		else if(scheduleFrequency.equalsIgnoreCase("Weekly"))
		{
			// weekDay is stored unchanged as DAY_OF_WEEK, so it must already use the task engine's
			// numbering. toString accepts either a number or a string.
			dayOfWeek = Integer.parseInt(scheduleProps.get("weekDay").toString());
			repeatFrequency = "Weekly";
		}
		else if(scheduleFrequency.equalsIgnoreCase("Monthly"))
		{
			// monthDay goes straight into DATE_OF_MONTH with no range check.
			dateOfMonth = Integer.parseInt(scheduleProps.get("monthDay").toString());
			repeatFrequency = "Monthly";
		}
		else if(scheduleFrequency.equalsIgnoreCase("OnlyOnce"))
		{
			String date = scheduleProps.optString("onlyOnceDate", null);
			 
			// These keys are cast to String, so a numeric JSON value here throws
			// ClassCastException. Each one falls back to today's day, 1-based month and year.
			String daySelected =   (scheduleProps.has("dateOfMonth")) ? (String)scheduleProps.get("dateOfMonth") : String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			String monthSelected = (scheduleProps.has("monthOfYear")) ? (String)scheduleProps.get("monthOfYear") : String.valueOf(calendar.get(Calendar.MONTH)+1);
           	String yearSelected = (scheduleProps.has("yearOfDecade")) ? (String)scheduleProps.get("yearOfDecade") : String.valueOf(calendar.get(Calendar.YEAR));
            
            // onlyOnceDate is expected as yyyy-MM-dd
            if(date != null)
            {
            	// Splits on the first two dashes. For a value shaped YYYY-MM-DD, index is 4 and
            	// the second dash is at 7, so the year is characters 0-3, the month 5-6 and the
            	// day everything after position 7. When present, this date overrides the three
            	// separate keys.
            	int index = date.indexOf("-");
                daySelected = date.substring(date.indexOf("-",index+1)+1);
                monthSelected = date.substring(index+1, date.indexOf("-",index+1));
                yearSelected = date.substring(0, index);
            }
                          
            dateOfMonth = new Integer(daySelected).intValue();
            // The Calendar table keeps months 0-based like java.util.Calendar, so a user month of
            // 12 is stored as 11.
            monthOfYear = new Integer(monthSelected).intValue()-1;
           	yearOfDecade = new Integer(yearSelected).intValue();
           	// None makes this a one-shot schedule; deleteRunImmediatelySchedules later finds such
           	// schedules by this value.
           	repeatFrequency = "None";
		}
		
		if(repeatFrequency != null)
		{
			// Calendar, Task_Input and Scheduled_Task all take SCHEDULE_ID from scheduleRow, which
			// ties them to the same schedule inside scheduleDO.
			calendarRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			// TIME_OF_DAY below counts seconds since midnight, which is why the unit is seconds.
			calendarRow.set("UNIT_OF_TIME","seconds");
			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(dateOfMonth));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(monthOfYear));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(yearOfDecade));
			calendarRow.set("REPEAT_FREQUENCY", repeatFrequency);
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(dayOfWeek));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(skipFrequency));
			
			
			// When a seconds value is supplied, it is added to the hour and minute total.
			if(scheduleProps.optString("seconds",null)!=null)
	    	{
	    		String seconds = scheduleProps.optString("seconds",null);

	    		// Worked example: hours 14, mins 30 and seconds 15 give 14*3600 + 30*60 + 15 =
	    		// 50400 + 1800 + 15 = 52215.
	    		scheduleTime = new Long((scheduleHours*60*60)+(new Integer(scheduleMinutes).intValue()*60)+(new Integer(seconds).intValue()));
	    	}
	    	else
	    		scheduleTime = new Long((scheduleHours*60*60)+(new Integer(scheduleMinutes).intValue()*60));
	    	
			calendarRow.set("TIME_OF_DAY", scheduleTime);
			
			if(isUpdate)
			{
				scheduleDO.updateRow(calendarRow);
			}
			else
			{
				scheduleDO.addRow(calendarRow);
			}
		}
		
		String taskName = scheduleProps.optString("TASK_NAME",null);
		
		// TASK_NAME is resolved to the engine's task id. New and existing Task_Input and
		// Scheduled_Task rows are both pointed at it, so an update can move the schedule to
		// another task.
		Long taskId = SchedulerUtil.getTaskId(taskName);
		Row taskInputRow = (isUpdate) ? scheduleDO.getFirstRow("Task_Input") : new Row("Task_Input");
				
		taskInputRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		taskInputRow.set("TASK_ID",taskId);
		
		Row taskRow = (isUpdate) ? scheduleDO.getFirstRow("Scheduled_Task") : new Row("Scheduled_Task");
		taskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		taskRow.set("TASK_ID",taskId);
		 
		 // Task options are set only on creation, each with a default when the JSON omits it:
		 // audit on, ADMIN_STATUS 3, TRANSACTION_TIME -1, missed runs skipped, removal on expiry,
		 // and no retry handler. Updates leave the stored values unchanged.
		 if(!isUpdate){
			taskRow.set("AUDIT_FLAG",Boolean.valueOf(scheduleProps.optBoolean("AUDIT_FLAG",true)));
			taskRow.set("ADMIN_STATUS", Integer.valueOf(scheduleProps.optInt("ADMIN_STATUS",3))); 
			taskRow.set("TRANSACTION_TIME",Integer.valueOf(scheduleProps.optInt("TRANSACTION_TIME", (new Integer(-1)).intValue())));
			taskRow.set("SKIP_MISSED_SCHEDULE",Boolean.valueOf(scheduleProps.optBoolean("SKIP_MISSED_SCHEDULE", true)));
			taskRow.set("REMOVE_ON_EXPIRY",Boolean.valueOf(scheduleProps.optBoolean("REMOVE_ON_EXPIRY",true)));
			 taskRow.set("RETRY_HANDLER", scheduleProps.optString("RETRY_HANDLER",null));
		} 
		// Computed from scheduleDO after its Calendar row has been set, so it reflects the new
		// timing. The returned milliseconds are stored as a Timestamp for the first run.
		taskInputRow.set("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO,  new Long(-1),true).longValue()));
		if(isUpdate){
			scheduleDO.updateRow(taskRow);
			scheduleDO.updateRow(taskInputRow);
		}else{
			 // POOL_ID is looked up from POOL_NAME only for new schedules; an update keeps the
			 // existing pool.
			 taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID(scheduleProps.optString("POOL_NAME")));
			 scheduleDO.addRow(taskInputRow);
			 scheduleDO.addRow(taskRow);
		}
		
		return scheduleRow;
		
	}
	
	/**
	 * Creates a new schedule's non-timing rows in three persistence.add calls. The first saves
	 * Schedule, Scheduled_Task and, for most tasks, ScheduledTask_Retry. The second saves
	 * ScheduleInfo with either the organization's credential or a new CREDENTIALS row, and the
	 * third saves a DataSources row. No Calendar or Periodic row is written here. The returned
	 * Schedule row carries the SCHEDULE_ID that the calendar and periodic populate methods take.
	 * taskName must match a TaskEngine_Task row, and organizationID must match an Organizations
	 * row.
	 */
	public static Row populateScheduleTaskValues(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatheringTaskInput) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populateScheduleTaskValues Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject data = persistence.constructDataObject();

		// The matched task's TASK_ID is copied into both Scheduled_Task and the retry row.
		DataObject taskEngineDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
		Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");
		
		// This new Schedule row supplies SCHEDULE_ID to every other row the method creates.
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleRow.set("DESCRIPTION",scheduleDescription);

		Row scheduledTaskRow = new Row("Scheduled_Task");
		scheduledTaskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduledTaskRow.set("TASK_ID",taskengineRow.get("TASK_ID"));		
		// Fixed defaults for schedules made this way: audited, TRANSACTION_TIME -1, missed runs
		// skipped, and the schedule removed on expiry.
		scheduledTaskRow.set("AUDIT_FLAG", Boolean.valueOf(true));
		scheduledTaskRow.set("TRANSACTION_TIME",new Integer(-1));
		scheduledTaskRow.set("SKIP_MISSED_SCHEDULE", Boolean.valueOf(true));
		scheduledTaskRow.set("REMOVE_ON_EXPIRY", Boolean.valueOf(true));
		
		// Content-gathering tasks get neither this retry handler nor the retry row below. The same
		// two-name test is repeated there, and both tests must stay in step.
		if(!taskName.equalsIgnoreCase(MAILBOX_CONTENT_GATHERING_TASK) && !taskName.equalsIgnoreCase(PUBLIC_FOLDER_CONTENT_GATHERING_TASK))
			scheduledTaskRow.set("RETRY_HANDLER","com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
		
		data.addRow(scheduleRow);
		data.addRow(scheduledTaskRow);
		
		if(!taskName.equalsIgnoreCase(MAILBOX_CONTENT_GATHERING_TASK) && !taskName.equalsIgnoreCase(PUBLIC_FOLDER_CONTENT_GATHERING_TASK)){
			
			Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
			scheduledTaskRetryRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduledTaskRetryRow.set("TASK_ID",taskengineRow.get("TASK_ID"));
			// retryCount, when given, must be an Integer because of the cast; otherwise one retry
			// is allowed. Retries wait 10 minutes with a retry factor of 0.
			if(scheduleTypeInput.get("retryCount")!=null)
				scheduledTaskRetryRow.set("RETRY_COUNT",(Integer)scheduleTypeInput.get("retryCount"));
			else
				scheduledTaskRetryRow.set("RETRY_COUNT",Integer.valueOf(1)); 
			
			scheduledTaskRetryRow.set("RETRY_TIME_PERIOD",new Long(10));
			scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME","minutes");
			scheduledTaskRetryRow.set("RETRY_FACTOR",new Integer(0));
			
			data.addRow(scheduledTaskRetryRow);
		}
		
		// Saving this DataObject first means the Schedule row exists before the ScheduleInfo and
		// DataSources rows that reference its SCHEDULE_ID are added.
		persistence.add(data);
		
		
		// The organization row supplies ORG_ID and, in the default-credential case, the
		// CREDENTIAL_ID to share.
		DataObject organizationsDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, QueryConstants.EQUAL));
		Row orgRow = organizationsDataObject.getFirstRow("Organizations");
		
		DataObject dataObject = persistence.constructDataObject();
		// Both values are unboxed or dereferenced below, so gatheringTaskInput must contain
		// defaultCredentialsUsedFlag and scheduleTypeInput must contain scheduleType.
		Boolean defaultCredentialsUsedFlag = (Boolean)gatheringTaskInput.get("defaultCredentialsUsedFlag");
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		Row scheduleCredentialRow = new Row("ScheduleInfo");
		
		Boolean runImmediatelyFlag = false;
		// RUN_IMMEDIATELY_FLAG lets the OrgScheduleInfo query in createDefaultSchedules exclude
		// run-immediately schedules when it picks the default one.
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY))
			runImmediatelyFlag = true;
		
		
		// With default credentials, the schedule only references the organization's existing
		// CREDENTIALS row. deleteSchedule removes credentials only when DEFAULT_CREDENTIALS_USED
		// is false, so it leaves that shared row in place.
		if(defaultCredentialsUsedFlag)
		{													
			scheduleCredentialRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID",orgRow.get("ORG_ID"));
			scheduleCredentialRow.set("CREDENTIAL_ID",orgRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",defaultCredentialsUsedFlag);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			
						
			dataObject.addRow(scheduleCredentialRow);
		}
		else
		{
	        String tempUserName = (String)gatheringTaskInput.get("userName");
	        String tempPassword = (String)gatheringTaskInput.get("password");
	        String tempDomainName = (String)gatheringTaskInput.get("domainName");
	
			// Custom credentials get a CREDENTIALS row owned by this schedule. ScheduleInfo takes
			// its CREDENTIAL_ID, and both rows go into the same DataObject, credentials first.
			Row credentialsRow = new Row("CREDENTIALS"); 
			credentialsRow.set("USER_NAME",tempUserName);
			credentialsRow.set("PASSWORD",tempPassword);
			credentialsRow.set("DOMAIN_NAME",tempDomainName);						
			
			scheduleCredentialRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID",orgRow.get("ORG_ID"));
			scheduleCredentialRow.set("CREDENTIAL_ID",credentialsRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",Boolean.valueOf(false));
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			
			
			dataObject.addRow(credentialsRow);
			dataObject.addRow(scheduleCredentialRow);				
		}
		
		DataObject dataSourcesDataObject = persistence.constructDataObject();

		// One DataSources row per schedule holds the source type, such as "servers", and the
		// comma-separated data-source list prepared by the caller.
		Row row = new Row("DataSources");
		row.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		
		row.set("DATA_SOURCE_TYPE",(String)gatheringTaskInput.get("dataSourceType"));
		row.set("DATA_SOURCES",(String)gatheringTaskInput.get("dataSources"));
		
		dataSourcesDataObject.addRow(row);
		
		// Credentials and ScheduleInfo are saved before DataSources, each in its own add call.
		persistence.add(dataObject);
		persistence.add(dataSourcesDataObject);

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populateScheduleTaskValues Method End...");

		return scheduleRow;

	}
	
	/**
	 * Convenience form that saves the Calendar row immediately.
	 */
	public static Row populateCalendarTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {

		return populateCalendarTableValues(scheduleID, taskName, scheduleTypeInput, true);
	}

	/**
	 * Builds a Calendar row for scheduleID from the string values in scheduleTypeInput, choosing
	 * fields by scheduleType. With isUpdateNeeded false the row is only returned, for a caller
	 * that adds it to its own DataObject as updateCalendarTableValues does; with true it is also
	 * saved on its own. updateCalendarTableValues repeats this branch logic, so any change must be
	 * made in both places.
	 */
	public static Row populateCalendarTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput, boolean isUpdateNeeded) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populateCalendarTableValues Method Begin...");

		Row calendarRow = new Row("Calendar");
		calendarRow.set("SCHEDULE_ID",scheduleID);
		calendarRow.set("UNIT_OF_TIME","seconds");

		String scheduleType = (String)scheduleTypeInput.get("scheduleType");

		// The three date parts arrive as strings with a 1-based month; for example, month "3" is
		// stored as 2.
		if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_ONLY_ONCE))
		{
			String scheduleDateOfMonth = (String)scheduleTypeInput.get("scheduleDateOfMonth");
			String scheduleMonthOfYear = (String)scheduleTypeInput.get("scheduleMonthOfYear");
			String scheduleYearOfDecade = (String)scheduleTypeInput.get("scheduleYearOfDecade");

			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(new Integer(scheduleDateOfMonth).intValue()));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(new Integer(scheduleMonthOfYear).intValue()-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(new Integer(scheduleYearOfDecade).intValue()));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
		}

		else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY))
		{						
			Calendar currentTime = Calendar.getInstance();
			// Run Immediately ignores the supplied date and time and targets five seconds from
			// now, in seconds since midnight. At 10:15:30 this is 36000 + 900 + 30 + 5 = 36935.
			Long tempScheduleTime = new Long((currentTime.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentTime.get(Calendar.MINUTE) * 60) + (currentTime.get(Calendar.SECOND)) + 5);

			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(currentTime.get(Calendar.DAY_OF_MONTH)));
			// Calendar.MONTH is already 0-based, so no subtraction is needed here, unlike the Only
			// Once branch.
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(currentTime.get(Calendar.MONTH)));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(currentTime.get(Calendar.YEAR)));
			calendarRow.set("REPEAT_FREQUENCY","None");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			calendarRow.set("TIME_OF_DAY",tempScheduleTime);
			// This type uses the server's default zone. The other types take timeZone from the
			// input, set further down.
			calendarRow.set("TZ",TimeZone.getDefault().getID());
		}
		else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS))
        {
            // Running every N days is stored as a Daily repeat that skips N-1 days between runs.
            // An input of "3" gives SKIP_FREQUENCY 2, and "1" gives 0, the same as plain Daily.
            String scheduleSkipFrequency = (String)scheduleTypeInput.get("scheduleSkipFrequency");
			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(new Integer(scheduleSkipFrequency).intValue()-1));
        }
		else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_DAILY))
		{
			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Daily");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
		}
		else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_WEEKLY))
		{
			// The value under the weekOfMonth key is parsed and stored as DAY_OF_WEEK; this branch
			// reads no other key.
			Integer weekOfMonth = new Integer((String)scheduleTypeInput.get("weekOfMonth"));
			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Weekly");
			calendarRow.set("DAY_OF_WEEK", weekOfMonth);
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
		}
		else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_MONTHLY))
		{
			// Monthly reads the dateOfMonth key, not the scheduleDateOfMonth key that Only Once
			// uses.
			Integer dateOfMonth = new Integer((String)scheduleTypeInput.get("dateOfMonth"));
			calendarRow.set("DATE_OF_MONTH", dateOfMonth);
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY","Monthly");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
		}

		// Every type except Run Immediately takes its time from scheduleHours and scheduleMinutes;
		// seconds are not read. "6" and "45" give 6*3600 + 45*60 = 24300. Minutes over 59 simply
		// add on, so hour 5 with "60" gives 21600, which is 06:00.
		if(!scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY))
		{
			String scheduleHours = (String)scheduleTypeInput.get("scheduleHours");
			String scheduleMinutes = (String)scheduleTypeInput.get("scheduleMinutes");
			Long scheduleTime = new Long((new Integer(scheduleHours).intValue() * 60 * 60) + (new Integer(scheduleMinutes).intValue() * 60));

			calendarRow.set("TIME_OF_DAY",scheduleTime);
			calendarRow.set("TZ",(String)scheduleTypeInput.get("timeZone"));
		}

		// Saved through its own DataObject; the row is returned either way.
		if(isUpdateNeeded)
		{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject calendarDataObject = persistence.constructDataObject();
			calendarDataObject.addRow(calendarRow);
			persistence.add(calendarDataObject);
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populateCalendarTableValues Method End...");
		
		return calendarRow;
	}
	
	/**
	 * Applies an edit to an existing schedule. The new name and description are set only in the
	 * supplied scheduleDO, which this method does not save. ScheduleInfo, CREDENTIALS and
	 * DataSources changes, by contrast, are written at once through persistence.
	 * credentialsChangedFlag picks the path: switch to default credentials, switch to or edit
	 * custom ones, or, when unchanged, just refresh RUN_IMMEDIATELY_FLAG.
	 */
	public static Row updateScheduleTaskValues(DataObject scheduleDO, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception{

		
		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updateScheduleTaskValues Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		// getRow returns the first Schedule row, so scheduleDO should hold only this schedule.
		Row scheduleRow = scheduleDO.getRow("Schedule");
		
		
		// credentialsChangedFlag must be present because every branch unboxes it. Thanks to &&
		// short-circuiting, defaultCredentialsUsedFlag is read only when credentialsChangedFlag is
		// true.
		Boolean credentialsChangedFlag = (Boolean)gatherTaskInput.get("credentialsChangedFlag");
		Boolean defaultCredentialsUsedFlag = (Boolean)gatherTaskInput.get("defaultCredentialsUsedFlag");

		scheduleRow.set("SCHEDULE_NAME",scheduleName);
		scheduleRow.set("DESCRIPTION",scheduleDescription);
		
		scheduleDO.updateRow(scheduleRow);
		
		Boolean runImmediatelyFlag = false;
		String scheduleType = (String)scheduleTypeInput.get("scheduleType");
		if(scheduleType.equalsIgnoreCase(SCHEDULE_TYPE_RUN_IMMEDIATELY))
			runImmediatelyFlag = true;		

		// Switching to default credentials acts only when the stored row still says custom. If it
		// already uses defaults, nothing is written, not even RUN_IMMEDIATELY_FLAG.
		if(credentialsChangedFlag && defaultCredentialsUsedFlag)
		{
			DataObject scheduleCredentialObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");
			DataObject credentialsDataObject = persistence.get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), scheduleCredentialRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
			Row credentialsRow = credentialsDataObject.getRow("CREDENTIALS");
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get("DEFAULT_CREDENTIALS_USED");
			if(!defaultCredentialsUsedDBFlag)
			{			
				DataObject organizationsDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), scheduleCredentialRow.get("ORG_ID"), QueryConstants.EQUAL));
				Row orgRow = organizationsDataObject.getFirstRow("Organizations");
				
				// The schedule's own CREDENTIALS row is deleted and ScheduleInfo is pointed at the
				// organization's CREDENTIAL_ID, so no custom credentials remain for this schedule.
				persistence.delete(new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialsRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
				scheduleCredentialRow.set("CREDENTIAL_ID",orgRow.get("CREDENTIAL_ID"));
				scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",Boolean.valueOf(true));
				scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
				scheduleCredentialObject.updateRow(scheduleCredentialRow);
				persistence.update(scheduleCredentialObject);
			}			
		}
		
		else if(credentialsChangedFlag && !defaultCredentialsUsedFlag)
		{

			DataObject scheduleCredentialObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");
			DataObject credentialsDataObject = persistence.get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), scheduleCredentialRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
			Row credentialsRow = credentialsDataObject.getRow("CREDENTIALS");
			
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get("DEFAULT_CREDENTIALS_USED");
			// Moving from default to custom credentials creates a new CREDENTIALS row instead of
			// editing the shared organization row, then points ScheduleInfo at it.
			if(defaultCredentialsUsedDBFlag)
			{
				credentialsRow = new Row("CREDENTIALS");
				credentialsRow.set("USER_NAME",(String)gatherTaskInput.get("userName"));
				credentialsRow.set("PASSWORD",(String)gatherTaskInput.get("password"));
				credentialsRow.set("DOMAIN_NAME",(String)gatherTaskInput.get("domainName"));
				scheduleCredentialRow.set("CREDENTIAL_ID",credentialsRow.get("CREDENTIAL_ID"));
				scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",Boolean.valueOf(false));
				scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
				DataObject newCredentialsDataObject = persistence.constructDataObject();
				newCredentialsDataObject.addRow(credentialsRow);
				// The new credentials are added before ScheduleInfo is updated to reference their
				// CREDENTIAL_ID.
				persistence.add(newCredentialsDataObject);
				scheduleCredentialObject.updateRow(scheduleCredentialRow);
				persistence.update(scheduleCredentialObject);								
			}
			else
			{
				// Already custom: the schedule's own credentials are overwritten in place.
				// ScheduleInfo, including RUN_IMMEDIATELY_FLAG, is not touched on this path.
				credentialsRow = credentialsDataObject.getRow("CREDENTIALS");
				credentialsRow.set("USER_NAME",(String)gatherTaskInput.get("userName"));
				credentialsRow.set("PASSWORD",(String)gatherTaskInput.get("password"));
				credentialsRow.set("DOMAIN_NAME",(String)gatherTaskInput.get("domainName"));
				credentialsDataObject.updateRow(credentialsRow);
				persistence.update(credentialsDataObject);
			}				
		}
		else if(!credentialsChangedFlag)
		{
			// Credentials unchanged: only the run-immediately flag is refreshed from the new
			// scheduleType.
			DataObject scheduleCredentialObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow("ScheduleInfo");
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			scheduleCredentialObject.updateRow(scheduleCredentialRow);
			persistence.update(scheduleCredentialObject);
		}			
	
		
		DataObject dataSourcesDataObject = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		
		// Data sources are updated only when a row exists; a schedule without one does not get one
		// here.
		if(dataSourcesDataObject.size("DataSources") > 0)
		{
			Row row = dataSourcesDataObject.getFirstRow("DataSources");
			row.set("DATA_SOURCE_TYPE",(String)gatherTaskInput.get("dataSourceType"));
			row.set("DATA_SOURCES",(String)gatherTaskInput.get("dataSources"));
			dataSourcesDataObject.updateRow(row);
			persistence.update(dataSourcesDataObject);	
		}
		
		dataSourcesDataObject = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updateScheduleTaskValues Method End...");

		return scheduleRow;
		
	}
	
	/**
	 * Updates scheduleDO in memory only; the caller saves it. If the schedule has no Calendar row,
	 * a new one is built without saving and added, and the Periodic rows for scheduleID are
	 * deleted from scheduleDO, turning the schedule into a calendar one. Otherwise the existing
	 * row is overwritten with the same field rules as populateCalendarTableValues.
	 */
	public static void updateCalendarTableValues(DataObject scheduleDO, Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updateCalendarTableValues Method Begin...");

		Row calendarRow = scheduleDO.getRow("Calendar");
		if(calendarRow == null)
		{
			calendarRow = ScheduleHandler.populateCalendarTableValues(scheduleID, taskName, scheduleTypeInput, false);
			scheduleDO.addRow(calendarRow);
			// After this, scheduleDO holds a Calendar row and no Periodic row for the schedule.
			// The early return also skips the end log line.
			scheduleDO.deleteRows("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			return;
		}
		else
		{
			calendarRow.set("SCHEDULE_ID",scheduleID);
			calendarRow.set("UNIT_OF_TIME","seconds");

			String scheduleType = (String)scheduleTypeInput.get("scheduleType");

			// Each branch sets all six calendar fields, using -1 for unused ones, so values left
			// from the previous type are overwritten. An unmatched type keeps the previous date
			// fields.
			if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_ONLY_ONCE))
			{
				String scheduleDateOfMonth = (String)scheduleTypeInput.get("scheduleDateOfMonth");
				String scheduleMonthOfYear = (String)scheduleTypeInput.get("scheduleMonthOfYear");
				String scheduleYearOfDecade = (String)scheduleTypeInput.get("scheduleYearOfDecade");

				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(new Integer(scheduleDateOfMonth).intValue()));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(new Integer(scheduleMonthOfYear).intValue()-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(new Integer(scheduleYearOfDecade).intValue()));
				calendarRow.set("REPEAT_FREQUENCY","None");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}

			else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY))
			{						
				// Same five-seconds-ahead target as in populateCalendarTableValues, computed at
				// the moment of the edit.
				Calendar currentTime = Calendar.getInstance();
				Long tempScheduleTime = new Long((currentTime.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentTime.get(Calendar.MINUTE) * 60) + (currentTime.get(Calendar.SECOND)) + 5);

				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(currentTime.get(Calendar.DAY_OF_MONTH)));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(currentTime.get(Calendar.MONTH)));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(currentTime.get(Calendar.YEAR)));
				calendarRow.set("REPEAT_FREQUENCY","None");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
				calendarRow.set("TIME_OF_DAY",tempScheduleTime);
				calendarRow.set("TZ",TimeZone.getDefault().getID());
			}
			else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS))
            {
                String scheduleSkipFrequency = (String)scheduleTypeInput.get("scheduleSkipFrequency");
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY","Daily");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				// Every N days again becomes SKIP_FREQUENCY N-1; for example, "7" gives 6.
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(new Integer(scheduleSkipFrequency).intValue()-1));
            }
			else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_DAILY))
			{
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY","Daily");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_WEEKLY))
			{
				Integer weekOfMonth = new Integer((String)scheduleTypeInput.get("weekOfMonth"));
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY","Weekly");
				calendarRow.set("DAY_OF_WEEK", weekOfMonth);
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			else if(scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_MONTHLY))
			{
				Integer dateOfMonth = new Integer((String)scheduleTypeInput.get("dateOfMonth"));
				calendarRow.set("DATE_OF_MONTH", dateOfMonth);
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY","Monthly");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}

			// As in populateCalendarTableValues, TIME_OF_DAY and TZ come from the input for every
			// type except Run Immediately, which set them above.
			if(!scheduleType.equalsIgnoreCase(ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY))
			{
				String scheduleHours = (String)scheduleTypeInput.get("scheduleHours");
				String scheduleMinutes = (String)scheduleTypeInput.get("scheduleMinutes");
				Long scheduleTime = new Long((new Integer(scheduleHours).intValue() * 60 * 60) + (new Integer(scheduleMinutes).intValue() * 60));

				calendarRow.set("TIME_OF_DAY",scheduleTime);
				calendarRow.set("TZ",(String)scheduleTypeInput.get("timeZone"));
			}

			// Marks the row changed in scheduleDO; nothing is written until the caller saves it.
			scheduleDO.updateRow(calendarRow);
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updateCalendarTableValues Method End...");
	}
	
	/**
	 * Removes one schedule. If its ScheduleInfo row says custom credentials, the schedule's own
	 * CREDENTIALS row is deleted and AuditReportScheduler is informed; then the Scheduler bean
	 * removes the schedule itself. Default credentials belong to the organization and are left
	 * alone. synchronized makes concurrent calls to this method run one at a time.
	 */
	public synchronized static void deleteSchedule(Long scheduleID) throws Exception
	{
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), new Long(scheduleID.longValue()), QueryConstants.EQUAL));
		Iterator<Row> rowIterator = scheduleCredentialDataObject.getRows("ScheduleInfo"); 
		// Only the first ScheduleInfo row is checked; with none, the method goes straight to
		// removing the schedule.
		if(rowIterator.hasNext())
		{
			Row row = rowIterator.next();
			if(!((Boolean)row.get("DEFAULT_CREDENTIALS_USED")).booleanValue())
			{
				persistence.delete(new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), row.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
				/**
				 * Updates the status when the schedule gets deleted
				 */
				AuditReportScheduler.updateScheduleStatus(scheduleID,true);
			}
			
		}
		
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		// Reached whether or not ScheduleInfo existed and whether the credentials were custom or
		// default.
		scheduler.removeSchedule(scheduleID);		
	}
	
	/**
	 * Deletes every schedule whose ScheduleInfo row carries orgID. A failure on one schedule is
	 * printed and the loop moves on, so one bad schedule does not stop the rest. Only getting
	 * persistence or the initial lookup can make this method throw.
	 */
	public static void deleteAllSchedules(Long orgID)
	throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method Begin...");
		
		Persistence persistence = CommonUtil.getPersistence();
		
		DataObject scheduleDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgID, QueryConstants.EQUAL));
		Iterator<Row> scheduleRows = scheduleDataObject.getRows("ScheduleInfo");
		
		Row scheduleRow;
		while(scheduleRows.hasNext())
		{
			scheduleRow = scheduleRows.next();
			try{
				ScheduleHandler.deleteSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method End...");
		
	}
	
	/**
	 * Cleans up one-shot schedules, meaning those whose Calendar REPEAT_FREQUENCY is None, which
	 * covers both Only Once and Run Immediately. A schedule is deleted when its first
	 * Schedule_Audit row shows SUCCESS or FAILURE in any case, or when its Task_Input row has no
	 * SCHEDULE_TIME. An exception from the audit-based deletion leaves the method and ends the
	 * scan; one from the second deletion is printed and the scan continues.
	 */
	public static void deleteRunImmediatelySchedules()
	throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		
		DataObject dataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "REPEAT_FREQUENCY"), "None", QueryConstants.EQUAL));
		Iterator<Row> calendarRows = dataObject.getRows("Calendar");
		while(calendarRows.hasNext())
		{
			Row calendarRow = calendarRows.next();
			
			// Only the first audit row is inspected, and its TASK_EXECUTION_STATUS must be
			// non-null for the comparison.
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			if(scheduleAuditRows.hasNext())
			{
				Row scheduleAuditRow = scheduleAuditRows.next();
				if(((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE") || ((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS"))
				{
					ScheduleHandler.deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
				}
			}
			
			DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");
			if(taskInputRows.hasNext())
			{
				Row taskInputRow = taskInputRows.next();
				// A Task_Input row without SCHEDULE_TIME also gets its schedule deleted,
				// independently of the audit check above.
				if(taskInputRow.get("SCHEDULE_TIME") == null)
				{
					try
					{
						ScheduleHandler.deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Equivalent to calling the two-argument form with isFromUpdateManager false.
	 */
	public static void createDefaultSchedules(Long organizationID)
	throws Exception
	{
		createDefaultSchedules( organizationID, false);
	}
	
	/**
	 * Seeds default gathering schedules for one organization. Unless called from the update
	 * manager, in limited mode or under isL3CLicense, it first creates or updates run-immediately
	 * schedules. It then creates daily schedules: essential and public-folder properties under
	 * isL3CLicense, otherwise the full set when neither limited nor from the update manager. It
	 * adds an hourly failed-OWA schedule when not limited, and a reduced message-tracking set in
	 * limited mode without isL3CLicense. Finally, outside update-manager calls, it records the
	 * essential daily schedule in OrgScheduleInfo.
	 */
	public static void createDefaultSchedules(Long organizationID, boolean isFromUpdateManager)
	throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method Begin...");
		
	    boolean isL3CLicense = LicenseUtil.isLog360CloudLicense();
		
		Hashtable scheduleTypeInputDaily = new Hashtable();
        Hashtable scheduleTypeInputImmediately = new Hashtable();
        Hashtable gatheringTaskInput = new Hashtable();
        Boolean erpLimitedFeature = false;
        
        // Only the text "true", in any case, turns limited mode on.
        if(CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true"))
        	erpLimitedFeature = true;
        
        // gatheringTaskInput and the two schedule-type tables are reused for every schedule below
        // and only ever gain or overwrite keys. A key set for one schedule, such as serverIDs,
        // logServerIDs, archiveCollection or isDefault, is therefore still present for every later
        // call.
        gatheringTaskInput.put("scheduleTypeChangedFlag",false); 
       	gatheringTaskInput.put("defaultCredentialsUsedFlag",true);
    	gatheringTaskInput.put("credentialsChangedFlag",false);
    	gatheringTaskInput.put("rangeDateType", LOG_DATE_RANGE_YESTERDAY);
    	
    	gatheringTaskInput.put("dataSourceType","servers");
	   
    	// local time of day corresponding to midnight GMT
    	Date gmtTime = new Date(Date.UTC(0, 0, 0, 0, 0, 0));
		
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm");
		
		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		
		String hrs = dateFormatLocal.format(gmtTime).toString();
		
		int index = hrs.indexOf(":");
		
		// hr and min feed the daily start times; min is also advanced in place for the
		// isL3CLicense public-folder schedule.
		int hr = Integer.parseInt(hrs.substring(0,index));
		int min = Integer.parseInt(hrs.substring(index+1));
	    	
    	scheduleTypeInputDaily.put("scheduleHours", hr+"");
       	// Daily schedules start one minute after that local time. Minutes above 59 are allowed
       	// because TIME_OF_DAY is a plain sum: hr 5 with min 59 gives "60", and 5*3600 + 60*60 =
       	// 21600, which is 06:00.
       	scheduleTypeInputDaily.put("scheduleMinutes", (min+1)+"");
       	scheduleTypeInputDaily.put("scheduleSeconds", new Integer(0));
		scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
		// Every schedule name is prefixed with the organization name and " - ", and the duplicate
		// checks use that full string.
		String organizationName = ScheduleDataSources.getOrganizationName(organizationID);
		
		 ArrayList<Long> serverIDs = new ArrayList<Long>();
	       String dataSources = "";			 
		
		 Calendar currentTime = Calendar.getInstance();

	     ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					        
	     logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Run Immediately Schedules...");
	     
	     // A failure anywhere in the run-immediately block is printed and the method continues
	     // with the daily schedules; schedules created before the failure remain.
	     try{	     
	    	 if(!isFromUpdateManager && (!erpLimitedFeature && !isL3CLicense) )
	    	 {
		        	// Run-immediately names come from the resource bundle and end with the
		        	// organization id. The daily names below are stored as raw bundle keys
		        	// instead.
		        	String distributionListRunImmediatelyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
		        	String mailboxPropsRunImmediatelyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
		        	String msgTrackingRunImmediatelyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
		        	String owaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
		        	String basicMailboxPermission = rb.getString("erp.admin.taskScheduling.basic_mailbox_permission_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
		        	 
		      		gatheringTaskInput.put("dataSourceType",""); 
		      		gatheringTaskInput.put("dataSources","");
		      		// The month is stored 1-based, because the Only Once parsing in the calendar
		      		// methods subtracts one. For Run Immediately, those methods ignore these
		      		// values and use the current time.
		      		scheduleTypeInputImmediately.put("scheduleMonthOfYear", (currentTime.get(Calendar.MONTH)+1)+"");
			    	scheduleTypeInputImmediately.put("scheduleDateOfMonth", currentTime.get(Calendar.DATE)+"");
			    	scheduleTypeInputImmediately.put("scheduleYearOfDecade", currentTime.get(Calendar.YEAR)+"");
			    	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
			       	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
			       	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
			   		scheduleTypeInputImmediately.put("timeZone", TimeZone.getDefault().getID());
			   		scheduleTypeInputImmediately.put("scheduleType", ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY);
			   				   		
			   		
			   		// Re-running reuses a run-immediately schedule with the same full name through
			   		// the update path instead of adding a second one.
			   		if(checkForDuplicateSchedule(organizationName+" - "+basicMailboxPermission))
			   		{
			   			PermissionScheduler.updatePermissionGatheringSchedule(organizationName+" - "+basicMailboxPermission, basicMailboxPermission, ScheduleHandler.BASIC_MAILBOX_PERMISSION_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
			   		}
			   		else
			        	PermissionScheduler.createPermissionGatheringSchedule(organizationID, organizationName+" - "+basicMailboxPermission, basicMailboxPermission, ScheduleHandler.BASIC_MAILBOX_PERMISSION_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);

		            // From here on, data sources are server lists: ids are gathered per task,
		            // joined into a comma-separated string, and also passed as a list under
		            // serverIDs.
		            gatheringTaskInput.put("dataSourceType","servers");
			        serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, "","");
			        dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

				       gatheringTaskInput.put("dataSources",dataSources); 
				       gatheringTaskInput.put("serverIDs",serverIDs);

	 	          // The clock is re-read before each schedule, so each run-immediately target is
	 	          // its own "now plus five seconds" rather than the method's start time.
	 	          currentTime = Calendar.getInstance();
				    
				   	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
				   	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
				   	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
			   		scheduleTypeInputImmediately.put("isDefault", "true");
			   		gatheringTaskInput.put("archiveCollection","WITHOUT_ARCHIVE_DATA");
			   		if(checkForDuplicateSchedule(organizationName+" - "+mailboxPropsRunImmediatelyName))
			   		{
			   			MapiPropertiesScheduler.updateMailboxPropertiesGatheringSchedule(organizationName+" - "+mailboxPropsRunImmediatelyName, mailboxPropsRunImmediatelyName, ScheduleHandler.MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, scheduleTypeInputImmediately, gatheringTaskInput);
			   		}
			   		else
			   			MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(organizationID, organizationName+" - "+mailboxPropsRunImmediatelyName, mailboxPropsRunImmediatelyName, ScheduleHandler.MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, scheduleTypeInputImmediately, gatheringTaskInput);

			        serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, "","");
					// Log-gathering schedules are created only when the organization has servers
					// for that task.
					if(serverIDs.size() > 0){
				        dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

					       gatheringTaskInput.put("dataSources",dataSources); 
					   	   gatheringTaskInput.put("logServerIDs",serverIDs);

		 	                currentTime = Calendar.getInstance();
				   	
					   	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
					   	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
					   	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
				   		
			   		if(checkForDuplicateSchedule(organizationName+" - "+msgTrackingRunImmediatelyName)){
			   			LogScheduler.updateMsgLogGatheringSchedule(organizationName+" - "+msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
			   		}else
			       		LogScheduler.createMsgLogGatheringSchedule(organizationID, organizationName+" - "+msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}

				        serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.OWA_LOGS_GATHERING_TASK, "","");
				        if(serverIDs.size() > 0){
				        dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

					       gatheringTaskInput.put("dataSources",dataSources);
				           gatheringTaskInput.put("logServerIDs",serverIDs); 

				           currentTime = Calendar.getInstance();
				   	
					   	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
					   	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
					   	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
				   		
				   		if(checkForDuplicateSchedule(organizationName+" - "+owaRunImmediatelyName)){
				   			LogScheduler.updateOWALogGatheringSchedule(organizationName+" - "+owaRunImmediatelyName, owaRunImmediatelyName, ScheduleHandler.OWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
				   		}else
				       		LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName+" - "+owaRunImmediatelyName, owaRunImmediatelyName, ScheduleHandler.OWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
				        }

				        // Failed-OWA shares the OWA scheduler methods, told apart by
				        // FOWA_LOGS_GATHERING_TASK. It sets rangeDateType to Today, which stays
				        // until it is reset before the daily schedules.
				        String failedOwaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.fowa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
				 
					        gatheringTaskInput.put("dataSourceType","servers");

					        serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.FOWA_LOGS_GATHERING_TASK, "","");
					        
					        if(serverIDs.size() > 0){
					       
					        dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

						       gatheringTaskInput.put("dataSources",dataSources); 
						       gatheringTaskInput.put("logServerIDs",serverIDs); 
						       gatheringTaskInput.put("rangeDateType", LOG_DATE_RANGE_TODAY);
			
						       currentTime = Calendar.getInstance();
			                   	
							    scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
							   	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
							   	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
							   		
							   	if(checkForDuplicateSchedule(organizationName+" - "+failedOwaRunImmediatelyName)){
						   			LogScheduler.updateOWALogGatheringSchedule(organizationName+" - "+failedOwaRunImmediatelyName, failedOwaRunImmediatelyName, ScheduleHandler.FOWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
						   		}else
						       		LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName+" - "+failedOwaRunImmediatelyName, failedOwaRunImmediatelyName, ScheduleHandler.FOWA_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					        }
		    	 
	    	 }
	 	       
	     }
	     catch (Exception e){
	    	 e.printStackTrace();
	     }
		      
		 logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Daily Schedules...");

		 
		 // Reset because the failed-OWA run-immediately schedule above may have left Today here.
		 gatheringTaskInput.put("rangeDateType", LOG_DATE_RANGE_YESTERDAY);
		 String scheduleNamePrefix = "";
		/**
		 * Default Schedule
		 */
		 String essentialDailyName = "erp.admin.taskScheduling.essential_data_gathering_task_name - erp.admin.taskScheduling.text_daily";
		 
		 // If a daily essential schedule with this full name already exists, " - <orgID>" is
		 // appended; org 7 gives "... - 7". Outside isL3CLicense, the same suffix is reused for
		 // every later daily name without checking those names.
		 boolean isDuplicateSchedule = checkForDuplicateSchedule(organizationName+" - "+essentialDailyName);
		 
		 if(isDuplicateSchedule){
			 
			 scheduleNamePrefix = " - " + organizationID.toString();
		 }
		 
		 essentialDailyName = essentialDailyName + scheduleNamePrefix;
		 		  gatheringTaskInput.put("dataSourceType",""); 
			     gatheringTaskInput.put("dataSources","");
			     // Shared settings for the daily schedules; isInitialTask stays in the table for
			     // every later daily and hourly call.
			     scheduleTypeInputDaily.put("scheduleType", ScheduleHandler.SCHEDULE_TYPE_DAILY);
		 		 scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
		 		 scheduleTypeInputDaily.put("isInitialTask", "true");
       	
		 		 // Under isL3CLicense, only the essential and public-folder-properties daily
		 		 // schedules are made. None of the later blocks run, except the OrgScheduleInfo
		 		 // record.
		 		 if(isL3CLicense)
		 		 {
		 			AdScheduler.createDefaultGatheringSchedule(organizationID, organizationName+" - "+essentialDailyName, essentialDailyName, ScheduleHandler.ESSENTIAL_GATHERING_TASK_NAME, scheduleTypeInputDaily, gatheringTaskInput);	
		 			String PublicFolderPropsDailyName = "erp.admin.taskScheduling.public_folder_properties_task_name - erp.admin.taskScheduling.text_daily";
		 			scheduleNamePrefix = "";
					 // Public-folder properties gets its own duplicate check, so its suffix can
					 // differ from the essential schedule's.
					 isDuplicateSchedule = checkForDuplicateSchedule(organizationName+" - "+PublicFolderPropsDailyName);
					 if(isDuplicateSchedule){
						 scheduleNamePrefix = " - " + organizationID.toString();
					 }
				 
					 PublicFolderPropsDailyName = PublicFolderPropsDailyName + scheduleNamePrefix;
					 
					 
					 // min itself is advanced, placing this schedule 30 minutes after the
					 // reference time and 29 after the essential one. With min 30 it becomes 60,
					 // which means the next hour on the hour.
					 min +=30;
					 scheduleTypeInputDaily.put("scheduleMinutes", min+"");
					 MapiPropertiesScheduler.createPublicFolderPropertiesSchedule(organizationID, organizationName+" - "+PublicFolderPropsDailyName, PublicFolderPropsDailyName, ScheduleHandler.PUBLIC_FOLDER_PROPERTIES_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);
		 		 }
		 		 else
		 {
		 
		// Full daily set, staggered from the reference minute: essential +1, basic mailbox
		// permission +2, mailbox properties +10, and message tracking and OWA both +30. Only the
		// last two require at least one server.
		if(!isFromUpdateManager && !erpLimitedFeature)
		{
				 String distributionListDailyName = "erp.admin.taskScheduling.distribution_membership_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;

			  	 String mailboxPropsDailyName = "erp.admin.taskScheduling.mailbox_properties_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;
	        	 String msgTrackingDailyName =  "erp.admin.taskScheduling.message_tracking_logs_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;
	        	 String owaDailyName = "erp.admin.taskScheduling.owa_logs_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;
	        	 String basicMailboxPermission = "erp.admin.taskScheduling.basic_mailbox_permission_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;
	        	 
	        	 AdScheduler.createDefaultGatheringSchedule(organizationID, organizationName+" - "+essentialDailyName, essentialDailyName, ScheduleHandler.ESSENTIAL_GATHERING_TASK_NAME, scheduleTypeInputDaily, gatheringTaskInput);
		     
	     		 scheduleTypeInputDaily.put("scheduleMinutes", (min+2)+"");
		         scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	        	 // Permission gathering runs with the empty dataSourceType and dataSources set
	        	 // before the essential schedule.
	        	 PermissionScheduler.createPermissionGatheringSchedule(organizationID, organizationName+" - "+basicMailboxPermission, basicMailboxPermission, ScheduleHandler.BASIC_MAILBOX_PERMISSION_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);
	        	 
	             gatheringTaskInput.put("dataSourceType","servers");
		       	  scheduleTypeInputDaily.put("scheduleMinutes", (min+10)+"");
		          scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	        	 serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, "","");
		       	 dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

			       gatheringTaskInput.put("dataSources",dataSources); 
			       gatheringTaskInput.put("serverIDs",serverIDs);

			       gatheringTaskInput.put("archiveCollection","WITHOUT_ARCHIVE_DATA");
			       MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(organizationID, organizationName+" - "+mailboxPropsDailyName, mailboxPropsDailyName, ScheduleHandler.MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME, scheduleTypeInputDaily, gatheringTaskInput);

	     		 scheduleTypeInputDaily.put("scheduleMinutes", (min+30)+"");
			     scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	     		 serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, "","");
	      		 if(serverIDs.size() > 0){
		       		 dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				     gatheringTaskInput.put("dataSources",dataSources); 
				     gatheringTaskInput.put("logServerIDs",serverIDs);
		        	 LogScheduler.createMsgLogGatheringSchedule(organizationID, organizationName+" - "+msgTrackingDailyName, msgTrackingDailyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);
		      		  }
	 		       scheduleTypeInputDaily.put("scheduleMinutes", (min+30)+"");
			       scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	        	 serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.OWA_LOGS_GATHERING_TASK, "","");
	        	 if(serverIDs.size() > 0){
		        	 dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
	
				     gatheringTaskInput.put("dataSources",dataSources);
				     gatheringTaskInput.put("logServerIDs",serverIDs);
					 LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName+" - "+owaDailyName, owaDailyName, ScheduleHandler.OWA_LOGS_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);
	        	 }
			
			}
		 // The hourly failed-OWA schedule is set up whenever limited mode is off, update-manager
		 // calls included, and only when failed-OWA servers exist.
		 if(!erpLimitedFeature)	
		 {
			 String failedOwaHourlyName = "erp.admin.taskScheduling.fowa_logs_task_name - erp.admin.taskScheduling.text_hourly" + scheduleNamePrefix;
        	 serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.FOWA_LOGS_GATHERING_TASK, "","");
        	 
	        	 gatheringTaskInput.put("dataSourceType","servers");
        	
        	if(serverIDs.size() > 0){
        		
	        	 gatheringTaskInput.put("rangeDateType", LOG_DATE_RANGE_TODAY);
		       	 dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
			     gatheringTaskInput.put("dataSources",dataSources); 
			     gatheringTaskInput.put("logServerIDs",serverIDs); 
	        	 // The daily table is turned into an hourly periodic one; scheduleType changes,
	        	 // but scheduleHours and scheduleMinutes stay in it.
	        	 scheduleTypeInputDaily.put("scheduleType", ScheduleHandler.SCHEDULE_TYPE_HOURLY);
	        	 scheduleTypeInputDaily.put("timePeriod", new Long(1));
	        	 scheduleTypeInputDaily.put("unitOfTime", "Hours");
	        	 // Start delay: 1000*60*30 = 1,800,000 ms, or 30 minutes, for update-manager
	        	 // calls; otherwise 60,000 ms.
	        	 if(isFromUpdateManager)
	        		 scheduleTypeInputDaily.put("startDate", new Timestamp(System.currentTimeMillis()+1000*60*30));
	        	 else
	        		 scheduleTypeInputDaily.put("startDate", new Timestamp(System.currentTimeMillis()+1000*60));//60 Secs
		         gatheringTaskInput.put("isFromUpdateManager", Boolean.valueOf(isFromUpdateManager)); 

	        	 LogScheduler.createOWALogGatheringSchedule(organizationID, organizationName+" - "+failedOwaHourlyName, failedOwaHourlyName, ScheduleHandler.FOWA_LOGS_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);	        	
        	}
		 }}
		 
		 
		 // Limited mode without isL3CLicense: the blocks above that create the essential schedule
		 // were skipped, so it is made here along with run-immediately and daily message-tracking
		 // schedules.
		 if(erpLimitedFeature && !isL3CLicense)
		 {
		 try{	
	        	String msgTrackingRunImmediatelyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately") + " - " + organizationID.toString();
       			
	      		gatheringTaskInput.put("dataSourceType","");
	      		gatheringTaskInput.put("dataSources","");
	      		
	      		// currentTime still holds the value captured before the run-immediately block,
	      		// because that block does not run in limited mode.
	      		scheduleTypeInputImmediately.put("scheduleMonthOfYear", (currentTime.get(Calendar.MONTH)+1)+"");
		    	scheduleTypeInputImmediately.put("scheduleDateOfMonth", currentTime.get(Calendar.DATE)+"");
		    	scheduleTypeInputImmediately.put("scheduleYearOfDecade", currentTime.get(Calendar.YEAR)+"");
		    	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
		       	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
		       	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
		   		scheduleTypeInputImmediately.put("timeZone", TimeZone.getDefault().getID());
		   		scheduleTypeInputImmediately.put("scheduleType", ScheduleHandler.SCHEDULE_TYPE_RUN_IMMEDIATELY);
				
	      		gatheringTaskInput.put("dataSourceType","servers");
				   	
				   	scheduleTypeInputImmediately.put("isDefault", "true");
				   		
			        serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, "", "");
					if(serverIDs.size() > 0){
				        dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

					       gatheringTaskInput.put("dataSources",dataSources); 
					   	   gatheringTaskInput.put("logServerIDs",serverIDs);

		 	                currentTime = Calendar.getInstance();
				   	
					   	scheduleTypeInputImmediately.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
					   	scheduleTypeInputImmediately.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
					   	scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)+5));
				   		
			   		if(checkForDuplicateSchedule(organizationName+" - "+msgTrackingRunImmediatelyName)){
			   			LogScheduler.updateMsgLogGatheringSchedule(organizationName+" - "+msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
			   		}else
			       		LogScheduler.createMsgLogGatheringSchedule(organizationID, organizationName+" - "+msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputImmediately, gatheringTaskInput);
					}
					
				  	 // Reuses scheduleNamePrefix from the essential duplicate check.
				  	 String msgTrackingDailyName =  "erp.admin.taskScheduling.message_tracking_logs_task_name - erp.admin.taskScheduling.text_daily" + scheduleNamePrefix;
		        	 
		        	 gatheringTaskInput.put("dataSourceType",""); 
			         gatheringTaskInput.put("dataSources","");
			         scheduleTypeInputDaily.put("scheduleType", ScheduleHandler.SCHEDULE_TYPE_DAILY);
			       	 scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
			       	 scheduleTypeInputDaily.put("isInitialTask", "true");
	            	
			       	 AdScheduler.createDefaultGatheringSchedule(organizationID, organizationName+" - "+essentialDailyName, essentialDailyName, ScheduleHandler.ESSENTIAL_GATHERING_TASK_NAME, scheduleTypeInputDaily, gatheringTaskInput);	
	
			      		gatheringTaskInput.put("dataSourceType","servers");
			        	
			       	  // Daily message tracking starts at the reference minute plus 30. The
			       	  // essential schedule above used the value set at the start, the reference
			       	  // minute plus one.
			       	  scheduleTypeInputDaily.put("scheduleMinutes", (min+30)+"");
				      scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
			      	 serverIDs = ScheduleDataSources.getDataSourceServerIDs(organizationID, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, "","");
			      	 if(serverIDs.size() > 0){
				      		 dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);

					       gatheringTaskInput.put("dataSources",dataSources); 
					       gatheringTaskInput.put("logServerIDs",serverIDs);

			        	 LogScheduler.createMsgLogGatheringSchedule(organizationID, organizationName+" - "+msgTrackingDailyName, msgTrackingDailyName, ScheduleHandler.MESSAGE_TRACKING_LOGS_GATHERING_TASK, scheduleTypeInputDaily, gatheringTaskInput);
			      		  }
					
		 }
	catch(Exception e){
   	 e.printStackTrace();
    }
		 
	}
		// Outside update-manager calls, the first non-run-immediately Essential Data Gathering
		// schedule of this organization is stored as its default in OrgScheduleInfo.
		if(!isFromUpdateManager)
		{
		Connection connection= null;
		Statement statement = null;
		ResultSet resultSet = null;
		// records the organization's default essential data gathering schedule in OrgScheduleInfo
	    try {
	        connection = RelationalAPI.getInstance().getConnection();
	        statement = connection.createStatement();

	        // The generator supplies the database-specific literal for false, so the SQL uses the
	        // form the configured database expects.
	        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

	        resultSet = statement.executeQuery("select scheduleInfo.SCHEDULE_ID from ScheduleInfo inner join Scheduled_Task on ScheduleInfo.SCHEDULE_ID=Scheduled_Task.SCHEDULE_ID inner join TaskEngine_Task on Scheduled_Task.TASK_ID=TaskEngine_Task.TASK_ID where TaskEngine_Task.TASK_NAME='Essential Data Gathering' and ScheduleInfo.RUN_IMMEDIATELY_FLAG="+queryGenerator.getDBBooleanValue("FALSE")+" and ScheduleInfo.ORG_ID="+organizationID);
	        // Only the first matching schedule is recorded; with none, no OrgScheduleInfo row is
	        // inserted.
	        if(resultSet.next()) {
	        	Long scheduleid=resultSet.getLong(1);

	        	statement.executeUpdate("insert into OrgScheduleInfo(ORG_ID,DEFAULT_SCHEDULE_ID) values("+organizationID+","+scheduleid+")");
	        }
	        	
	    }
	    catch(Exception e) {
	        // Errors still reach the caller, after the finally block has closed the result set,
	        // statement and connection.
	        throw e;
	    }
	    finally {
	        DBUtil.safeClose(resultSet,statement,connection);
	    }
	}
		         
		         // These end messages are logged even when earlier blocks printed exceptions.
		         logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Daily Schedules...");
		         
		         
		         logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Run Immediately Schedules...");
		         
		         
		         logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method End...");
	}

    /**
     * Returns true when a Schedule row has exactly this name. Any lookup exception is printed and
     * reported as false, so callers then create a schedule instead of updating one.
     */
    public static boolean checkForDuplicateSchedule(String scheduleName){

		boolean isDuplicateSchedule = false;

		try{
            
            Criteria taskNameCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
            DataObject scheduleDO = CommonUtil.getPersistence().get("Schedule", taskNameCriteria);
            Row scheduleRow = scheduleDO.getRow("Schedule");
            
            if(scheduleRow != null)
            	isDuplicateSchedule = true;

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return isDuplicateSchedule;
	}
	
	/**
	 * Convenience form that saves the Periodic row at once.
	 */
	public static Row populatePeriodicTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {

		return populatePeriodicTableValues(scheduleID, taskName, scheduleTypeInput, true);
	}

	/**
	 * Builds a Periodic row from scheduleTypeInput: timePeriod must be a Long and unitOfTime a
	 * string, for example 1 and "Hours" for the hourly failed-OWA schedule. startDate, when
	 * present, must be a Timestamp. With isUpdateNeeded false, the row is returned unsaved for
	 * updatePeriodicTableValues.
	 */
	public static Row populatePeriodicTableValues(Long scheduleID, String taskName, Hashtable scheduleTypeInput, boolean isUpdateNeeded) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populatePeriodicTableValues Method Begin...");

		Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",scheduleID);
		periodicRow.set("TIME_PERIOD", Long.valueOf(((Long)scheduleTypeInput.get("timePeriod")).longValue()));
		periodicRow.set("UNIT_OF_TIME",(String)scheduleTypeInput.get("unitOfTime"));
		
		if(scheduleTypeInput.get("startDate") != null)
		{
			// A new Timestamp is built from the input's milliseconds, so later changes to the
			// caller's object do not reach the row.
			periodicRow.set("START_DATE", new Timestamp(((Timestamp)scheduleTypeInput.get("startDate")).getTime()));
		}		
		
		if(isUpdateNeeded)
		{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject periodicDataObject = persistence.constructDataObject();
			periodicDataObject.addRow(periodicRow);
			persistence.add(periodicDataObject);
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - populatePeriodicTableValues Method End...");
		
		return periodicRow;
	}

	/**
	 * Mirror of updateCalendarTableValues for periodic timing, changing only scheduleDO. With no
	 * Periodic row, one is built unsaved and added, the schedule's Calendar rows are removed, and
	 * the method returns early without the end log. Otherwise TIME_PERIOD and UNIT_OF_TIME are
	 * overwritten, and START_DATE changes only when startDate is supplied.
	 */
	public static void updatePeriodicTableValues(DataObject scheduleDO, Long scheduleID, String taskName, Hashtable scheduleTypeInput) throws Exception {
		
		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updatePeriodicTableValues Method Begin...");

		Row periodicRow = scheduleDO.getRow("Periodic");
		if(periodicRow == null)
		{
			periodicRow = ScheduleHandler.populatePeriodicTableValues(scheduleID, taskName, scheduleTypeInput, false);
			scheduleDO.addRow(periodicRow);
			scheduleDO.deleteRows("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			return;
		}
		else
		{

			periodicRow.set("SCHEDULE_ID",scheduleID);
			periodicRow.set("TIME_PERIOD", Long.valueOf(((Long)scheduleTypeInput.get("timePeriod")).longValue()));
			periodicRow.set("UNIT_OF_TIME",(String)scheduleTypeInput.get("unitOfTime"));
			
			if(scheduleTypeInput.get("startDate") != null)
			{
				periodicRow.set("START_DATE", new Timestamp(((Timestamp)scheduleTypeInput.get("startDate")).getTime()));
			}
			scheduleDO.updateRow(periodicRow);
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " Task - " + taskName + " - updatePeriodicTableValues Method End...");
	}
}
