/*
 * Reads scheduled-task settings from the persistence layer and flattens them into maps and lists
 * of display values for the schedule screens. getScheduleDetails builds one schedule's full record
 * from Schedule, Scheduled_Task, TaskEngine_Task, Calendar or Periodic, ScheduleInfo,
 * Organizations, CREDENTIALS and the task-specific tables, then calls the three DataSources
 * helpers to add the data-source fields. getSchedulesList builds a shorter entry per schedule for
 * a listing, hiding internal tasks and removing from the scheduler any schedule that has no task
 * row. getTaskInstanceServerInfo and getLogGatheringPeriodInfo answer narrower questions about a
 * task instance's server and a log-gathering date range. All methods are static and keep no state
 * between calls.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Stateless holder of static lookups; nothing has to be created or initialised before its methods
 * are called.
 */
public class ScheduledDetails {

	/**
	 * Builds the detail map for one schedule by querying table after table keyed on scheduleID,
	 * throwing the localized no-schedule message when Schedule, Scheduled_Task, the task row, both
	 * timing tables or ScheduleInfo come back empty. Most values are copied as stored; hours,
	 * minutes, the month and the skip count are derived as described below. Any exception is
	 * printed and rethrown, so callers get either a map that passed the final required-key check
	 * or an exception.
	 */
	public static HashMap getScheduleDetails(Long scheduleID)throws Exception{
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method Begin...");
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " ScheduleID : "+scheduleID.toString());

		try{
			
			// Persistence is looked up from the bean registry on each call rather than held in a
			// field.
			Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
			
			DataObject scheduleDataObject = null;
			DataObject scheduledTaskDataObject = null;



			Row row = null;
			Row row1 = null;
			Row row2 = null;
			Row row3 = null;

			
			String taskName = new String();

			
			HashMap scheduleDetails = new HashMap();
			
			scheduleDataObject=persistence.get("Schedule",new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,0));
			
			if(scheduleDataObject.size("Schedule") <= 0)
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}

			row=scheduleDataObject.getFirstRow("Schedule");
			
			// scheduleID is stored here as a String, whereas getSchedulesList stores the Long
			// taken from the row.
			scheduleDetails.put("scheduleID",scheduleID.toString());
			scheduleDetails.put("scheduleName",(String)row.get("SCHEDULE_NAME"));
			scheduleDetails.put("scheduleDescription",(String)row.get("DESCRIPTION"));
			// showEditButton starts true and is only ever turned off further down, for
			// run-immediately schedules and for one-time schedules that already have audit rows.
			scheduleDetails.put("showEditButton",true);
			
			
			scheduledTaskDataObject=persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleID,0));
			
			if(scheduledTaskDataObject.size("Scheduled_Task") <= 0)
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}

			// Only the first Scheduled_Task row is used; its TASK_ID leads to the TaskEngine_Task
			// row that carries the task name, and row1 is then reused for that row.
			row1=scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			
			Long taskID=(Long)row1.get("TASK_ID");

			DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"),taskID,0));

			if(taskDataObject.size("TaskEngine_Task") <= 0)
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}

			row1=taskDataObject.getFirstRow("TaskEngine_Task");

			taskName=(String)row1.get("TASK_NAME");
			
			// taskName keeps the raw stored name and taskNameValue, set just below, holds the
			// localized label; later branches compare against the raw name, so the two keys must
			// not be swapped.
			scheduleDetails.put("taskName",taskName);
			
			
			
			// Names match case-insensitively; a task name outside this list gets no taskNameValue
			// key at all.
			if(taskName != null)
			{
				if(taskName.equalsIgnoreCase("Essential Data Gathering"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Distribution List Membership"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Mailbox Content"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Public Folder Properties"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Public Folder Content"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
				}
				else if(taskName.equalsIgnoreCase("OWA Logs"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
				}
				else if(taskName.equalsIgnoreCase("Mailbox Permission"))
				{
					scheduleDetails.put("taskNameValue",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
				}
			}
			
			
			// Both timing tables are read up front, but Calendar wins whenever it has a row and
			// Periodic is used only when Calendar is empty; with neither, the schedule is reported
			// as missing.
			DataObject calendarDataObject = persistence.get("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleID,0));
			DataObject periodicDataObject = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleID,0));
			
			if(calendarDataObject.size("Calendar") > 0)
			{
				row2=calendarDataObject.getFirstRow("Calendar");
			
				// TIME_OF_DAY is treated as seconds after midnight: 34200 gives 34200/60/60 = 9
				// hours and (34200/60) % 60 = 30 minutes.
				Long timeOfDay=(Long)row2.get("TIME_OF_DAY");
				Integer hours=new Integer(new Long(timeOfDay.longValue()/60/60).intValue());
				Integer minutes=new Integer(new Long((timeOfDay.longValue()/60) % 60).intValue());
				
				scheduleDetails.put("hours",hours);
				scheduleDetails.put("minutes",minutes);
				
				// scheduleType starts as the stored REPEAT_FREQUENCY and is replaced by a display
				// label in the branches below; a combination none of them matches, such as None
				// with a positive skip, is reported unchanged.
				String scheduleType=(String)row2.get("REPEAT_FREQUENCY");
				Integer skipFrequency=(Integer)row2.get("SKIP_FREQUENCY");
				
				// A None frequency with no skip is a single run, which the ScheduleInfo flag
				// splits into run-immediately and one-time.
				if((scheduleType.equalsIgnoreCase("None")) && (skipFrequency.intValue() <= 0))
				{
					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),row2.get("SCHEDULE_ID"),0));
					Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");

					// The flag stays false when ScheduleInfo has no row for this schedule, so such
					// a schedule is shown as Only Once.
					Boolean runImmediatelyFlag = false;
					Row tempRow = null;
					if(scheduleInformationRows.hasNext())
					{
						tempRow = (Row) scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}

					if(runImmediatelyFlag)
					{
						scheduleType="Run Immediately";
						scheduleDetails.put("showEditButton",false);
					}
					else
					{
						DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),row2.get("SCHEDULE_ID"),0));
						Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");

						// Any Schedule_Audit row for this schedule hides the edit button; the type
						// is Only Once either way.
						if(scheduleAuditRows.hasNext())
						{
							scheduleDetails.put("showEditButton",false);
						}
						
						scheduleType="Only Once";

						scheduleDetails.put("dateOfMonth",(Integer)row2.get("DATE_OF_MONTH"));
						// MONTH_OF_YEAR is reported one higher than stored, so a stored 0 becomes
						// 1; the date and year are passed through as stored.
						scheduleDetails.put("monthOfYear",new Integer(((Integer)row2.get("MONTH_OF_YEAR")).intValue()+1));
						scheduleDetails.put("yearOfDecade",(Integer)row2.get("YEAR_OF_DECADE"));
					}
				}
				else if(scheduleType.equalsIgnoreCase("Daily") && (skipFrequency.intValue() > 0))
				{
					// A Daily frequency with a positive skip becomes an every-N-days schedule with
					// N one larger than the stored skip: a stored skip of 2 is shown as every 3
					// days.
					scheduleType="Repeat For Every N Days";
					scheduleDetails.put("skipFrequency",skipFrequency.intValue()+1);
				}
				else if((scheduleType.equalsIgnoreCase("Daily") && (skipFrequency.intValue() == 0)))
				{
					scheduleType="Daily";					
				}
				else if(scheduleType.equalsIgnoreCase("Weekly"))
				{
					scheduleType="Weekly";	
					// Weekly keeps the raw DAY_OF_WEEK integer here, whereas getSchedulesList
					// turns it into a localized day name.
					scheduleDetails.put("dayOfWeek",(Integer)row2.get("DAY_OF_WEEK"));				
				}
				else if(scheduleType.equalsIgnoreCase("Monthly"))
				{
					scheduleType="Monthly";
					scheduleDetails.put("dateOfMonth",(Integer)row2.get("DATE_OF_MONTH"));
				}

				scheduleDetails.put("scheduleType",scheduleType);	
				// The zone comes from the Calendar row's TZ column; the Periodic branch reports
				// the JVM default zone instead.
				scheduleDetails.put("timeZone",(String)row2.get("TZ"));
			}
			else if(periodicDataObject.size("Periodic") > 0)
			{
				row2=periodicDataObject.getRow("Periodic");
				
				String scheduleType = new String("");
				// For a periodic schedule, hours holds TIME_PERIOD, the length of the period, not
				// a time of day; minutes is always 0.
				int hours = Integer.parseInt(row2.get("TIME_PERIOD").toString());
				int minutes = 0;
				String repeatFrequency=(String)row2.get("UNIT_OF_TIME");				
				// skipFrequency and the date fields are fixed values, 0 and -1, and dayOfWeek is
				// an empty string. Because skipFrequency is 0, any Hours unit is labelled Hourly,
				// and other units keep their stored name as the type.
				int skipFrequency = 0;
				int yearOfDecade = -1;
				int monthOfYear = -1;
				int dateOfMonth = -1;
				int dayOfWeekInteger = -1;
				String dayOfWeek = new String();
				
				scheduleType = repeatFrequency;
				if(repeatFrequency.equalsIgnoreCase("Hours") && (skipFrequency == 0))
				{
					scheduleType = "Hourly";
				}

				scheduleDetails.put("scheduleType",scheduleType);
				scheduleDetails.put("hours",hours);
				scheduleDetails.put("minutes",minutes);
				scheduleDetails.put("skipFrequency",skipFrequency);
				scheduleDetails.put("yearOfDecade",yearOfDecade);
				scheduleDetails.put("monthOfYear",monthOfYear);
				scheduleDetails.put("dateOfMonth",dateOfMonth);
				scheduleDetails.put("dayOfWeek",dayOfWeek);
				scheduleDetails.put("timeZone",java.util.TimeZone.getDefault().getID());
				
			}
			else
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			// ScheduleInfo is read again, now for the credential and organization ids; the
			// run-immediately lookup above tolerates an empty result, but here an empty result
			// fails the call.
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleID,0));
			
			if(scheduleCredentialDataObject.size("ScheduleInfo") <= 0)
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}

			row2=scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			
			Long credentialID=(Long)row2.get("CREDENTIAL_ID");
			
			DataObject organizationsDataObject=persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),row2.get("ORG_ID"),0));
			
			// organizationName and organizationID are read from this row further down and are
			// among the keys the final required-field check insists on.
			Row orgRow=organizationsDataObject.getFirstRow("Organizations");
			
			// defaultCredentialsUsedFlag is copied as stored; the credential keys that follow are
			// added only when a CREDENTIALS row exists for CREDENTIAL_ID, so callers must allow
			// them to be absent.
			scheduleDetails.put("defaultCredentialsUsedFlag",row2.get("DEFAULT_CREDENTIALS_USED"));
			
			DataObject credentialsDataObject=persistence.get("CREDENTIALS",new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),credentialID,0));
			
			if(credentialsDataObject.size("CREDENTIALS") > 0)
			{
				row2=credentialsDataObject.getFirstRow("CREDENTIALS");
			
				scheduleDetails.put("userName",(String)row2.get("USER_NAME"));
				scheduleDetails.put("password",(String)row2.get("PASSWORD"));
				scheduleDetails.put("domainName",row2.get("DOMAIN_NAME"));
			}
			
			scheduleDetails.put("organizationName",orgRow.get("ORG_NAME"));
			scheduleDetails.put("organizationID",orgRow.get("ORG_ID"));
			
			// Log-gathering tasks also carry a gathering period; a missing GatheringPeriod row
			// simply leaves the range keys out of the map.
			if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs"))
			{
				DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"),scheduleID,0));
				
				if(logGatheringPeriodDataObject.size("GatheringPeriod") > 0)
				{
					row3=logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
					
					// RANGE_DATE_TYPE holds either a keyword (Customize, Yesterday, Today) or, for
					// any other value, a day count that is returned as text under lastNDaysRange,
					// e.g. "7".
					if(((String)row3.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Customize"))
					{
						scheduleDetails.put("rangeDateType","Customize");
						// Custom bounds are sent as java.sql.Date strings in yyyy-mm-dd form
						// rather than as Date objects.
						scheduleDetails.put("customRangeDateFrom",((Date)row3.get("FROM_DATE")).toString());
						scheduleDetails.put("customRangeDateTo",((Date)row3.get("TO_DATE")).toString());
					}
					else if(((String)row3.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Yesterday"))
					{
						scheduleDetails.put("rangeDateType","Yesterday");
					}
					else if(((String)row3.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Today"))
					{
						scheduleDetails.put("rangeDateType","Today");
					}
					else
					{
						scheduleDetails.put("rangeDateType","Last N Days");
						scheduleDetails.put("lastNDaysRange",(String)row3.get("RANGE_DATE_TYPE"));
					}
				}
			}
			
					
			// Content tasks carry keyword filters: an Attachment File Size row is lifted into two
			// top-level keys, and if several rows share that name the last one read wins; every
			// other filter becomes its own map in contentFilterList, in the order the rows are
			// returned.
			if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content"))
			{
				DataObject contentGatheringDataObject = persistence.get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","SCHEDULE_ID"),scheduleID,0));
				
				if(contentGatheringDataObject.size("ContentKeywords") > 0)
				{
					String filterName = null;
					HashMap map = null;
					ArrayList filterList = new ArrayList();
					
					Iterator it = contentGatheringDataObject.getRows("ContentKeywords");
					
					while(it.hasNext())
					{
						row3 = (Row)it.next();

						filterName = (String)row3.get("FILTER_NAME");

						if(filterName.equalsIgnoreCase("Attachment File Size"))
						{
							scheduleDetails.put("attachmentFileSizeRelation",row3.get("FILTER_RELATION"));
							scheduleDetails.put("attachmentFileSize",row3.get("FILTER_VALUE"));
						}
						else
						{
							map = new HashMap();

							map.put("filterName",filterName);
							map.put("filterRelation",row3.get("FILTER_RELATION"));
							map.put("filterValue",row3.get("FILTER_VALUE"));

							filterList.add(map);
						}

					}

					// contentFilterList is present whenever any ContentKeywords row exists, even
					// if empty; a lone attachment-size row, for example, gives an empty list.
					scheduleDetails.put("contentFilterList",filterList);
				}
			}


			// Each of these helpers runs its own DataSources lookup; a schedule without a
			// DataSources row gets empty strings here rather than an error.
			scheduleDetails.put("dataSourceType" , getDataSourceType(scheduleID));

			scheduleDetails.put("dataSources" , getDataSourcesString(scheduleID));

			scheduleDetails.put("dataSourcesNames" , getDataSourcesNamesString(scheduleID));


			// the password is kept out of the log
			HashMap loggedDetails = new HashMap(scheduleDetails);
			loggedDetails.remove("password");
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetails : "+loggedDetails);
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method End...");

			// The required-key check runs after logging, so the log shows the map even when the
			// call then fails; optional keys such as credentials, ranges or filters are not
			// checked.
			if((scheduleDetails.get("scheduleName") == null) || 
				(scheduleDetails.get("scheduleID") == null) || 
				(scheduleDetails.get("scheduleDescription") == null) || 
				(scheduleDetails.get("taskName") == null) ||
				(scheduleDetails.get("scheduleType") == null) ||
				(scheduleDetails.get("organizationName") == null) ||
				(scheduleDetails.get("organizationID") == null))
			{
				throw new Exception(ScheduleHandler.rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
			}

			return scheduleDetails;
		}
		catch(Exception e)
		{
			// Exceptions are printed and rethrown unchanged, including the localized no-schedule
			// exceptions raised above.
			e.printStackTrace();
			throw e;
		}
	}




	/**
	 * Returns one Hashtable per listable schedule and never throws: a failure on one schedule
	 * drops just that entry, and a failure outside the loop returns whatever was gathered so far,
	 * possibly an empty list. Because Hashtable rejects null values, a null column such as
	 * DESCRIPTION or TZ makes put throw and that schedule is left out.
	 */
	public static ArrayList<Hashtable> getSchedulesList()
	{
		ArrayList<Hashtable> scheduleDetailsList = new ArrayList<Hashtable>();

		try
		{
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");

			Row row = null;

			// OrgScheduleInfo is read in full; its DEFAULT_SCHEDULE_ID values mark the schedules
			// that get showOnlyEdit when their task is Essential Data Gathering.
			DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria)null);
			ArrayList<Long> defaultScheduleIDs = new ArrayList<Long>();

			if(orgScheduleInfoDO.size("OrgScheduleInfo") > 0)
			{
				Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");

				while(rowIterator.hasNext())
				{
					row = (Row)rowIterator.next();
					defaultScheduleIDs.add((Long)row.get("DEFAULT_SCHEDULE_ID"));
				}
			}


			// Only id, name and description are selected from Schedule, sorted on SCHEDULE_ID;
			// everything else is fetched inside the loop, which costs several queries per
			// schedule.
			SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));

			Column col = Column.getColumn("Schedule","SCHEDULE_ID");
			Column col1 = Column.getColumn("Schedule","SCHEDULE_NAME");
			Column col2 = Column.getColumn("Schedule","DESCRIPTION");

			List<Column> colsList = new ArrayList<Column>();

			colsList.add(col);
			colsList.add(col1);
			colsList.add(col2);

			selectQuery.addSelectColumns(colsList);

			SortColumn sortColumn = new SortColumn("Schedule","SCHEDULE_ID", false);
			selectQuery.addSortColumn(sortColumn);



			DataObject scheduleDataObject = persistence.get(selectQuery);

			Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");
			

			while(scheduleRowIterator.hasNext())
			{
				// Each schedule is handled in its own try, so one failing record cannot empty the
				// whole list.
				try
				{			
					DataObject scheduledTaskDataObject = null;

					Iterator<Row> scheduleTaskRows = null;

					Row tempRow = null;

					row=(Row)scheduleRowIterator.next();				

					scheduledTaskDataObject=persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));

					scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");

					// A schedule with no Scheduled_Task row is removed from the scheduler before
					// moving on, so listing schedules can delete them.
					if(!scheduleTaskRows.hasNext())
					{
						scheduler.removeSchedule((Long)row.get("SCHEDULE_ID"));
						ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " Removing The Schedule As It Is No Longer Running. Schedule ID : "+row.get("SCHEDULE_ID"));	
						continue;
					}

					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
					Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");

					// As in getScheduleDetails, a missing ScheduleInfo row leaves the
					// run-immediately flag false.
					Boolean runImmediatelyFlag = false;
					if(scheduleInformationRows.hasNext())
					{
						tempRow = (Row) scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}

					Hashtable scheduleDetails=new Hashtable();

					scheduleDetails.put("scheduleID",row.get("SCHEDULE_ID"));
					scheduleDetails.put("scheduleName",row.get("SCHEDULE_NAME"));
					scheduleDetails.put("scheduleDescription",row.get("DESCRIPTION"));
					// showConfigOption starts true and showOnlyEdit false; the branches below flip
					// them for one-time schedules with audit rows, run-immediately schedules and
					// default Essential Data Gathering schedules.
					scheduleDetails.put("showConfigOption",true);
					scheduleDetails.put("showOnlyEdit",false);

					// Only the first Scheduled_Task row is used; when its TaskEngine_Task row is
					// missing, the entry is still listed but has no taskName key.
					Row scheduleTaskRow=(Row)scheduleTaskRows.next();
					Long taskID=(Long)scheduleTaskRow.get("TASK_ID");
					
					DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"),taskID,0));
					
					Iterator<Row> taskRows = taskDataObject.getRows("TaskEngine_Task");

					if(taskRows.hasNext())
					{
						Row taskRow = (Row)taskRows.next();

						String taskName = (String)taskRow.get("TASK_NAME");
						
						// Internal maintenance tasks are skipped here, after their Hashtable was
						// started, so they never reach the list.
						if((taskName.equalsIgnoreCase("Cleanup Task")) || (taskName.equalsIgnoreCase("ADUsersGathering Task")) || (taskName.equalsIgnoreCase("archive-task1")) || (taskName.equalsIgnoreCase("ReportScheduling")) || (taskName.equalsIgnoreCase("synchronizerTask")) || (taskName.equalsIgnoreCase("logClearanceTask")) || taskName.equalsIgnoreCase("FWBackupTask"))
						{
							continue;
						}

						if(taskName != null)
						{
							if(taskName.equalsIgnoreCase("Essential Data Gathering"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
								// Only Essential Data Gathering schedules listed in
								// OrgScheduleInfo are limited to editing; the other task names
								// ignore defaultScheduleIDs.
								if(defaultScheduleIDs.contains((Long)row.get("SCHEDULE_ID")))
								{
									scheduleDetails.put("showOnlyEdit",true);
								}
							}
							else if(taskName.equalsIgnoreCase("Distribution List Membership"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Content"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Properties"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Content"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
							}
							else if(taskName.equalsIgnoreCase("OWA Logs"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Permission"))
							{
								scheduleDetails.put("taskName",ScheduleHandler.rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
							}
						}
					}
						
					// Calendar again takes priority over Periodic, and a schedule with neither is
					// skipped by the continue further down.
					DataObject calendarDataObject = persistence.get("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
					Iterator<Row> caledarRows = calendarDataObject.getRows("Calendar");

					DataObject periodicDataObject = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
					Iterator<Row> periodicRows = periodicDataObject.getRows("Periodic");
				
					if(caledarRows.hasNext())
					{
						Row calendarRow = caledarRows.next();
						
						String scheduleType = new String("");
						Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
						// Same seconds-after-midnight split as getScheduleDetails: 45900 gives
						// 45900/3600 = 12 hours and (45900/60) % 60 = 45 minutes.
						Integer hours=new Integer(new Long(timeOfDay.longValue()/60/60).intValue());
						Integer minutes=new Integer(new Long((timeOfDay.longValue()/60) % 60).intValue());
						String repeatFrequency = (String)calendarRow.get("REPEAT_FREQUENCY");
						Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");
						Integer yearOfDecade = (Integer)calendarRow.get("YEAR_OF_DECADE");
						// The month is shifted up by one here for every frequency, a stored 0
						// becoming 1; the unboxing means a null MONTH_OF_YEAR throws and the
						// schedule is dropped.
						Integer monthOfYear =  (Integer)calendarRow.get("MONTH_OF_YEAR")+1;
						Integer dateOfMonth =  (Integer)calendarRow.get("DATE_OF_MONTH");

						// Localized day names indexed from Sunday at 0 to Saturday at 6.
						String [] dayValues = new String[7];

						dayValues[0] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.sunday_text");
						dayValues[1] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.monday_text");
						dayValues[2] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.tuesday_text");
						dayValues[3] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.wednesday_text");
						dayValues[4] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.thursday_text");
						dayValues[5] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.friday_text");
						dayValues[6] = ScheduleHandler.rb.getString("erp.admin.taskScheduling.saturday_text");

						Integer dayOfWeekInteger = (Integer)calendarRow.get("DAY_OF_WEEK");
						String dayOfWeek = new String();

						// DAY_OF_WEEK 0 or below leaves dayOfWeek empty; 1 maps to the Sunday text
						// and 7 to Saturday, and a value above 7 throws, which drops the entry.
						if(dayOfWeekInteger.intValue() > 0)
						{
							dayOfWeek = dayValues[dayOfWeekInteger.intValue()-1];
						}

						scheduleType = repeatFrequency;

						// The order of checks differs from getScheduleDetails: None without the
						// run-immediately flag is Only Once, None with the flag falls through to
						// the last branch and becomes Run Immediately, and Daily, Weekly or
						// Monthly keep their label even when the flag is set. The skip count is
						// not consulted for None here.
						if((repeatFrequency.equalsIgnoreCase("None")) && !(runImmediatelyFlag))
						{
							scheduleType="Only Once";
							DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
							Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");

							if(scheduleAuditRows.hasNext())
							{
								scheduleDetails.put("showConfigOption",false);
							}

						}
						else if((repeatFrequency.equalsIgnoreCase("Daily") && (skipFrequency.intValue() > 0)))
						{
							scheduleType = "Repeat For Every N Days";
							// skipFrequency is raised by one so a stored skip of 1 is reported as
							// every 2 days; for the other types it is reported as stored.
							skipFrequency = skipFrequency.intValue() + 1;
						}
						else if(repeatFrequency.equalsIgnoreCase("Daily") && (skipFrequency.intValue() == 0))
						{
							scheduleType="Daily";					
						}
						else if(repeatFrequency.equalsIgnoreCase("Weekly"))
						{
							scheduleType="Weekly";						
						}
						else if(repeatFrequency.equalsIgnoreCase("Monthly"))
						{
							scheduleType="Monthly";						
						}
						else if(runImmediatelyFlag)
						{
							scheduleType="Run Immediately";
							scheduleDetails.put("showConfigOption",false);
						}

						scheduleDetails.put("scheduleType",scheduleType);
						scheduleDetails.put("hours",hours);
						scheduleDetails.put("minutes",minutes);
						// Every calendar entry carries all of these keys whatever its type, so the
						// listing can read them without checking which apply.
						scheduleDetails.put("skipFrequency",skipFrequency);
						scheduleDetails.put("yearOfDecade",yearOfDecade);
						scheduleDetails.put("monthOfYear",monthOfYear);
						scheduleDetails.put("dateOfMonth",dateOfMonth);
						scheduleDetails.put("dayOfWeek",dayOfWeek);

						String timeZone = (String)calendarRow.get("TZ");
						scheduleDetails.put("timeZone",timeZone);

					}
					else if(periodicRows.hasNext())
					{
						Row periodicRow = periodicRows.next();
						
						String scheduleType = new String("");
						// Periodic entries mirror the detail method: hours is TIME_PERIOD, minutes
						// and skip are 0, the date fields -1, the day name empty and the zone the
						// JVM default.
						int hours = Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
						int minutes = 0;
						String repeatFrequency=(String)periodicRow.get("UNIT_OF_TIME");				
						int skipFrequency = 0;
						int yearOfDecade = -1;
						int monthOfYear = -1;
						int dateOfMonth = -1;
						String dayOfWeek = new String();
						
						scheduleType = repeatFrequency;
						if(repeatFrequency.equalsIgnoreCase("Hours") && (skipFrequency == 0))
						{
							scheduleType = "Hourly";
						}
						
						scheduleDetails.put("scheduleType",scheduleType);
						scheduleDetails.put("hours",hours);
						scheduleDetails.put("minutes",minutes);
						scheduleDetails.put("skipFrequency",skipFrequency);
						scheduleDetails.put("yearOfDecade",yearOfDecade);
						scheduleDetails.put("monthOfYear",monthOfYear);
						scheduleDetails.put("dateOfMonth",dateOfMonth);
						scheduleDetails.put("dayOfWeek",dayOfWeek);
						scheduleDetails.put("timeZone",java.util.TimeZone.getDefault().getID());
					}
					else
					{
						continue;
					}

					// Only status codes 3 and 4 set enableStatus; any other code leaves the key
					// absent. The status is fetched a second time when the first result is not 3.
					if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 3)
					{
						scheduleDetails.put("enableStatus","enabled");
					}
					else if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 4)
					{
						scheduleDetails.put("enableStatus","disabled");
					}
										
					// Finds the servers behind this schedule: GatheringServers rows joined to
					// Task_Input on INSTANCE_ID and limited to this schedule's Task_Input rows,
					// then one Servers lookup per SERVER_ID for its name.
					SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
					
					Column column = Column.getColumn("GatheringServers","*");
					ArrayList<Column> columnList = new ArrayList<Column>();
					columnList.add(column);
					sq.addSelectColumns(columnList);
					
					Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), 0);
					
					Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0);

					Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
					
					sq.addJoin(join);
					
					DataObject sourcesDataObject = persistence.get(sq);
					
					Iterator<Row> sourcesRowIterator = sourcesDataObject.getRows("GatheringServers");
					String sources = new String("");

					while(sourcesRowIterator.hasNext())
					{
						Row row2 = sourcesRowIterator.next();
						Long serverID = (Long)row2.get("SERVER_ID");
						
						DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,0));
						
						Iterator<Row> serversRowIterator = serversDataObject.getRows("Servers");
						
						while(serversRowIterator.hasNext())
						{
							Row row3 = serversRowIterator.next();
							sources += (String)row3.get("SERVER_NAME")+",";
						}

					}
					
					// Drops the final comma, so "mx1,mx2," becomes "mx1,mx2"; with no servers the
					// value stays an empty string.
					if(sources.length() > 2)
					{
						sources = sources.substring(0,sources.length()-1);
					}
					
					scheduleDetails.put("sources",sources);
					
					scheduleDetailsList.add(scheduleDetails);

				}
				catch(Exception e1)
				{
					// Prints the error and drops only this schedule; the loop goes on with the
					// next one.
					e1.printStackTrace();
				}

			} //End of while(scheduleRowIterator.hasNext())
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// The whole list is logged at CONFIG level, including schedule descriptions and server
		// names.
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetailsList : "+scheduleDetailsList);

		return scheduleDetailsList;
	}



	/**
	 * Returns DATA_SOURCE_TYPE from the first DataSources row of the schedule, or an empty string
	 * when there is no row; a row whose column is null yields null.
	 */
	public static String getDataSourceType(Long scheduleID) throws Exception{

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");
		
		String dataSourceType = "";
		
		Row dataSourcesRow = null;
		
		Persistence persistence = CommonUtil.getPersistence();
		
		DataObject dataSourcesDO = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleID,0));
		
		if(dataSourcesDO.size("DataSources") > 0)
		{
			dataSourcesRow = dataSourcesDO.getFirstRow("DataSources");
			dataSourceType = (String)dataSourcesRow.get("DATA_SOURCE_TYPE");	
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " dataSourceType : "+dataSourceType);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");
	
		return dataSourceType;	
	}


	/**
	 * Same lookup as getDataSourceType but returns the raw DATA_SOURCES text, the comma-separated
	 * id list that getDataSourcesNamesString turns into names.
	 */
	public static String getDataSourcesString(Long scheduleID) throws Exception{

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method Begin...");
		
		String dataSources = "";
		
		Row dataSourcesRow = null;
		
		Persistence persistence = CommonUtil.getPersistence();
		
		DataObject dataSourcesDO = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleID,0));
		
		if(dataSourcesDO.size("DataSources") > 0)
		{
			dataSourcesRow = dataSourcesDO.getFirstRow("DataSources");
			dataSources = (String)dataSourcesRow.get("DATA_SOURCES");
		}
		
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " dataSources : "+dataSources);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method End...");
	
		return dataSources;	
	}



	/**
	 * Turns a schedule's stored id list into display names through plain JDBC: one query reads
	 * DATA_SOURCES and DATA_SOURCE_TYPE, the type picks the name table, and a second query on the
	 * same Statement reads the names into one comma-separated string. Failures in the body are
	 * printed and return whatever names were gathered, usually an empty string.
	 */
	public static String getDataSourcesNamesString(Long scheduleID) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		String dataSourcesNames = "";
		ResultSet rs = null, rs1 = null;
		try
		{	
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			// scheduleID is a Long, so its text is a plain number; only the first DataSources row
			// is read.
			rs = stmt.executeQuery("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID="+scheduleID.toString());
			String dataSourcesType = "";
			String dataSourcesString = "";
			
			if(rs.next())
			{
				// toIdList reduces the stored list to plain numbers before it is pasted into the
				// IN clause below, e.g. " 12, 7," becomes "12,7"; a non-numeric entry throws and
				// the method returns an empty result.
				dataSourcesString = toIdList(rs.getString(1));
				dataSourcesType = rs.getString(2);
				String sqlQuery = "";

				// Type names match case-insensitively; servers and mailboxservers share the
				// Servers table, and any other type leaves sqlQuery empty, so no name query runs.
				if(dataSourcesType.equalsIgnoreCase("mailboxes"))
				{
					sqlQuery = new String("SELECT MAILBOX_DISPLAY_NAME FROM Mailbox WHERE MAILBOX_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("publicfolders"))
				{
					sqlQuery = new String("SELECT FOLDER_NAME FROM PublicFolderProperties WHERE PUBLIC_FOLDER_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("mailboxstores"))
				{
					sqlQuery = new String("SELECT PRIVATE_STORE_NAME FROM PrivateStores WHERE PRIVATE_STORE_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("servers") || dataSourcesType.equalsIgnoreCase("mailboxservers"))
				{
					sqlQuery = new String("SELECT SERVER_NAME FROM Servers WHERE SERVER_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("administrativegroups"))
				{
					sqlQuery = new String("SELECT ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("routinggroups"))
				{
					sqlQuery = new String("SELECT ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+dataSourcesString+")");
				}
				else if(dataSourcesType.equalsIgnoreCase("organizationalunits"))
				{
					sqlQuery = new String("SELECT NAME FROM OrganizationalUnits  WHERE OU_ID IN("+dataSourcesString+")");
				}


				rs1 = null;
				if(!sqlQuery.equalsIgnoreCase(""))
				{
					// rs has been fully read by this point, since a new query on the same
					// Statement closes the previous ResultSet under JDBC rules.
					rs1 = stmt.executeQuery(sqlQuery);
				}
				
				if(rs1 != null)
				{
					// The first name is added without a comma and each later one with a leading
					// comma, giving e.g. "Sales,Support"; names come in whatever order the
					// database returns them.
					if(rs1.next())
					{
						dataSourcesNames += rs1.getString(1);
					}
	
					while(rs1.next())
					{
						dataSourcesNames += ","+rs1.getString(1);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Returning from the catch still runs the finally block, so the connection is released
			// on failure as well.
			return dataSourcesNames;
		}
		finally
		{
			// rs is closed in its own try so a failure there cannot skip DBUtil.safeClose, which
			// releases rs1, the Statement and the connection.
			try
			{
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(Exception nr)
			{
				rs = null;
				nr.printStackTrace();
			}
			DBUtil.safeClose(rs1, stmt, conn);
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " dataSourcesNames : "+dataSourcesNames);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method End...");
	
		return dataSourcesNames;
		
	}

	/**
	 * Splits on commas, trims each piece, skips empty pieces and re-emits each as a parsed long
	 * joined by commas; null or blank input gives an empty string. Long.parseLong throws
	 * NumberFormatException for any piece that is not a whole number, e.g. the "ab" in "12,ab".
	 */
	private static String toIdList(String ids)
	{
		StringBuilder list = new StringBuilder();
		if(ids != null)
		{
			for(String id : ids.split(","))
			{
				String value = id.trim();
				if(value.length() == 0)
				{
					continue;
				}
				if(list.length() > 0)
				{
					list.append(',');
				}
				list.append(Long.parseLong(value));
			}
		}
		return list.toString();
	}



	/**
	 * Looks up the server recorded for a task instance and returns its Servers columns keyed by
	 * column name. The map's keys serve both as the select list and as the copy-back list, so
	 * adding a key adds both a selected column and a returned value.
	 */
	public static HashMap getTaskInstanceServerInfo(Long taskInstanceID) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		
		HashMap columnValueTable = new HashMap();
		
		// These defaults are what the caller gets when no server is joined to the instance: empty
		// strings, HAS_PUBLIC_FOLDER false and ORG_ID null.
		columnValueTable.put("SERVER_ID","");
		columnValueTable.put("SERVER_LEGACY_EXCH_DN","");
		columnValueTable.put("SERVER_NAME","");
		columnValueTable.put("SERVER_VERSION","");
		columnValueTable.put("UPDATED_MSG_LOG_PATH","");
		columnValueTable.put("UPDATED_IIS_LOG_PATH","");
		columnValueTable.put("SERVER_DN","");
		columnValueTable.put("HAS_PUBLIC_FOLDER",Boolean.FALSE);
		columnValueTable.put("STATUS","");
		columnValueTable.put("ORG_ID",null);

		SelectQuery sq = new SelectQueryImpl(new Table("Servers"));

		Column column = null;
		String column1 = null;

		Iterator columns = columnValueTable.keySet().iterator();

		while(columns.hasNext())
		{
			column1 = (String)columns.next();
			
			column = Column.getColumn("Servers",column1);

			sq.addSelectColumn(column);
		}

		// Servers is joined to GatheringServers on SERVER_ID and filtered on the GatheringServers
		// INSTANCE_ID, so only servers recorded for this instance come back.
		Criteria criteria1 = new Criteria(Column.getColumn("Servers","SERVER_ID"),Column.getColumn("GatheringServers","SERVER_ID"),0);
		Criteria criteria2 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),taskInstanceID,0);

		Join join = new Join("Servers","GatheringServers",criteria1,2);

		sq.setCriteria(criteria2);

		sq.addJoin(join);

		DataObject serversDataObject = persistence.get(sq);

		Row row = null;

		Iterator<Row> serversRows = serversDataObject.getRows("Servers");

		// Only the first server row is used; each key is overwritten with that row's value, which
		// may itself be null.
		if(serversRows.hasNext())
		{
			row = serversRows.next();

			columns = columnValueTable.keySet().iterator();

			while(columns.hasNext())
			{
				column1 = (String)columns.next();

				columnValueTable.put(column1,row.get(column1));
			}
		}
		
		return columnValueTable;
	}




	/**
	 * Works out the from and to dates for a log-gathering schedule from its GatheringPeriod row
	 * and returns them as a two-element list, from first. Computed dates are made by formatting a
	 * Calendar as yyyy-MM-dd and parsing the text back with java.sql.Date.valueOf, which drops the
	 * time of day.
	 */
	public static ArrayList<Date> getLogGatheringPeriodInfo(Long scheduleID) throws Exception{

		Persistence persistence = CommonUtil.getPersistence();

		final String DATE_FORMAT ;
		SimpleDateFormat simpleDateFormat;
		Calendar calendar;
		SimpleTimeZone GMTtime;

		Date fromDate = null,toDate=null ;
		Integer lastNDaysRange = null;

		ArrayList<Date> gatheringPeriodList = new ArrayList<Date>();

		DataObject gatheringPeriodDO = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"), scheduleID, 0));

		Iterator<Row> gatheringPeriodRows = gatheringPeriodDO.getRows("GatheringPeriod");

		if(gatheringPeriodRows.hasNext())
		{
			Row row = gatheringPeriodRows.next();
			
			String rangeDateType = (String)row.get("RANGE_DATE_TYPE");
			
			// Yesterday gives the same date for both bounds.
			if(rangeDateType.equalsIgnoreCase("Yesterday"))
			{
				DATE_FORMAT = new String("yyyy-MM-dd");
				simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				GMTtime = new SimpleTimeZone(0,"GMT");
				simpleDateFormat.setTimeZone(GMTtime);
				calendar = null;

				// The formatter follows the Calendar's zone, so each branch yields the calendar
				// date in that zone: GMT when the default offset is positive, local otherwise.
				if(TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0)
				{
					// Calendar.getInstance holds the current instant, so subtracting one day steps
					// back to the same clock time yesterday in the chosen zone.
					calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					
					calendar.add(Calendar.DATE,-1);
				}
				else
				{
					calendar = Calendar.getInstance();

					calendar.add(Calendar.DATE,-1);
				}

				simpleDateFormat.setTimeZone(calendar.getTimeZone());
				fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));

				toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				
			}else if(rangeDateType.equalsIgnoreCase("Today")){
				// Today widens the start back by the Periodic TIME_PERIOD when the schedule
				// repeats in Hours; the unit check is exact and case-sensitive, and with any other
				// unit or no Periodic row hours stays 0, so both bounds are today.
				DataObject periodicDO = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, 0));
				Row periodicRow = periodicDO.getRow("Periodic");
				
				int hours = 0;
				if(periodicRow != null && periodicRow.get("UNIT_OF_TIME").equals("Hours")) {
					hours = Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());	
				}
				
				DATE_FORMAT = new String("yyyy-MM-dd");
				simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				GMTtime = new SimpleTimeZone(0,"GMT");
				simpleDateFormat.setTimeZone(GMTtime);
				Calendar from = null;
				Calendar to = null;
				
				if(TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0)
				{
					from = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					to = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					// Example: with a 6-hour period evaluated at 03:00 in the chosen zone, from
					// falls on yesterday's date and to on today's; at 10:00 both are today.
					from.add(Calendar.HOUR_OF_DAY,-(hours));
				}
				else
				{
					from = Calendar.getInstance();
					to = Calendar.getInstance();
					from.add(Calendar.HOUR_OF_DAY,-(hours));
				}

				// from and to share one zone in both branches, so one formatter set to from's zone
				// serves both.
				simpleDateFormat.setTimeZone(from.getTimeZone());
				fromDate = Date.valueOf(simpleDateFormat.format(from.getTime()));

				toDate = Date.valueOf(simpleDateFormat.format(to.getTime()));
			}
			else if(rangeDateType.equalsIgnoreCase("Customize"))
			{
				// Customize returns the stored bounds as they are, with no check that from
				// precedes to.
				fromDate = (Date)row.get("FROM_DATE");
				toDate = (Date)row.get("TO_DATE");
			}
			else
			{
				// Any other value must be an integer day count; Integer.valueOf throws
				// NumberFormatException otherwise, and that reaches the caller.
				lastNDaysRange = Integer.valueOf(rangeDateType);
				
				DATE_FORMAT = new String("yyyy-MM-dd");
				simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
				GMTtime = new SimpleTimeZone(0,"GMT");
				simpleDateFormat.setTimeZone(GMTtime);
				calendar = null;

				if(TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0)
				{
					calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
					calendar.add(Calendar.DATE,-1);

					toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));

					// The range ends yesterday and spans |N| whole days: for N = 7, to is 1 day
					// back and from is 1 + 6 = 7 days back; for N = 1 both are yesterday. The sign
					// of the stored number is ignored.
					calendar.add(Calendar.DATE,-(Math.abs(lastNDaysRange.intValue()) - 1));

					fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				}
				else
				{
					calendar = Calendar.getInstance();
					// In the local-zone branch the formatter is switched to the default zone
					// before formatting, matching the calendar; the GMT branch keeps the GMT
					// formatter.
					simpleDateFormat.setTimeZone(calendar.getTimeZone());
					calendar.add(Calendar.DATE,-1);

					toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));

					calendar.add(Calendar.DATE,-(Math.abs(lastNDaysRange.intValue()) - 1));

					fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				}
			}

		}

		// Both entries are always added, so callers can index 0 and 1 but must allow null when the
		// schedule has no GatheringPeriod row.
		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);



		return gatheringPeriodList;
	}


}
