package com.calvodex.erp.server.util;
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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the display rows for the task scheduling list, one Hashtable per schedule, resolving task
 * names and weekday labels through the shared resource bundle.
 */
public class SchedulerUtil {
	private static Logger logger = Logger.getLogger("ERPLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	/** 
	 * Returns the list of Schedules
	 * @return ArrayList - List of Schedules configured.
	 */
	public ArrayList<Hashtable> getSchedulesList() {
		// Always returned, even when a lookup or query throws, so callers may get a partial or
		// empty list rather than an exception.
		ArrayList<Hashtable> scheduleDetailsList = new ArrayList<Hashtable>();
		try {
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
			
			DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo", (Criteria)null);
			
			// IDs of the per-organisation default schedules; an Essential Data Gathering schedule
			// whose ID is listed here is marked showOnlyEdit.
			ArrayList<Long> defaultScheduleIDs = new ArrayList<Long>();
			
			if(orgScheduleInfoDO.size("OrgScheduleInfo") > 0){
				Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
				while(rowIterator.hasNext()){
					Row row = rowIterator.next();
					defaultScheduleIDs.add((Long)row.get("DEFAULT_SCHEDULE_ID"));
				}
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));
			Column col = Column.getColumn("Schedule","SCHEDULE_ID");
			Column col1 = Column.getColumn("Schedule","SCHEDULE_NAME");
			Column col2 = Column.getColumn("Schedule","DESCRIPTION");
			
			List<Column> colsList = new ArrayList<Column>();
			colsList.add(col);
			colsList.add(col1);
			colsList.add(col2);
			
			selectQuery.addSelectColumns(colsList);
			
			// Rows come back ordered by SCHEDULE_ID, so the returned list follows that order.
			SortColumn sortColumn = new SortColumn("Schedule", "SCHEDULE_ID", false);
			selectQuery.addSortColumn(sortColumn);
			
			DataObject scheduleDataObject = persistence.get(selectQuery);
			
			Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");
			
			while(scheduleRowIterator.hasNext()){
				// Each schedule has its own try, so one failing schedule is printed and skipped
				// while the rest are still listed.
				try {
					Row row = scheduleRowIterator.next();
					DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0));
					
					Iterator<Row> scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");
					// A schedule with no Scheduled_Task row is deleted from the scheduler here, so
					// reading this list also removes such schedules.
					if(!scheduleTaskRows.hasNext()){
						scheduler.removeSchedule((Long)row.get("SCHEDULE_ID"));
						logger.log(Level.CONFIG, Thread.currentThread() + " Removing The Schedule As It Is No Longer Running. Schedule ID : " + row.get("SCHEDULE_ID"));
						continue;
					}
					
					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
					Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
					// Stays false when the schedule has no ScheduleInfo row.
					Boolean runImmediatelyFlag = false;
					
					if(scheduleInformationRows.hasNext()){
						Row tempRow = scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}
					
					Hashtable scheduleDetails = new Hashtable();
					scheduleDetails.put("scheduleID", row.get("SCHEDULE_ID"));
					scheduleDetails.put("scheduleName", row.get("SCHEDULE_NAME"));
					scheduleDetails.put("scheduleDescription", row.get("DESCRIPTION"));
					scheduleDetails.put("showConfigOption", true);
					scheduleDetails.put("showOnlyEdit", false);
					
					// Only the first Scheduled_Task row of a schedule is used to name it.
					Row scheduleTaskRow = scheduleTaskRows.next();
					
					Long taskID = (Long)scheduleTaskRow.get("TASK_ID");
					DataObject taskDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"), taskID, 0));
					Iterator<Row> taskRows = taskDataObject.getRows("TaskEngine_Task");
					if(taskRows.hasNext()){
						Row taskRow = taskRows.next();
						String taskName = (String)taskRow.get("TASK_NAME");
						
						// Cleanup Task schedules are left out of the list entirely.
						if(taskName.equalsIgnoreCase("Cleanup Task")){
							continue;
						}
						
						if(taskName != null){
							if(taskName.equalsIgnoreCase("Essential Data Gathering")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
								if(defaultScheduleIDs.contains((Long)row.get("SCHEDULE_ID"))){
									scheduleDetails.put("showOnlyEdit", true);
								}
							}
							else if(taskName.equalsIgnoreCase("Distribution List Membership")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Content")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Properties")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Content")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
							}
							else if(taskName.equalsIgnoreCase("OWA Logs")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
							}
						}
					}
					
					// A schedule is added to the result only when it has a Calendar row; without
					// one its details are dropped.
					DataObject calendarDataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
					Iterator<Row> caledarRows = calendarDataObject.getRows("Calendar");
					if(caledarRows.hasNext()){
						Row calendarRow = caledarRows.next();
						String scheduleType = new String("");
						Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
						// TIME_OF_DAY is split into hours and minutes, e.g. 52200 gives 52200/60 =
						// 870, so hours 870/60 = 14 and minutes 870%60 = 30.
						Integer hours = new Integer(new Long((timeOfDay/60)/60).intValue());
						Integer minutes = new Integer(new Long((timeOfDay/60)%60).intValue());
						String repeatFrequency = (String)calendarRow.get("REPEAT_FREQUENCY");
						Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");
						Integer yearOfDecade = (Integer)calendarRow.get("YEAR_OF_DECADE");
						// Shifted by one for display, e.g. a stored 0 is shown as month 1.
						Integer monthOfYear = (Integer)calendarRow.get("MONTH_OF_YEAR") + 1;
						Integer dateOfMonth = (Integer)calendarRow.get("DATE_OF_MONTH");
						
						String dayValues[] = {
								rb.getString("erp.admin.taskScheduling.sunday_text"), 
								rb.getString("erp.admin.taskScheduling.monday_text"),
								rb.getString("erp.admin.taskScheduling.tuesday_text"),
								rb.getString("erp.admin.taskScheduling.wednesday_text"),
								rb.getString("erp.admin.taskScheduling.thursday_text"),
								rb.getString("erp.admin.taskScheduling.friday_text"),
								rb.getString("erp.admin.taskScheduling.saturday_text")
								};
						
						Integer dayOfWeekInteger = (Integer)calendarRow.get("DAY_OF_WEEK");
						String dayOfWeek = new String();
						// DAY_OF_WEEK 1 to 7 maps to Sunday to Saturday; 0 or less leaves
						// dayOfWeek empty.
						if(dayOfWeekInteger > 0){
							dayOfWeek = dayValues[dayOfWeekInteger-1];
						}
						
						scheduleType = repeatFrequency;
						// A non-repeating schedule that is not run-immediately is shown as Only
						// Once, and once it has an audit row its configure option is hidden.
						if(repeatFrequency.equalsIgnoreCase("None") && !runImmediatelyFlag){
							scheduleType = "Only Once";
							
							DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),0));
							Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
							if(scheduleAuditRows.hasNext()){
								scheduleDetails.put("showConfigOption", false);
							}
						}
						else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency > 0){
							scheduleType = "Repeat For Every N Days";
							// Shown as the day interval, e.g. a stored skip of 1 is displayed as
							// every 2 days.
							skipFrequency++;
						}
						else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency == 0){
							scheduleType = "Daily";
						}
						else if(repeatFrequency.equalsIgnoreCase("Weekly")){
							scheduleType = "Weekly";
						}
						else if(repeatFrequency.equalsIgnoreCase("Monthly")){
							scheduleType = "Monthly";
						}
						else if(runImmediatelyFlag){
							scheduleType = "Run Immediately";
							scheduleDetails.put("showConfigOption", false);
						}
						
						scheduleDetails.put("scheduleType", scheduleType);
						scheduleDetails.put("hours", hours);
						scheduleDetails.put("minutes", minutes);
						scheduleDetails.put("skipFrequency", skipFrequency);
						scheduleDetails.put("yearOfDecade", yearOfDecade);
						scheduleDetails.put("monthOfYear", monthOfYear);
						scheduleDetails.put("dateOfMonth", dateOfMonth);
						scheduleDetails.put("dayOfWeek", dayOfWeek);
						
						String timeZone = (String)calendarRow.get("TZ");
						
						scheduleDetails.put("timeZone", timeZone);
						
						// Status 3 means enabled and 4 disabled; any other value leaves the
						// enableStatus key unset.
						if(getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 3){
							scheduleDetails.put("enableStatus", "enabled");
						}
						else if(getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 4){
							scheduleDetails.put("enableStatus", "disabled");
						}
						
						// Getting the Sources that shall be covered in the Task
						SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
						Column column = Column.getColumn("GatheringServers","*");
						
						ArrayList<Column> columnList= new ArrayList<Column>();
						columnList.add(column);
						
						sq.addSelectColumns(columnList);
						
						// Limits GatheringServers to the instances named in this schedule's
						// Task_Input rows.
						Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
						Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),row.get("SCHEDULE_ID"),0);
						
						Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
						sq.addJoin(join);
						
						DataObject sourcesDataObject = persistence.get(sq);
						Iterator<Row> sourcesRowIterator = sourcesDataObject.getRows("GatheringServers");

						String sources = new String("");
						while(sourcesRowIterator.hasNext()){
							Row row2 = sourcesRowIterator.next();
							Long serverID = (Long)row2.get("SERVER_ID");

							DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,0));
							Iterator<Row> serversRowIterator = serversDataObject.getRows("Servers");

							while(serversRowIterator.hasNext()){
								Row row3 = serversRowIterator.next();
								sources += (String)row3.get("SERVER_NAME") + ",";
							}
						}
						
						// Drops the trailing comma added in the loop; with no servers sources
						// stays an empty string.
						if(sources.length() > 2){
							sources = sources.substring(0, sources.length() - 1);
						}
						
						scheduleDetails.put("sources", sources);
						scheduleDetailsList.add(scheduleDetails);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetailsList : " + scheduleDetailsList);
		return scheduleDetailsList;
	}

}
