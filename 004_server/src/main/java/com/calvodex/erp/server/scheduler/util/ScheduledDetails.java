/*
 * Turns stored task-scheduling rows into display data and form data for scheduled gathering tasks,
 * and works out the time window that a log gathering run covers. getScheduleDetails reads one
 * schedule's Schedule, Scheduled_Task, TaskEngine_Task, Calendar or Periodic, ScheduleInfo,
 * credential and task-specific rows into a HashMap, then adds data-source text from three helpers
 * at the end. getSchedulesList builds one summary Hashtable per schedule and removes schedules
 * that have no Scheduled_Task row through the Scheduler. The only shared state is a list of
 * waiting schedule ids on a lazily built singleton. updateWaitingTasks adds ids, removeIfWaiting
 * drops them, and getSchedulesList reports any listed id as PROCESSING.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.taskalert.TaskAlertUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method but the waiting-id accessors is static; the instance exists only to own
 * waitingTaskIds, reached through getInstance.
 */
public class ScheduledDetails {
	
	/**
	 * Created on the first getInstance call under the class lock and never replaced afterwards.
	 */
	private static ScheduledDetails scheduledDetailsHandler = null;
	/**
	 * Schedule ids marked as waiting to run. A copy-on-write list lets getSchedulesList call
	 * contains while updateWaitingTasks or removeIfWaiting change it from another thread, without
	 * ConcurrentModificationException.
	 */
	private List<Long> waitingTaskIds = new CopyOnWriteArrayList<Long>();
	
	/**
	 * Every call takes the class lock, not only the first. The static synchronized methods below
	 * hold that same lock, and their nested calls here simply re-enter it.
	 */
	public static ScheduledDetails getInstance(){
       synchronized(ScheduledDetails.class){
           if( scheduledDetailsHandler == null ){
        	  scheduledDetailsHandler = new ScheduledDetails();
           }
        }
		return scheduledDetailsHandler;
    }
	
	/**
	 * Returns the live list, not a snapshot, so a caller's add or remove changes the shared state
	 * directly.
	 */
	public List<Long> getWaitingTaskIds(){
		return waitingTaskIds;
	}
	
	/**
	 * A null id is ignored. There is no duplicate check here; updateWaitingTasks does its own
	 * contains test before calling this.
	 */
	public void addWaitingTaskIds(Long value){
		if(value != null)
		waitingTaskIds.add(value);
	}
	
	/**
	 * The Long argument selects List.remove(Object), not remove(int), so this matches by value and
	 * drops only the first equal id. An id that is absent leaves the list unchanged.
	 */
	public void removeWaitingTaskIds(Long value){
		if(value != null)
		waitingTaskIds.remove(value);
	}
	
	/**
	 * Reads a Calendar-style schedule row and writes hours, minutes, a localized description
	 * (SCHEDULER) and a type keyword (SCHEDULER_TYPE) into the given JSON object. For one-time
	 * schedules it also writes the date fields and may set showEditButton to false.
	 */
	public static void getScheduleTimeDetails(Row row, JSONObject scheduleDetails) throws DataAccessException
	{
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		// TIME_OF_DAY holds seconds since midnight. For example, 49500 gives 49500/60 = 825
		// minutes, so hours = 825/60 = 13 and minutes = 825%60 = 45.
		Long timeOfDay								= (Long) row.get("TIME_OF_DAY");
		String scheduleType							= null;
		Integer hours								= new Integer(new Long(timeOfDay.longValue() / 60 /60).intValue());
		Integer minutes								= new Integer(new Long(timeOfDay.longValue() / 60 % 60).intValue());
		// The calendar starts at the current moment, so the daily and weekly text shows today's
		// date part with only the hour and minute replaced. Seconds are left as they are, but none
		// of the formats shows them.
		Calendar scheduleDate						= Calendar.getInstance();
		String scheduleTime							= (String) row.get("REPEAT_FREQUENCY");
		Integer skipFrequency						= (Integer) row.get("SKIP_FREQUENCY");
		// This type is a default that later branches may overwrite. A "Daily" row with a skip
		// above zero matches no branch below, so it keeps this type and SCHEDULER keeps the raw
		// REPEAT_FREQUENCY text.
		if(skipFrequency.intValue() > 0 )
		{
			scheduleType	= "Repeat For Every N Days";
		}
		// The "[z]" part prints the JVM default zone, because the formatter is never given another
		// zone.
		SimpleDateFormat dateformatter				= new SimpleDateFormat("HH:mm [z]");
		scheduleDetails.put("hours", hours.toString());
		scheduleDetails.put("minutes", minutes.toString());
		scheduleDate.set(Calendar.HOUR_OF_DAY, hours.intValue());
		scheduleDate.set(Calendar.MINUTE, minutes.intValue());
		// A one-time schedule is stored as REPEAT_FREQUENCY "None" with no positive skip.
		if(scheduleTime.equalsIgnoreCase("None") && skipFrequency.intValue() <= 0 )
		{
			// Looks only for audit rows still in PROCESSING. Finding one hides the edit button;
			// finding none leaves showEditButton as the caller set it.
			Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL );
			Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"),new String("PROCESSING"), QueryConstants.EQUAL);
			DataObject scheduleAuditDataObject = CommonUtil.getPersistence().get("Schedule_Audit",crit.and(crit1) );
			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			if(scheduleAuditRows.hasNext())
			{
				scheduleDetails.put("showEditButton", false);
			}
			dateformatter			= new SimpleDateFormat("yyyy-MM-dd HH:mm [z]");
			// MONTH_OF_YEAR goes straight into Calendar.MONTH, so the stored month is zero-based
			// (0 is January). getScheduleDetails and getSchedulesList add one before showing it.
			// The raw zero-based value is what goes into monthOfYear below.
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDate.set(Calendar.MONTH, Integer.parseInt(row.get("MONTH_OF_YEAR").toString()));
			scheduleDate.set(Calendar.YEAR, Integer.parseInt(row.get("YEAR_OF_DECADE").toString()));
			scheduleDetails.put("dateOfMonth", row.get("DATE_OF_MONTH").toString());
			scheduleDetails.put("monthOfYear", row.get("MONTH_OF_YEAR").toString());
			scheduleDetails.put("yearOfDecade", row.get("YEAR_OF_DECADE").toString());
			// The keyword here is "OnlyOnce" with no space, while getScheduleDetails and
			// getSchedulesList use "Only Once". Code that compares SCHEDULER_TYPE must use this
			// spelling.
			scheduleType = "OnlyOnce";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_only_once_on")+" "+ dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Daily") && skipFrequency.intValue() == 0 )
		{
			scheduleType = "Daily";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_daily")+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
		}
		else if (scheduleTime.equalsIgnoreCase("Weekly"))
		{
			// Localized day names indexed from Sunday. DAY_OF_WEEK 1 to 7 maps to index 0 to 6, so
			// a stored 2 picks monday_text.
			String[] dayValues	= {resourceBundle.getString("erp.admin.taskScheduling.sunday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.monday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.tuesday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.wednesday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.thursday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.friday_text"), 
					resourceBundle.getString("erp.admin.taskScheduling.saturday_text")};
			Integer dayOfWeekInteger	= (Integer) row.get("DAY_OF_WEEK");
			String dayOfWeek = new String();
			// A DAY_OF_WEEK of zero or less leaves the day name empty, so the text reads with a
			// blank where the day would be.
			if(dayOfWeekInteger.intValue() > 0)
			{
				dayOfWeek		= dayValues[dayOfWeekInteger.intValue() - 1];
			}
			scheduleType = "Weekly";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_weekly_on")+" "+dayOfWeek+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
			// Written as a string; getScheduleDetails puts the same value in as an Integer.
			scheduleDetails.put("dayOfWeek", row.get("DAY_OF_WEEK").toString());
		}
		else if(scheduleTime.equalsIgnoreCase("Monthly"))
		{
			scheduleType = "Monthly";
			// "dd" prints the day as two digits, e.g. 5 becomes "05". Only the date is changed,
			// and the calendar is lenient by default, so a day past the end of the current month
			// rolls forward into the next month before it is formatted.
			SimpleDateFormat monthDateformatter = new SimpleDateFormat("dd");
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDetails.put("dateOfMonth", row.get("DATE_OF_MONTH").toString());
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_monthly_on_day")+" "+monthDateformatter.format(scheduleDate.getTime())+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
		}
		// If no branch matched, SCHEDULER holds the raw REPEAT_FREQUENCY and scheduleType may
		// still be null. Putting null into a JSONObject removes the key rather than storing null.
		scheduleDetails.put("SCHEDULER", scheduleTime);
		scheduleDetails.put("SCHEDULER_TYPE", scheduleType);
	}
	/**
	 * Collects everything an edit form needs for one schedule into a HashMap. The Schedule,
	 * Scheduled_Task, TaskEngine_Task, a Calendar or Periodic row, and ScheduleInfo must all
	 * exist; otherwise a localized "no schedule present" exception is thrown. Any exception is
	 * printed and rethrown to the caller.
	 */
	public static HashMap getScheduleDetails(Long scheduleID) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getScheduleDetails Method Begin...");
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" ScheduleID : "+scheduleID.toString());
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// Looks up the persistence bean by name on each call; the result is not cached.
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			String taskName = new String();
			HashMap scheduleDetails = new HashMap();
			DataObject scheduleDataObject = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduleDataObject.size("Schedule") <= 0)
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			Row row = scheduleDataObject.getFirstRow("Schedule");
			scheduleDetails.put("scheduleID", scheduleID.toString());
			// Names and descriptions are stored as resource keys, possibly several joined by "-",
			// and getString turns them into localized text.
			scheduleDetails.put("scheduleName", getString(rb, (String)row.get("SCHEDULE_NAME")));
			scheduleDetails.put("scheduleDescription", getString(rb, (String) row.get("DESCRIPTION")));
			// Defaults to editable. The run-immediately and one-time audit checks further down may
			// turn it off.
			scheduleDetails.put("showEditButton", true);

			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduledTaskDataObject.size("Scheduled_Task") <= 0)
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			// Only the first Scheduled_Task row is used; its TASK_ID leads to the task row that
			// holds the name.
			Row taskRow		= scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			Long taskID 	= (Long)taskRow.get("TASK_ID");
			DataObject taskDataObject	= persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
			if(taskDataObject.size("TaskEngine_Task") <= 0)
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			taskRow 			= taskDataObject.getFirstRow("TaskEngine_Task");
			taskName		= (String)taskRow.get("TASK_NAME");
			scheduleDetails.put("taskName", taskName);

			// Recognised task names get a localized taskNameValue. Any other name gets no
			// taskNameValue key, but taskName itself is still set.
			if(taskName != null)
			{
                if(taskName.equalsIgnoreCase("Essential Data Gathering"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Distribution List Membership"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Mailbox Content"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Public Folder Properties"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Public Folder Content"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
                }
                else if(taskName.equalsIgnoreCase("OWA Logs"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Mailbox Permission"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Distribution Group Permission"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.distribution_group_permission_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Failed OWA Logs"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));
                }
                else if(taskName.equalsIgnoreCase("Basic Mailbox Permission"))
                {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.basic_mailbox_permission_task_name"));
                }
			}
			// Both tables are queried up front. A Calendar row takes precedence over a Periodic
			// row when both exist.
			DataObject calendarDataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			DataObject periodicDataObject = persistence.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(calendarDataObject.size("Calendar") > 0)
			{
				Row calendarRow			= calendarDataObject.getFirstRow("Calendar");
				Long timeOfDay 		= (Long) calendarRow.get("TIME_OF_DAY");
				// Same seconds-to-clock split as getScheduleTimeDetails, but here hours and
				// minutes are stored as Integers, not strings.
				Integer hours 		= new Integer(new Long(timeOfDay.longValue() / 60 /60).intValue());
				Integer minutes		= new Integer(new Long(timeOfDay.longValue() / 60 % 60).intValue());
				scheduleDetails.put("hours", hours);
				scheduleDetails.put("minutes", minutes);
				String scheduleType 					= (String)calendarRow.get("REPEAT_FREQUENCY");
				Integer skipFrequency					= (Integer) calendarRow.get("SKIP_FREQUENCY");
				if(scheduleType.equalsIgnoreCase("None") && skipFrequency.intValue() <= 0 )
				{
					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",
							new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					Iterator<Row> scheduleInformationRows	= scheduleInformationDataObject.getRows("ScheduleInfo");
					// RUN_IMMEDIATELY_FLAG comes from the first ScheduleInfo row only. If there is
					// no row, the schedule counts as not run-immediately.
					Boolean runImmediatelyFlag				= false;
					if(scheduleInformationRows.hasNext())
					{
						Row tempRow = scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}
					// A "None" schedule flagged run-immediately is shown as such and cannot be
					// edited.
					if(runImmediatelyFlag)
					{
						scheduleType = "Run Immediately";
						scheduleDetails.put("showEditButton", false);
					}
					else
					{
						// Unlike getScheduleTimeDetails, this check matches any audit row,
						// whatever its status. A one-time schedule that has run even once becomes
						// non-editable.
						DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",
								new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), calendarRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
						Iterator<Row> scheduleAuditRows	= scheduleAuditDataObject.getRows("Schedule_Audit");
						if(scheduleAuditRows.hasNext())
						{
							scheduleDetails.put("showEditButton", false);
						}
						scheduleType	= "Only Once";
						scheduleDetails.put("dateOfMonth", (Integer) calendarRow.get("DATE_OF_MONTH"));
						// The stored month is zero-based, so one is added for the form; a stored 0
						// appears as 1.
						scheduleDetails.put("monthOfYear", new Integer(((Integer)calendarRow.get("MONTH_OF_YEAR")).intValue() + 1));
						scheduleDetails.put("yearOfDecade", (Integer)calendarRow.get("YEAR_OF_DECADE"));
					}
				}
				else if(scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue() > 0)
				{
					scheduleType	= "Repeat For Every N Days";
					// The form value is the stored skip plus one; a stored 2 is shown as 3.
					scheduleDetails.put("skipFrequency", skipFrequency.intValue() + 1);
				}
				else if(scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue() == 0)
				{
					scheduleType	= "Daily";
				}				
				else if(scheduleType.equalsIgnoreCase("Weekly"))
				{
					scheduleType				= "Weekly";
					scheduleDetails.put("dayOfWeek", (Integer) calendarRow.get("DAY_OF_WEEK"));
				}
				else if(scheduleType.equalsIgnoreCase("Monthly"))
				{
					scheduleType				= "Monthly";
					scheduleDetails.put("dateOfMonth", (Integer) calendarRow.get("DATE_OF_MONTH"));
				}
				scheduleDetails.put("scheduleType", scheduleType);
				scheduleDetails.put("timeZone", (String)calendarRow.get("TZ"));
			}
			else if(periodicDataObject.size("Periodic") > 0)
			{
				// For periodic schedules TIME_PERIOD is always placed under "hours", whatever
				// UNIT_OF_TIME says, and the unit itself becomes the type. Since skipFrequency is
				// fixed at 0, the check below depends only on the unit being "Hours", which is
				// renamed "Hourly". The date fields get -1 as placeholders, and the time zone is
				// the JVM default.
				Row periodicRow	= periodicDataObject.getRow("Periodic");
                String scheduleType = new String("");
                Integer hours = Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
                Integer minutes = Integer.valueOf(0);
                String repeatFrequency = (String)periodicRow.get("UNIT_OF_TIME");
                Integer skipFrequency = Integer.valueOf(0);
                Integer yearOfDecade = Integer.valueOf(-1);
                Integer monthOfYear = Integer.valueOf(-1);
                Integer dateOfMonth = Integer.valueOf(-1);
                Integer dayOfWeek = Integer.valueOf(-1);
                scheduleType = repeatFrequency;
                if((repeatFrequency.equalsIgnoreCase("Hours")) && (skipFrequency.intValue() == 0))
                {
                        scheduleType = "Hourly";
                }
                scheduleDetails.put("scheduleType", scheduleType);
                scheduleDetails.put("hours", hours);
                scheduleDetails.put("minutes", minutes);
                scheduleDetails.put("skipFrequency", skipFrequency);
                scheduleDetails.put("yearOfDecade", yearOfDecade);
                scheduleDetails.put("monthOfYear", monthOfYear);
                scheduleDetails.put("dateOfMonth", dateOfMonth);
                scheduleDetails.put("dayOfWeek", dayOfWeek);
                scheduleDetails.put("timeZone", TimeZone.getDefault().getID());

			}
			else
			{
				// Neither a Calendar nor a Periodic row exists for this schedule.
				throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}			

			// ScheduleInfo is required. Its first row supplies the credential id, the organization
			// id and the default-credentials flag.
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduleCredentialDataObject.size("ScheduleInfo") <= 0)
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));	
			}
			Row credentialRow				= scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			Long credentialID		= (Long)credentialRow.get("CREDENTIAL_ID");
			DataObject organizationsDataObject	= persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), credentialRow.get("ORG_ID"), QueryConstants.EQUAL));
			Row orgRow = organizationsDataObject.getFirstRow("Organizations");
			scheduleDetails.put("defaultCredentialsUsedFlag", credentialRow.get("DEFAULT_CREDENTIALS_USED"));
			DataObject credentialsDataObject	= persistence.get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
			// Credentials are optional. When no CREDENTIALS row matches, the userName, password
			// and domainName keys are simply absent. The credentialRow variable is reused here for
			// the CREDENTIALS row.
			if(credentialsDataObject.size("CREDENTIALS") > 0)
			{
				credentialRow		= credentialsDataObject.getFirstRow("CREDENTIALS");
				scheduleDetails.put("userName", (String)credentialRow.get("USER_NAME"));
				scheduleDetails.put("password", (String)credentialRow.get("PASSWORD"));
				scheduleDetails.put("domainName", credentialRow.get("DOMAIN_NAME"));
			}
			scheduleDetails.put("organizationName", orgRow.get("ORG_NAME"));
			scheduleDetails.put("organizationID", orgRow.get("ORG_ID"));

			// Only the three log tasks carry a GatheringPeriod. RANGE_DATE_TYPE is "Customize",
			// "Yesterday" or "Today"; any other value is treated as a day count and returned raw
			// in lastNDaysRange. Custom dates come out through java.sql.Date.toString, i.e.
			// yyyy-mm-dd.
			if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs"))
			{
				DataObject logGatheringPeriodDataObject	= persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
				if(logGatheringPeriodDataObject.size("GatheringPeriod") > 0){
					Row gatheringPeriodRow = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
					if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Customize")){
						scheduleDetails.put("rangeDateType", "Customize");
						scheduleDetails.put("customRangeDateFrom", ((Date) gatheringPeriodRow.get("FROM_DATE")).toString());
						scheduleDetails.put("customRangeDateTo", ((Date) gatheringPeriodRow.get("TO_DATE")).toString());
					}else if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Yesterday")){
						scheduleDetails.put("rangeDateType", "Yesterday");
					}else if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Today")){
						scheduleDetails.put("rangeDateType", "Today");
					}else{
						scheduleDetails.put("rangeDateType", "Last N Days");
						scheduleDetails.put("lastNDaysRange", ((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")));
					}
				}
			}
			// The archive choice is stored in SystemParams under "<scheduleID>_ARCHIVE_STATE"; for
			// schedule 301 the key is "301_ARCHIVE_STATE". With no such row the value defaults to
			// WITHOUT_ARCHIVE_DATA.
			if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), scheduleID+"_ARCHIVE_STATE", QueryConstants.EQUAL);
				DataObject archiveCollectionDao = CommonUtil.getPersistence().get("SystemParams", criteria);

				String archiveValue = "WITHOUT_ARCHIVE_DATA";
				if(archiveCollectionDao.size("SystemParams")>0){
					Row archive = archiveCollectionDao.getRow("SystemParams");
					archiveValue = (String)archive.get("PARAM_VALUE");
				}
				scheduleDetails.put("archiveCollection", archiveValue);
			}
			// "Attachment File Size" rows go to their own two keys, and if there are several, the
			// last one read wins. Every other filter becomes a map of name, relation and value in
			// contentFilterList. With no ContentKeywords rows neither key is set.
			if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")){
				DataObject contentGatheringDataObject	= persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
				if(contentGatheringDataObject.size("ContentKeywords")>0){
					ArrayList filterList		  = new ArrayList();
					Iterator<Row> it = contentGatheringDataObject.getRows("ContentKeywords");
					while(it.hasNext())
					{
						Row keywordRow = it.next();
						String filterName = (String)keywordRow.get("FILTER_NAME");
						if(filterName.equalsIgnoreCase("Attachment File Size")){
							scheduleDetails.put("attachmentFileSizeRelation", keywordRow.get("FILTER_RELATION"));
							scheduleDetails.put("attachmentFileSize", keywordRow.get("FILTER_VALUE"));
						}else{
							HashMap map = new HashMap();
							map.put("filterName", filterName);
							map.put("filterRelation", keywordRow.get("FILTER_RELATION"));
							map.put("filterValue", keywordRow.get("FILTER_VALUE"));
							filterList.add(map);
						}
					}
					scheduleDetails.put("contentFilterList", filterList);
				}
			}
			
			// enabledActions is a comma-and-space joined list of the display names of actions that
			// have at least one enabled filter. The inner break stops at the first enabled filter,
			// so each action is named once. For example, actions A (one enabled filter) and B
			// (none) give "A".
			if(taskName.equalsIgnoreCase("Message Tracking Logs"))
			{	
				JSONObject actionThresoldValues=TaskAlertUtil.getActionThresoldValues(scheduleID,"Message Tracking Logs");
				boolean isAdvEnabled=actionThresoldValues.getBoolean("IS_THRESOLD_ENABLED");
				if(isAdvEnabled){
					scheduleDetails.put("thresoldEnabledStatus", true);
					String enabledActions="";
					JSONArray actionArray=actionThresoldValues.getJSONArray("ACTION_ARRAY");
					for(int i=0;i<actionArray.length();i++){
						JSONObject actionObj=actionArray.getJSONObject(i);
						JSONArray filterArray=actionObj.getJSONArray("FILTERS");
						for(int j=0;j<filterArray.length();j++){
							JSONObject filterObj=filterArray.getJSONObject(j);
							JSONObject thresoldParams=filterObj.getJSONObject("THRESOLD_PARAMS");
							boolean isEnabled=thresoldParams.getBoolean("IS_ENABLED");
							if(isEnabled){
								if(!enabledActions.equalsIgnoreCase("")){
									enabledActions=enabledActions+", "+actionObj.getString("ACTION_DISP_NAME");									
								}else{
									enabledActions=actionObj.getString("ACTION_DISP_NAME");									
								}
								break;
							}
						}			
					}
					scheduleDetails.put("enabledActions", enabledActions);
				}else{
					scheduleDetails.put("thresoldEnabledStatus", false);
				}
			}
			// Each helper runs its own query on DataSources for this schedule;
			// getDataSourcesNamesString returns an empty string rather than throwing when its own
			// query fails.
			scheduleDetails.put("dataSourceType",getDataSourceType(scheduleID));
			scheduleDetails.put("dataSources",getDataSourcesString(scheduleID));
			scheduleDetails.put("dataSourcesNames",getDataSourcesNamesString(scheduleID));
			// The password is kept out of the log
			HashMap loggedDetails = new HashMap(scheduleDetails);
			loggedDetails.remove("password");
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleDetails : "+loggedDetails);
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getScheduleDetails Method End...");
			// Last check that the core keys are present. getString returns its input unchanged
			// when it cannot localize it, so a null DESCRIPTION stays null here and makes this
			// check throw.
			if(scheduleDetails.get("scheduleName") == null || scheduleDetails.get("scheduleID") == null
					|| scheduleDetails.get("scheduleDescription") == null || scheduleDetails.get("taskName") == null
					|| scheduleDetails.get("scheduleType") == null || scheduleDetails.get("organizationName") == null || scheduleDetails.get("organizationID") == null)
			{
				throw new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
			}
			return scheduleDetails;
		}
		catch(Exception e)
		{
			// Printed and then rethrown, so callers still receive the original exception.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Schedules of every organisation.
	 */
	public static ArrayList<Hashtable> getSchedulesList()
	{
		return getSchedulesList(null);
	}

	/**
	 * Builds one summary Hashtable per schedule, optionally limited to one organization. The inner
	 * join with ScheduleInfo leaves out schedules that have no ScheduleInfo row. A failure on one
	 * schedule is printed and that schedule is left out; a failure outside the loop is printed and
	 * returns what was built so far. The method itself never throws.
	 */
	public static ArrayList<Hashtable> getSchedulesList(Long orgId)
	{
		ArrayList<Hashtable> scheduleDetailsList	= new ArrayList<Hashtable>();
		try
		{
			Persistence persistence	= (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// Default schedule ids of every organization, read with no criteria. They mark default
			// "Essential Data Gathering" schedules as showOnlyEdit.
			DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria)null);
			ArrayList<Long> defaultScheduleIDs = new ArrayList<Long>();
			if(orgScheduleInfoDO.size("OrgScheduleInfo") > 0)
			{
				Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
				while(rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					defaultScheduleIDs.add((Long)row.get("DEFAULT_SCHEDULE_ID"));
				}
			}


			SelectQuery selectQuery 					= new SelectQueryImpl(Table.getTable("Schedule"));
			Column scheduleIdColumn = Column.getColumn("Schedule", "SCHEDULE_ID");
			Column scheduleNameColumn = Column.getColumn("Schedule", "SCHEDULE_NAME");
			Column descriptionColumn = Column.getColumn("Schedule", "DESCRIPTION");
			List<Column> colsList 						= new ArrayList<Column>();
			colsList.add(scheduleIdColumn);
			colsList.add(scheduleNameColumn);
			colsList.add(descriptionColumn);
			selectQuery.addSelectColumns(colsList);
			SortColumn sortColumn    					= new SortColumn("Schedule", "SCHEDULE_ID", false);
			selectQuery.addSortColumn(sortColumn);

			Criteria scheduleInfoJoinCriteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),QueryConstants.EQUAL);
			Join scheduleInfoJoin = new Join("Schedule","ScheduleInfo",scheduleInfoJoinCriteria,Join.INNER_JOIN);
			selectQuery.addJoin(scheduleInfoJoin);
			// With a null orgId no criteria is set, so schedules of all organizations are
			// returned.
			if(orgId != null) {
				Criteria orgCriteria = new Criteria(Column.getColumn("ScheduleInfo","ORG_ID"),orgId,QueryConstants.EQUAL);
				selectQuery.setCriteria(orgCriteria);
			}
			DataObject scheduleDataObject = persistence.get(selectQuery);
			Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");
			while(scheduleRowIterator.hasNext())
			{
				try
				{
					Row row = scheduleRowIterator.next();
					Long scheduleId			    = (Long) row.get("SCHEDULE_ID");		
					DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					Iterator<Row> scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");
					// Listing has a side effect. A schedule with no Scheduled_Task row is removed
					// through the Scheduler, not merely skipped.
					if(!scheduleTaskRows.hasNext())
					{
						scheduler.removeSchedule((Long) row.get("SCHEDULE_ID"));
						ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" Removing The Schedule As It Is No Longer Running. Schedule ID : "+row.get("SCHEDULE_ID"));
						continue;	
					}
					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					Iterator<Row> scheduleInformationRows	= scheduleInformationDataObject.getRows("ScheduleInfo");
					// Taken from the first ScheduleInfo row only, and defaults to false when there
					// is none.
					Boolean runImmediatelyFlag				= false;
					if(scheduleInformationRows.hasNext())
					{
						Row tempRow = scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}
					Hashtable scheduleDetails   = new Hashtable();
					scheduleDetails.put("scheduleID", row.get("SCHEDULE_ID"));
					scheduleDetails.put("scheduleName", getString(rb, (String) row.get("SCHEDULE_NAME")));
					scheduleDetails.put("scheduleDescription", getString(rb, (String) row.get("DESCRIPTION")));
					// Defaults to false; only default "Essential Data Gathering" schedules switch
					// it on below.
					scheduleDetails.put("showOnlyEdit", false);

					// Only the first Scheduled_Task row is used, as in getScheduleDetails.
					Row scheduledTaskRow		= scheduleTaskRows.next();
					Long taskID 	= (Long) scheduledTaskRow.get("TASK_ID");
					DataObject taskDataObject	= persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
					Iterator<Row> taskRows		= taskDataObject.getRows("TaskEngine_Task");
					// If the TaskEngine_Task row is missing, the schedule is still listed, but
					// without taskName, status or troubleshooting keys.
					if(taskRows.hasNext())
					{
						Row taskRow				= taskRows.next();
						String taskName			= (String) taskRow.get("TASK_NAME");
						// Internal tasks, and under a server based license the unsupported gathering tasks, are not listed
						if(taskName.equalsIgnoreCase("Cleanup Task") || taskName.equalsIgnoreCase("ADUsersGathering Task") || taskName.equalsIgnoreCase("archive-task1") || taskName.equalsIgnoreCase("ReportScheduling") || taskName.equalsIgnoreCase("synchronizerTask") || taskName.equalsIgnoreCase("logClearanceTask") || taskName.equalsIgnoreCase("FWBackupTask") || taskName.equalsIgnoreCase("ERP WeeklyScheduler")
								|| (LicenseUtil.isErpServerBasedLicense() && taskName != null && !taskName.equalsIgnoreCase("Essential Data Gathering") && !taskName.equalsIgnoreCase("Message Tracking Logs") && !taskName.equalsIgnoreCase("Public Folder Properties") && !taskName.equalsIgnoreCase("Distribution List Membership")))
						{
							continue;
						}
						if(taskName != null)
						{
                            if(taskName.equalsIgnoreCase("Essential Data Gathering"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
                                // Each task category gets a relative troubleshooting page path;
                                // the integration step below may turn it into an absolute address.
                                scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
                                if(defaultScheduleIDs.contains(((Long) row.get("SCHEDULE_ID"))))
                                {
                                	scheduleDetails.put("showOnlyEdit", true);
                                }
                            }
                            else if(taskName.equalsIgnoreCase("Distribution List Membership"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
                                scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
                            }
                            else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
                            }
                            else if(taskName.equalsIgnoreCase("Mailbox Content"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
                            }
                            else if(taskName.equalsIgnoreCase("Public Folder Properties"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
                            }
                            else if(taskName.equalsIgnoreCase("Public Folder Content"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
                            }
                            else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
                                scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
                            }
                            else if(taskName.equalsIgnoreCase("OWA Logs"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
                            }
                            else if(taskName.equalsIgnoreCase("Mailbox Permission"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
								scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
                            }
                            else if(taskName.equalsIgnoreCase("Distribution Group Permission"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_group_permission_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
                            }
                            else if(taskName.equalsIgnoreCase("Failed OWA Logs"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
                            }
                            else if(taskName.equalsIgnoreCase("Basic Mailbox Permission"))
                            {
                                scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.basic_mailbox_permission_task_name"));
						        scheduleDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
                            }
							else
							{
								// A task name outside the known list is not listed at all.
								continue;
							}
							
							String absURL = null;
							// When integrated with another product, the relative path is prefixed
							// with that product URL's protocol, host and port; the URL's own path
							// is dropped and replaced by the troubleshooting path.
							if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated())
							{ 
								absURL = com.calvodex.ads.fw.util.CommonUtil.getProductURL(com.calvodex.ads.fw.util.CommonUtil.getProductId()); 
								if(absURL != null && !scheduleDetails.get("troubleShootURL").toString().equalsIgnoreCase("")){
									String tsURL = (String)scheduleDetails.get("troubleShootURL");
									URL url=new URL(absURL);
									scheduleDetails.put("troubleShootURL", url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+tsURL);
								}
							}
							// Audit rows for this schedule ordered on SCHEDULE_START_TIME. Only
							// the first row read supplies taskStatus and taskStatusMessage. With
							// no rows both stay empty strings.
							SelectQuery sql = new SelectQueryImpl(new Table("Schedule_Audit"));
							sql.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID")); 
							sql.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_INPUT_ID"));
							sql.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME")); 
							sql.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"));
							sql.addSelectColumn(Column.getColumn("Schedule_Audit", "STATUS_MESSAGE"));

							Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
							SortColumn sort = new SortColumn("Schedule_Audit", "SCHEDULE_START_TIME", false);
							sql.setCriteria(criteria); 
							sql.addSortColumn(sort);

							DataObject taskDataObjectStatus = persistence.get(sql);
							Iterator<Row> taskStatusRows		= taskDataObjectStatus.getRows("Schedule_Audit");
							String taskStatus				= "";
							String taskStatusmessage		= "";
							String tempStatusmessage		= "";
							if(taskStatusRows.hasNext())
							{
								Row statusRow = taskStatusRows.next();
								taskStatus = (String)statusRow.get("TASK_EXECUTION_STATUS");
								tempStatusmessage = (String)statusRow.get("STATUS_MESSAGE");
								// A missing or empty message becomes the localized "gathering
								// failed" text plus a trailing space. Any other message is
								// HTML-escaped before it goes to the page.
								if(tempStatusmessage == null || tempStatusmessage.isEmpty()){
									taskStatusmessage = rb.getString("erp.admin.taskScheduling.gathering_failed_text")+" ";
								}else{
									taskStatusmessage = CommonUtil.htmlEscape(tempStatusmessage);
								}
							}

							// Status is forced to PROCESSING when any audit row's status contains
							// "PROCESSING", or when updateWaitingTasks has put this id in the
							// waiting list and removeIfWaiting has not yet taken it out.
							Criteria taskStatusCriteria = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
							taskStatusCriteria = taskStatusCriteria.and(new Criteria(Column.getColumn("Schedule_Audit","TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.CONTAINS));
							DataObject taskStatusDO = persistence.get("Schedule_Audit",taskStatusCriteria);
							if(taskStatusDO.size("Schedule_Audit") > 0 || ScheduledDetails.getInstance().getWaitingTaskIds().contains(scheduleId)) {
								taskStatus = "PROCESSING";
							}
							
							// Configuration is offered only while the schedule is not PROCESSING;
							// the one-time and run-immediately cases below may also turn it off.
							scheduleDetails.put("showConfigOption", !taskStatus.equalsIgnoreCase("PROCESSING"));
							scheduleDetails.put("taskStatus", taskStatus);
							scheduleDetails.put("taskStatusMessage", taskStatusmessage);
						}
					}

					// Calendar rows take precedence over Periodic rows. A schedule with neither is
					// skipped and not listed.
					DataObject calendarDataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					Iterator<Row> caledarRows		= calendarDataObject.getRows("Calendar");
					DataObject periodicDataObject	= persistence.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					Iterator<Row> periodicRows		= periodicDataObject.getRows("Periodic");
					if(caledarRows.hasNext())
					{
						Row calendarRow					= caledarRows.next();
                        String scheduleType = new String("");
                        Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
                        // TIME_OF_DAY is seconds since midnight; 49500 gives 13 hours and 45
                        // minutes.
                        Integer hours = new Integer(new Long(timeOfDay.longValue() / 60L / 60L).intValue());
                        Integer minutes = new Integer(new Long(timeOfDay.longValue() / 60L % 60L).intValue());
                        String repeatFrequency = (String)calendarRow.get("REPEAT_FREQUENCY");
                        Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");
                        Integer yearOfDecade = (Integer)calendarRow.get("YEAR_OF_DECADE");
                        // The stored month is zero-based, so the list shows it plus one.
                        Integer monthOfYear = Integer.valueOf(((Integer)calendarRow.get("MONTH_OF_YEAR")).intValue() + 1);
                        Integer dateOfMonth = (Integer)calendarRow.get("DATE_OF_MONTH");
                        String[] dayValues = { 
                        				rb.getString("erp.admin.taskScheduling.sunday_text"), 
                        				rb.getString("erp.admin.taskScheduling.monday_text"), 
                        				rb.getString("erp.admin.taskScheduling.tuesday_text"), 
                        				rb.getString("erp.admin.taskScheduling.wednesday_text"), 
                        				rb.getString("erp.admin.taskScheduling.thursday_text"), 
                        				rb.getString("erp.admin.taskScheduling.friday_text"), 
                        				rb.getString("erp.admin.taskScheduling.saturday_text") };
                        Integer dayOfWeekInteger = (Integer)calendarRow.get("DAY_OF_WEEK");
                        String dayOfWeek = new String();
                        // DAY_OF_WEEK 1 to 7 picks Sunday to Saturday from dayValues; zero or less
                        // gives an empty name.
                        if(dayOfWeekInteger > 0)
                        {
                        	dayOfWeek = dayValues[(dayOfWeekInteger-1)];
                        }
                        scheduleType = repeatFrequency;
                        // A "None" schedule that is not run-immediately is one-time. Any audit row
                        // at all means it has already run, so configuration is hidden.
                        if(repeatFrequency.equalsIgnoreCase("None") && !runImmediatelyFlag)
                        {
                        	scheduleType = "Only Once";
							DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",
									new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
							Iterator<Row> scheduleAuditRows	= scheduleAuditDataObject.getRows("Schedule_Audit");
							if(scheduleAuditRows.hasNext())
							{
								scheduleDetails.put("showConfigOption", false);
							}
                        }
                        else
                        {
                        	// The nested checks mirror getScheduleDetails. Daily with a skip of 2
                        	// becomes "Repeat For Every N Days" with skipFrequency 3, and Daily
                        	// with a skip of 0 becomes "Daily".
                        	if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency.intValue() > 0)
                        	{
                        		scheduleType = "Repeat For Every N Days";
                        		skipFrequency = Integer.valueOf(skipFrequency.intValue() + 1);
                        	}
                        	else
                        	{
                        		if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency.intValue() == 0)
                        		{
                        			scheduleType = "Daily";
                        		}
                        		else
                        		{
                        			if(repeatFrequency.equalsIgnoreCase("Weekly"))
                        			{
                        				scheduleType = "Weekly";
                        			}
                        			else
                        			{
                        				if(repeatFrequency.equalsIgnoreCase("Monthly"))
                        				{
                        					scheduleType = "Monthly";
                        				}
                        				
                        				else
                        				{
                        					// Reached by "None" schedules flagged run-immediately,
                        					// and by any unrecognised frequency. Without the flag,
                        					// scheduleType keeps the raw stored frequency.
                        					if(runImmediatelyFlag)
                        					{
                        						scheduleType = "Run Immediately";
                        						scheduleDetails.put("showConfigOption", false);
                        					}
                        				}
                        			}
                        		}
                        	}
                        }
                        scheduleDetails.put("scheduleType", scheduleType);
                        scheduleDetails.put("hours", hours);
                        scheduleDetails.put("minutes", minutes);
                        scheduleDetails.put("skipFrequency", skipFrequency);
                        scheduleDetails.put("yearOfDecade", yearOfDecade);
                        scheduleDetails.put("monthOfYear", monthOfYear);
                        scheduleDetails.put("dateOfMonth", dateOfMonth);
                        // Unlike getScheduleDetails, dayOfWeek here is the localized day name, not
                        // the stored integer.
                        scheduleDetails.put("dayOfWeek", dayOfWeek);
						String timeZone = (String)calendarRow.get("TZ");
						scheduleDetails.put("timeZone", timeZone);
					}
					else if(periodicRows.hasNext())
					{
						Row periodicRow	= periodicRows.next();
                        String scheduleType = new String("");
                        // Same periodic mapping as getScheduleDetails: TIME_PERIOD goes under
                        // hours, "Hours" becomes "Hourly", and date fields are -1. The difference
                        // is that the time zone comes from the current user's personal setting
                        // rather than the JVM default, and dayOfWeek is an empty string.
                        int hours = Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
                        int minutes = 0;
                        String repeatFrequency = (String)periodicRow.get("UNIT_OF_TIME");
                        int skipFrequency = 0;
                        int yearOfDecade = -1;
                        int monthOfYear = -1;
                        int dateOfMonth = -1;
                        String dayOfWeek = new String();
                        scheduleType = repeatFrequency;
                        if((repeatFrequency.equalsIgnoreCase("Hours")) && (skipFrequency == 0))
                        {
                                scheduleType = "Hourly";
                        }
                        scheduleDetails.put("scheduleType", scheduleType);
                        scheduleDetails.put("hours", hours);
                        scheduleDetails.put("minutes", minutes);
                        scheduleDetails.put("skipFrequency", skipFrequency);
                        scheduleDetails.put("yearOfDecade", yearOfDecade);
                        scheduleDetails.put("monthOfYear", monthOfYear);
                        scheduleDetails.put("dateOfMonth", dateOfMonth);
                        scheduleDetails.put("dayOfWeek", dayOfWeek);
                        scheduleDetails.put("timeZone", CommonUtil.getERPUsersPersonal("TIMEZONE"));

					}
					else
					{
						continue;
					}

					// Status 3 is shown as enabled and 4 as disabled. Any other value leaves
					// enableStatus out. The status is looked up a second time when it is not 3.
					if(ScheduleStatus.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 3)
					{
						scheduleDetails.put("enableStatus", "enabled");
					}
					else if(ScheduleStatus.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 4)
					{
						scheduleDetails.put("enableStatus", "disabled");
					}

					// Finds the gathering servers tied to this schedule's task inputs. The
					// schedule filter sits inside the join criteria together with the INSTANCE_ID
					// match, so only this schedule's inputs join.
					SelectQuery sq		= new SelectQueryImpl(Table.getTable("GatheringServers"));
					Column column		= Column.getColumn("GatheringServers", "*");
					ArrayList<Column> columnList	= new ArrayList<Column>();
					columnList.add(column);
					sq.addSelectColumns(columnList);
					Criteria instanceJoinCriteria		= new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL);
					Criteria scheduleCriteria		= new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL);
					Join join				= new Join("GatheringServers", "Task_Input", scheduleCriteria.and(instanceJoinCriteria), Join.INNER_JOIN);
					sq.addJoin(join);
					DataObject sourcesDataObject	= persistence.get(sq);
					Iterator<Row> sourcesRowIterator = sourcesDataObject.getRows("GatheringServers");
					String sources = new String("");
					while(sourcesRowIterator.hasNext())
					{
						Row gatheringServerRow		= sourcesRowIterator.next();
						Long serverID	= (Long) gatheringServerRow.get("SERVER_ID");
						Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
						// Only servers with ADMIN_ENABLED true contribute a name; each is followed
						// by ", ".
						c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
						DataObject serversDataObject	= persistence.get("Servers", c);
						Iterator<Row> serversRowIterator	= serversDataObject.getRows("Servers");
						while(serversRowIterator.hasNext())
						{
							Row serverRow = serversRowIterator.next();
							sources += (String)serverRow.get("SERVER_NAME") + ", ";
						}
					}
					// Drops the final ", "; "A, B, " becomes "A, B". An empty string stays empty.
					if(sources.length() > 2)
					{
						sources = sources.substring(0, (sources.length() - 2));
					}
					scheduleDetails.put("sources", sources);
					scheduleDetailsList.add(scheduleDetails);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" scheduleDetailsList : "+scheduleDetailsList);
		return scheduleDetailsList;
	}

	
	/**
	 * Returns DATA_SOURCE_TYPE from the first DataSources row of the schedule, or an empty string
	 * when there is none.
	 */
	public static String getDataSourceType (Long scheduleID)throws Exception
	{
	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");
	String dataSourceType = "";
	Persistence persistence = CommonUtil.getPersistence();
	DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
	if(dataSourcesDO.size("DataSources") > 0)
	{
		Row dataSourcesRow	= dataSourcesDO.getFirstRow("DataSources");
		dataSourceType = (String)dataSourcesRow.get("DATA_SOURCE_TYPE");
	}
	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" dataSourceType : "+dataSourceType);
	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");
	return dataSourceType;
	}
	/**
	 * Returns the raw DATA_SOURCES value of the first DataSources row, the id list that
	 * getDataSourcesNamesString resolves, or an empty string when there is none.
	 */
	public static String getDataSourcesString(Long scheduleID) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method Begin...");
		String dataSources = "";
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if(dataSourcesDO.size("DataSources") > 0)
		{
			Row dataSourcesRow		= dataSourcesDO.getFirstRow("DataSources");
			dataSources				= (String)dataSourcesRow.get("DATA_SOURCES");
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" dataSources : "+dataSources);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method End...");
		return dataSources;	
	}
	
	/**
	 * Resolves the schedule's stored data-source id list into display names through plain JDBC.
	 * The list is split into IN-clause placeholders and values, and DATA_SOURCE_TYPE chooses the
	 * table. The result is joined with bare commas. An unknown type gives an empty string. Any
	 * exception is printed and the names gathered so far are returned.
	 */
	public static String getDataSourcesNamesString(Long scheduleID) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method Begin...");
		QueryGeneratorFactory.getInstance().getQueryGenerator();
		Connection conn = null;
		String dataSourcesNames 		= "";
		ResultSet rs 					= null;
		ResultSet rs1 					= null;
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement1 = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			preparedStatement1 = conn.prepareStatement("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID=?");
			preparedStatement1.setLong(1, scheduleID);
			rs	=	preparedStatement1.executeQuery();
			String dataSourcesType	= "";
			String dataSourcesString=	"";
			if(rs.next())
			{
				dataSourcesString	=rs.getString(1);
				// The helper's "sqlString" is placed inside IN(...) and each element of "data" is
				// bound below as a long, so the two must have matching counts.
				HashMap queryMap	=CommonUtil.getPreparedStatementInQuery(dataSourcesString);
				String sqlParams = queryMap.get("sqlString").toString();
				String dataArray[] = (String[]) queryMap.get("data");
				dataSourcesType		=rs.getString(2);
				String sqlQuery = "";
				boolean includeAdminStatus = false;
				if(dataSourcesType.equalsIgnoreCase("mailboxes"))
				{
					sqlQuery = new String("SELECT MAILBOX_DISPLAY_NAME FROM Mailbox WHERE MAILBOX_ID IN("+sqlParams+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("publicfolders"))
				{
					sqlQuery = new String("SELECT FOLDER_NAME FROM PublicFolderProperties WHERE PUBLIC_FOLDER_ID IN("+sqlParams+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("mailboxstores"))
				{
					sqlQuery = new String("SELECT PRIVATE_STORE_NAME FROM PrivateStores WHERE PRIVATE_STORE_ID IN("+sqlParams+")");
				}	
				else if(dataSourcesType.equalsIgnoreCase("servers")  || dataSourcesType.equalsIgnoreCase("mailboxservers"))
				{
					// The ADMIN_ENABLED placeholder comes after the id placeholders, so it is
					// bound at the index after the last id. With three ids, the ids take 1 to 3
					// and the flag takes 4.
					sqlQuery = new String("SELECT SERVER_NAME FROM Servers WHERE SERVER_ID IN("+sqlParams+") AND ADMIN_ENABLED = ?");
					includeAdminStatus = true;
				}
				else if(dataSourcesType.equalsIgnoreCase("administrativegroups"))	
				{
					sqlQuery =  new String("SELECT ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+sqlParams+")");

				}
				else if(dataSourcesType.equalsIgnoreCase("routinggroups"))	
				{
					sqlQuery = new String("SELECT ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+sqlParams+")");
				}	
				else if(dataSourcesType.equalsIgnoreCase("organizationalunits"))	
				{
					sqlQuery = new String("SELECT NAME FROM OrganizationalUnits  WHERE OU_ID IN("+sqlParams+")");
				}
				rs1 = null;
				if(!sqlQuery.equalsIgnoreCase(""))
				{
					preparedStatement = conn.prepareStatement(sqlQuery);
					int i = 0;
					// The loop index is declared outside the loop so the following admin-status
					// bind can use the next position. A non-numeric id makes Long.parseLong throw,
					// which the catch turns into an empty result.
					for(i=0; i<dataArray.length; i++)
					{
						preparedStatement.setLong((i+1), Long.parseLong(dataArray[i]));  
					}
					if(includeAdminStatus)
					{
						preparedStatement.setBoolean((i+1), true);
					}
					rs1 =preparedStatement.executeQuery();
				}
				if(rs1!=null)
				{
					// The first name is added without a separator so the list has no leading
					// comma.
					if(rs1.next())
					{
						dataSourcesNames	= dataSourcesNames + rs1.getString(1);
					}
					while(rs1.next())
					{
						dataSourcesNames	= dataSourcesNames + "," + rs1.getString(1);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return dataSourcesNames;
		}
		finally
		{
			// The statement and result set of the name query are closed here; the first query's
			// result set, statement and connection are closed by DBUtil.safeClose after it.
			try
			{
				if(rs1!=null)
				{
					rs1.close();
				}
				if(preparedStatement!=null)
				{
					preparedStatement.close();
				}
			}
			catch(Exception e)
			{
				rs1 = null;
				preparedStatement.close();
				e.printStackTrace();
			}
			DBUtil.safeClose(rs, preparedStatement1, conn);
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method End...");
		return dataSourcesNames;
	}

	/**
	 * Returns the Servers columns of the server gathered by one task instance. The map keys serve
	 * both as the select column list and as the result keys. When no server matches, the defaults
	 * stand: empty strings, HAS_PUBLIC_FOLDER false and ORG_ID null. Only the first matching row
	 * is copied.
	 */
	public static HashMap getTaskInstanceServerInfo(Long taskInstanceID) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();

		HashMap columnValueTable	= new HashMap();
		columnValueTable.put("SERVER_ID", "");
		columnValueTable.put("SERVER_LEGACY_EXCH_DN", "");
		columnValueTable.put("SERVER_NAME", "");
		columnValueTable.put("SERVER_VERSION", "");
		columnValueTable.put("UPDATED_MSG_LOG_PATH", "");
		columnValueTable.put("UPDATED_IIS_LOG_PATH", "");
		columnValueTable.put("SERVER_DN", "");
		columnValueTable.put("HAS_PUBLIC_FOLDER", Boolean.FALSE);
		columnValueTable.put("STATUS", "");
		columnValueTable.put("ORG_ID", null);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
		// Both loops walk the same keySet, so HashMap ordering does not matter for matching
		// selected columns to values.
		Iterator columns = columnValueTable.keySet().iterator();
		while(columns.hasNext())
		{
			String column	= (String)columns.next();
			Column col	= Column.getColumn("Servers", column);
			sq.addSelectColumn(col);	
		}
		Criteria joinCriteria		= new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("GatheringServers", "SERVER_ID"), QueryConstants.EQUAL);
		Criteria instanceCriteria		= new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), taskInstanceID, QueryConstants.EQUAL);
		Join join				= new Join("Servers", "GatheringServers", joinCriteria, Join.INNER_JOIN);
		sq.setCriteria(instanceCriteria);
		sq.addJoin(join);
		DataObject serversDataObject	= persistence.get(sq);
		Iterator<Row> serversRows		= serversDataObject.getRows("Servers");
		if(serversRows.hasNext())
		{
			Row row = serversRows.next();
			columns = columnValueTable.keySet().iterator();
			while(columns.hasNext())
			{
				String column	= (String)columns.next();
				columnValueTable.put(column, row.get(column));	
			}
		}
		return columnValueTable;
	}

	/**
	 * Returns a two-element list [from, to] of timestamps for log gathering. If the task instance
	 * has an earlier collection, the window runs from that collection to now. Otherwise the
	 * schedule's GatheringPeriod setting decides. With no GatheringPeriod row both elements are
	 * null.
	 */
	public static ArrayList<Timestamp> getLogGatheringPeriodInfo(Long scheduleID,Long taskInstanceId) throws Exception
	{
		Persistence persistence		= CommonUtil.getPersistence();
		Timestamp fromDate			= null;
		Timestamp toDate			= null;
		ArrayList<Timestamp> gatheringPeriodList		= new ArrayList<Timestamp>();
		ArrayList<Timestamp> lastGatheredPeriodList		= new ArrayList<Timestamp>();
		String DATE_FORMAT	= new String("yyyy-MM-dd HH:mm:ss"); 
		if(taskInstanceId != null){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
			// Joins each audit row to its TaskGenerationAudit row and keeps only collections that
			// recorded a start time.
			selectQuery.addJoin(new Join("Schedule_Audit","TaskGenerationAudit",new String[]{"AUDIT_ID"},new String[]{"SCHEDULE_AUDIT_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("TaskGenerationAudit", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
			selectQuery.addSortColumn(new SortColumn("TaskGenerationAudit", "SCHEDULE_AUDIT_ID", false));
			selectQuery.setCriteria(new Criteria(Column.getColumn("Schedule_Audit","TASK_INPUT_ID"), taskInstanceId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskGenerationAudit","LAST_COLLECTION_START_TIME"), null, QueryConstants.NOT_EQUAL)));
			// Range(1, 1) limits the result to a single row, the first in SCHEDULE_AUDIT_ID order.
			selectQuery.setRange(new Range(1, 1));
			DataObject dObj = persistence.get(selectQuery);	
			if(!dObj.isEmpty())
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				// The formatter writes GMT wall-clock text, and Timestamp.valueOf reads that text
				// back in the JVM default zone. The Timestamp therefore holds GMT clock time. At
				// 10:00 in a GMT+5:30 zone, the text is 04:30 and the Timestamp reads 04:30.
				simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
				Calendar calendar=null;
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
				String executionStatus = dObj.getFirstRow("Schedule_Audit").get("TASK_EXECUTION_STATUS").toString();
				Row generationRow = dObj.getFirstRow("TaskGenerationAudit");
				// After a successful run that recorded an end time, the next window starts where
				// that run ended. Otherwise it restarts from that run's start time, so the same
				// period is gathered again.
				if(executionStatus != null && executionStatus.equals("SUCCESS") && generationRow.get("LAST_COLLECTION_END_TIME") != null)
					fromDate = (Timestamp)generationRow.get("LAST_COLLECTION_END_TIME");
				else
					fromDate = (Timestamp)generationRow.get("LAST_COLLECTION_START_TIME");
				calendar.setTimeInMillis(System.currentTimeMillis());  
				toDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));
				lastGatheredPeriodList.add(fromDate);
				lastGatheredPeriodList.add(toDate);
				return lastGatheredPeriodList;
			}
		}
		DataObject gatheringPeriodDO = persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		Iterator<Row> gatheringPeriodRows		= gatheringPeriodDO.getRows("GatheringPeriod");				
		if(gatheringPeriodRows.hasNext())
		{
			Row row = gatheringPeriodRows.next();
			String rangeDateType = (String)row.get("RANGE_DATE_TYPE");
			if(rangeDateType.equalsIgnoreCase("Yesterday"))
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
				Calendar calendar=null;

				// For zones ahead of GMT, "yesterday" is the GMT day. For GMT and zones behind it,
				// it is the local day, converted to GMT text. In GMT-5, local 00:00:00 becomes
				// 05:00:00 and local 23:59:59.999 becomes 04:59:59 of the next GMT day. The
				// pattern has no milliseconds, so .999 is dropped.
				if((TimeZone.getDefault().getOffset(System.currentTimeMillis())) > 0) {
					calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				}
				else {
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 000);
				fromDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				toDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));

			}
			else if(rangeDateType.equalsIgnoreCase("Today"))
			{
				// "Today" means the last TIME_PERIOD hours up to now when the schedule is periodic
				// in hours; a TIME_PERIOD of 6 gives the last six hours. Otherwise hours stays 0
				// and both ends are the current moment.
				DataObject periodicDO = persistence.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
				Row periodicRow = periodicDO.getRow("Periodic");
				int hours = 0;
				if(periodicRow != null && periodicRow.get("UNIT_OF_TIME").equals("Hours"))
				{
					hours = Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
				}
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
				Calendar from = null;
				Calendar to = null;
				if((TimeZone.getDefault().getOffset(System.currentTimeMillis())) > 0) {
					from = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					to = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					from.add(Calendar.HOUR_OF_DAY, -hours);
				}
				else {
					from = Calendar.getInstance();
					to = Calendar.getInstance();
					from.add(Calendar.HOUR_OF_DAY, -hours);
				}
				fromDate = Timestamp.valueOf(simpleDateFormat.format(from.getTime()));
				toDate = Timestamp.valueOf(simpleDateFormat.format(to.getTime()));

			}
			else if(rangeDateType.equalsIgnoreCase("Customize"))
			{
				// Custom dates are copied as they are, without the GMT conversion the other
				// branches apply.
				fromDate = new java.sql.Timestamp(((Date) row.get("FROM_DATE")).getTime());
				toDate   = new java.sql.Timestamp(((Date) row.get("TO_DATE")).getTime());

			}else{
				// Any other RANGE_DATE_TYPE must be a whole number of days; text that is not
				// numeric makes Integer.valueOf throw out of this method.
				Integer lastNDaysRange = Integer.valueOf(rangeDateType);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
				Calendar calendar=null;
				if((TimeZone.getDefault().getOffset(System.currentTimeMillis())) > 0) {
					calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));					
				}
				else {
					calendar = Calendar.getInstance();
				}
				// The window ends at the last moment of yesterday. The start then moves to
				// midnight and back N-1 more days, so N = 7 covers yesterday and the six days
				// before it. Math.abs makes -7 act like 7.
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				toDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));

				calendar.set(Calendar.HOUR_OF_DAY, 00);
				calendar.set(Calendar.MINUTE, 00);
				calendar.set(Calendar.SECOND, 00);
				calendar.set(Calendar.MILLISECOND, 000);

				calendar.add(Calendar.DAY_OF_MONTH, -(Math.abs(lastNDaysRange)-1));

				fromDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));

			}
		}
		// Always two elements, possibly both null when no branch set them.
		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);
		return gatheringPeriodList;
	}
	
	/**
	 * Like getDataSourcesNamesString, but it returns a JSON object mapping each id, as a string,
	 * to its name. It only handles servers, administrative groups and routing groups, and skips
	 * rows flagged DELETED. Other types give an empty object. An exception is printed and whatever
	 * was gathered so far is returned.
	 */
	public static JSONObject getDataSourceIdNamesString(Long scheduleID) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method Begin...");
		QueryGeneratorFactory.getInstance().getQueryGenerator();
		Connection conn = null;
		JSONObject dataSourcesNames 		= new JSONObject();
		ResultSet rs 					= null;
		ResultSet rs1 					= null;
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement1 = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			preparedStatement = conn.prepareStatement("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID=?");
			preparedStatement.setLong(1, scheduleID);
			rs	=	preparedStatement.executeQuery();
			String dataSourcesType	= "";
			String dataSourcesString=	"";
			if(rs.next())
			{
				dataSourcesString	= rs.getString(1);
				dataSourcesType		= rs.getString(2);
				HashMap queryMap	=CommonUtil.getPreparedStatementInQuery(dataSourcesString);
				String sqlParams = queryMap.get("sqlString").toString();
				String dataArray[] = (String[]) queryMap.get("data");
				String sqlQuery = "";
				boolean includeAdminStatus = false;
				if(dataSourcesType.equalsIgnoreCase("servers")  || dataSourcesType.equalsIgnoreCase("mailboxservers"))
				{
					// Here too the ADMIN_ENABLED placeholder follows the id placeholders and is
					// bound after them. The DELETED test is written as a literal taken from
					// DBUtil.getDBBooleanValue rather than bound as a parameter.
					sqlQuery = new String("SELECT SERVER_ID,SERVER_NAME FROM Servers WHERE SERVER_ID IN("+sqlParams+") AND ADMIN_ENABLED = ? AND DELETED = "+DBUtil.getDBBooleanValue("False"));
					includeAdminStatus = true;
				}
				else if(dataSourcesType.equalsIgnoreCase("administrativegroups"))	
				{
					sqlQuery =  new String("SELECT ADMIN_ID,ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+sqlParams+") AND DELETED = "+DBUtil.getDBBooleanValue("False"));

				}
				else if(dataSourcesType.equalsIgnoreCase("routinggroups"))	
				{
					sqlQuery = new String("SELECT ROUTE_ID,ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+sqlParams+") AND DELETED = "+DBUtil.getDBBooleanValue("False"));
				}
				rs1 = null;
				if(!sqlQuery.equalsIgnoreCase(""))
				{
					preparedStatement1 = conn.prepareStatement(sqlQuery);
					int i = 0;
					for(i=0; i<dataArray.length; i++)
					{
						preparedStatement1.setLong((i+1), Long.parseLong(dataArray[i]));  
					}
					if(includeAdminStatus)
					{
						preparedStatement1.setBoolean((i+1), true);
					}
					rs1 =preparedStatement1.executeQuery();
				}
				if(rs1!=null)
				{
					while(rs1.next())
					{
						dataSourcesNames.put(rs1.getString(1),rs1.getString(2));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return dataSourcesNames;
		}
		finally
		{
			// Here the roles are swapped: rs and preparedStatement belong to the DataSources query
			// and are closed first, while DBUtil.safeClose closes the name query's result set, its
			// statement and the connection.
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
				if(preparedStatement!=null)
				{
					preparedStatement.close();
				}
			}
			catch(Exception e)
			{
				rs = null;
				preparedStatement = null;
				e.printStackTrace();
			}
			DBUtil.safeClose(rs1, preparedStatement1, conn);
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method End...");
		return dataSourcesNames;
	}
	
	/**
	 * Localizes a name stored as resource keys joined by "-". Each trimmed part is looked up and
	 * the parts are rejoined with " - ", so "a.key - b.key" becomes "A - B". A trailing "-" is
	 * appended again because split drops the empty last part. A lone "-" is returned unchanged. If
	 * any lookup fails, including on a null name, the exception is printed and the input is
	 * returned as is.
	 */
	public static String getString(ResourceBundle rb, String name)
	{
	    String processedName="";

	    try
	    {
	      if(name.equalsIgnoreCase("-")){
	        return name;
	      }
	      String temp[] = name.split("-");
	      for(int i=0;i<temp.length;i++){
	        processedName = i==0 ? rb.getString(temp[i].trim()):(processedName+" - "+rb.getString(temp[i].trim()));
	      }
	      if(name.endsWith("-")){
	        processedName = processedName + "-";
	      }
	      return processedName;
	        
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      return name;
	    }
	}
	
	/**
	 * Marks a schedule as waiting only when no audit row is in a PROCESSING state and the id is
	 * not already listed. Static synchronized holds the class lock, which makes the check-then-add
	 * atomic with respect to removeIfWaiting and getInstance. An id stays listed, and
	 * getSchedulesList reports the schedule as PROCESSING, until removeIfWaiting is called.
	 */
	public static synchronized void updateWaitingTasks(Long scheduleId)
			throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Criteria scheduleCriteria = new Criteria(Column.getColumn("Schedule_Audit",
				"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		Criteria processingCriteria = scheduleCriteria.and(new Criteria(Column.getColumn("Schedule_Audit",
				"TASK_EXECUTION_STATUS"), "PROCESSING",
				QueryConstants.CONTAINS));
		DataObject taskStatusDO = persistence.get("Schedule_Audit", processingCriteria);
		if (!(taskStatusDO.size("Schedule_Audit") > 0)
				&& !ScheduledDetails.getInstance().getWaitingTaskIds()
						.contains(scheduleId)) {
			ScheduledDetails.getInstance().addWaitingTaskIds(scheduleId);
		}
	}
	
	/**
	 * Takes the class lock like updateWaitingTasks, so a removal cannot interleave with that
	 * method's check-then-add. An id that is null or absent leaves the list unchanged.
	 */
	public static synchronized void removeIfWaiting(Long scheduleId) {
		ScheduledDetails.getInstance().removeWaitingTaskIds(scheduleId);
	}
}
