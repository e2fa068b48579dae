/*
 * Builds schedule run history for display from the Schedule_Audit table. Audit rows are grouped
 * into runs by their start time, formatted by the database-specific QueryGenerator, so all rows of
 * one schedule that share a formatted time count as one run. The two count methods return the
 * number of such groups for paging. The two list methods fetch one page of groups through
 * getLimitQuery, newest formatted time first, then re-read each group's rows through the
 * persistence layer to fold their statuses into one and join their messages. Each run becomes a
 * Hashtable of display values.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Holds only static methods and no fields. Each method opens its own connection from RelationalAPI
 * and releases it in a finally block with DBUtil.safeClose.
 */
public class SchedulerHistory {
	
	/**
	 * Counts the runs of one schedule. The inner query groups its audit rows by formatted start
	 * time, and the outer query counts those groups, so the result matches the rows
	 * getScheduleAuditList pages over. For example, five audit rows sharing two formatted times
	 * give 2. A non-numeric scheduleId makes Long.parseLong throw; that exception or any database
	 * error is printed, and 0 is returned.
	 */
	public static int getScheduleAuditListCount(String scheduleId) {
		Connection connection = null;
		ResultSet rs = null;
		Statement stmt = null;
		int count=0;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The same formatted expression is used in both SELECT and GROUP BY, so the groups
			// match the selected value; the format string is passed with a leading space.
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME"," "+queryGenerator.getTimeStampFormat());
				String query = "SELECT COUNT(*) AS COUNT FROM (SELECT "+ schStartTime+" as SCHEDULE_START_TIME"+" FROM SCHEDULE_AUDIT"+" WHERE SCHEDULE_ID="+ Long.parseLong(scheduleId)+" group by "+schStartTime+",schedule_id"+" ) AS TEMP";
				stmt = connection.createStatement();
				rs = stmt.executeQuery(query);
				// One row is expected. The loop keeps the last COUNT it reads, and count stays 0
				// when no row comes back.
				while(rs.next()) {
					count=rs.getInt("COUNT");
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the result set, statement and connection are released on both
			// success and failure.
			DBUtil.safeClose(rs,stmt,connection);
		}
		return count;
	} 
	
	/**
	 * Returns one Hashtable per run of the given schedule, newest formatted time first, with the
	 * keys taskExecutionStatus, scheduleStartTime and scheduleStatusMessage. fromIndex and
	 * rangeValue are parsed as ints. If either is null, no paging keys are passed and only the
	 * sort is applied. Errors are printed, and the entries built so far are returned.
	 */
	public static ArrayList getScheduleAuditList(String scheduleId, String fromIndex, String rangeValue) {
		ArrayList<Hashtable> scheduleHistoryList=new ArrayList<Hashtable>();
		Connection con=null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con=RelationalAPI.getInstance().getConnection();
			stmt=con.createStatement();
			
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME"," "+queryGenerator.getTimeStampFormat());
			 // Each group also carries the raw maximum SCHEDULE_START_TIME of its rows. The loop
			 // below uses it only on MSSQL to find the group's rows again.
			 String query =    "(select "+ schStartTime+" as SCHEDULE_START_TIME"+",Max(Schedule_Audit.SCHEDULE_START_TIME) as SCHEDULE_START_TIME_MSSQL,schedule_id "
					 	+ "from schedule_audit where schedule_id="+Long.parseLong(scheduleId) +" group by "+schStartTime+",schedule_id )";
			
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", schStartTime);
			addionalSQLPropsMap.put("sortOrder", "desc");	
			if(fromIndex != null  && rangeValue != null){
				// fromIndex is passed one higher: a fromIndex of 0 with a rangeValue of 10 gives
				// startIndex 1 and noOfObjects 10.
				addionalSQLPropsMap.put("startIndex", Integer.parseInt(fromIndex) + 1);
				addionalSQLPropsMap.put("noOfObjects", Integer.parseInt(rangeValue));
			}
			
			// getLimitQuery wraps the grouped subquery with the sort and range for the current
			// database. The outer SELECT reads SCHEDULE_ID and both start-time columns from it.
			String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);
			rs=stmt.executeQuery(constructedSQL);
			while(rs.next()){
				Long scheduleID = rs.getLong("SCHEDULE_ID");
				String scheduledTime = rs.getString("SCHEDULE_START_TIME").trim();
				SelectQuery scheduleHistoryListSQ = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
				scheduleHistoryListSQ.addSelectColumn(new Column("Schedule_Audit", "*"));
				Criteria criteria1 =  new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),  scheduleID, QueryConstants.EQUAL);
				Criteria criteria2 = null;
				// DBName is compared ignoring case. On MSSQL the group's rows are found by EQUAL
				// against the raw maximum start time. On other databases the trimmed formatted
				// time string is matched with CONTAINS against the column.
				if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
					scheduledTime = rs.getString("SCHEDULE_START_TIME_MSSQL").trim();
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"),scheduledTime , QueryConstants.EQUAL);
	            }
				else 
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), scheduledTime, QueryConstants.CONTAINS);         
				scheduleHistoryListSQ.setCriteria(criteria1.and(criteria2));
				DataObject tempScheduleAuditDataObject = CommonUtil.getPersistence().get(scheduleHistoryListSQ);
				Iterator<Row> tempScheduleAuditRowIterator = tempScheduleAuditDataObject.getRows("Schedule_Audit");
				Hashtable scheduleHistoryDetails = new Hashtable();
				// An empty string means nothing has been seen yet, both for the folded status and
				// for the joined messages.
				String scheduleExecutionStatus = "";
				String scheduleFailedMessages = "";
				// Folds the statuses of the run's rows into one. The first row whose status
				// contains PROCESSING, SUCCESS or FAILURE sets the value and decides whether the
				// RETRY_ prefix is used; later rows never add or drop that prefix. After that,
				// PROCESSING is final, FAILURE gives way only to PROCESSING, and SUCCESS takes the
				// kind of the next recognised row. For example, rows SUCCESS, FAILURE, SUCCESS
				// give FAILURE, and rows RETRY_SUCCESS, PROCESSING give RETRY_PROCESSING. Statuses
				// containing none of the three words change nothing.
				while(tempScheduleAuditRowIterator.hasNext()){
					Row tempScheduleAuditRow = tempScheduleAuditRowIterator.next();
					String tempStatus = (String) tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
					// A row with a null status is skipped entirely, so its STATUS_MESSAGE is not
					// collected either.
					if(tempStatus == null)
						continue;
					if(scheduleExecutionStatus.equalsIgnoreCase("")){
						if(tempStatus.contains("PROCESSING")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_PROCESSING";
							}
							else{			
								scheduleExecutionStatus = "PROCESSING";
							}
						}
						else if(tempStatus.contains("SUCCESS")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_SUCCESS";
							}
							else{			
								scheduleExecutionStatus = "SUCCESS";
							}
						}
						else if(tempStatus.contains("FAILURE")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_FAILURE";
							}
							else{			
								scheduleExecutionStatus = "FAILURE";
							}
						}
					}	
					else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING")){
						scheduleExecutionStatus = "PROCESSING";
					}	
					else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){			
							scheduleExecutionStatus = "SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")){			
							scheduleExecutionStatus = "FAILURE";
						}
					}				
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){
						scheduleExecutionStatus = "RETRY_PROCESSING";
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){			
							scheduleExecutionStatus = "RETRY_SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")){			
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}	
					String tempErrorMessage = (String) tempScheduleAuditRow.get("STATUS_MESSAGE");
					// Rows without a message add nothing. Messages are joined with " ;<br> " and
					// are HTML-escaped here.
					if(tempErrorMessage == null)
						continue;
					if(scheduleFailedMessages.equalsIgnoreCase(""))
						scheduleFailedMessages += CommonUtil.htmlEscape(tempErrorMessage);
					else
						scheduleFailedMessages += " ;<br> " + CommonUtil.htmlEscape(tempErrorMessage);
				}
			
				// Reads the grouped formatted time back as a Timestamp. SimpleDateFormat uses the
				// JVM default locale and time zone, so the result of comparing against the fixed
				// literal below depends on both.
				Timestamp minScheduleStartTime = rs.getTimestamp("SCHEDULE_START_TIME");
				String scheduleStartTime = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
				if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00")){
					scheduleStartTime = "-";
				}
				
				scheduleHistoryDetails.put("taskExecutionStatus", scheduleExecutionStatus);
				scheduleHistoryDetails.put("scheduleStartTime", scheduleStartTime);
				// When no row had a message, the joined string stays empty and a localized text
				// from the resource bundle is stored instead.
				if(!scheduleFailedMessages.equalsIgnoreCase("")) {
					scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
				}else {
					ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				scheduleHistoryList.add(scheduleHistoryDetails);
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleHistoryDetails : "+ scheduleHistoryDetails);
		
			}

		} catch (Exception e) {
				e.printStackTrace();
		} finally {
				DBUtil.safeClose(rs,stmt,con);
		}
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleHistoryList : "+ scheduleHistoryList);
		return scheduleHistoryList;
	}
	
	/**
	 * Counts schedules for paging getScheduleHistoryList and returns the count as a Long. Any
	 * error is printed, and 0 is returned.
	 */
	public static Long getScheduleHistoryListCount() {
		Connection connection = null;
		ResultSet rs = null;
		Statement stmt = null;
		Long count=0L;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection  = relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME"," "+queryGenerator.getTimeStampFormat());
			// For each schedule, the inner query picks its latest formatted start time, and only
			// rows at that time are kept. The count is therefore one per schedule whose latest run
			// is not one of the excluded task names. These are the same names that
			// getScheduleHistoryList excludes.
			String query =  "select count(*) as COUNT from (SELECT Schedule_Audit.SCHEDULE_ID FROM Schedule_Audit  INNER JOIN ( SELECT temp.SCHEDULE_ID ,COUNT(*) AS oldHistoryCount ,MAX(temp.SCHEDULE_START_TIME) AS MaxDateTime FROM  (select schedule_id,"+schStartTime+" as SCHEDULE_START_TIME"+" from Schedule_Audit GROUP BY  SCHEDULE_ID ,"+schStartTime+") as temp group by temp.schedule_id ) tempschedule_audit "
            				+ "ON Schedule_Audit.SCHEDULE_ID = tempschedule_audit.SCHEDULE_ID  AND "+schStartTime+" = tempschedule_audit .MaxDateTime  and Schedule_Audit.TASK_NAME NOT in ( 'ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report','ERP WeeklyScheduler','Office365AuditTask','ScheduleReportsTask') "
            				+ "GROUP BY Schedule_Audit.SCHEDULE_ID,"+schStartTime+") as temp";
				// The outer GROUP BY collapses the joined rows to one per schedule and formatted
				// time before the count.
				stmt=connection.createStatement();
				rs=stmt.executeQuery(query);
				while(rs.next()) 
					count=rs.getLong("COUNT");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(rs,stmt,connection);
		}
		return count;
	}
	
	
	
	/**
	 * Returns one page with the latest run of each schedule, newest first. Each entry holds
	 * display strings for schedule name, task name, status, start, finish, duration and messages,
	 * plus oldHistoryCount and scheduleId. Unlike the other methods, it rethrows any exception
	 * after the finally block has closed the connection, so callers see database failures.
	 */
	public static ArrayList getScheduleHistoryList(int fromIndex, int range) throws Exception {
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		ArrayList<Hashtable> scheduleHistoryList=new ArrayList<Hashtable>();
		Connection connection = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection  = relAPI.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME"," "+queryGenerator.getTimeStampFormat());
			// The join keeps only rows at each schedule's maximum formatted time whose task name
			// is not excluded, so each group is one schedule's latest run. oldHistoryCount is the
			// number of distinct formatted times the schedule has. Max() lets the ungrouped
			// columns be selected alongside the GROUP BY.
			String query =  "(SELECT Max(tempschedule_audit.oldHistoryCount) as oldHistoryCount,Schedule_Audit.SCHEDULE_ID,Max(Schedule_Audit.SCHEDULE_NAME) as SCHEDULE_NAME, Max(Schedule_Audit.TASK_NAME) as TASK_NAME,"+schStartTime+" as SCHEDULE_START_TIME"+",Max(Schedule_Audit.SCHEDULE_START_TIME) as SCHEDULE_START_TIME_MSSQL"+",Max(Schedule_Audit.SCHEDULE_FINISH_TIME) as SCHEDULE_FINISH_TIME, Max(Schedule_Audit.STATUS_MESSAGE) as STATUS_MESSAGE "
					+ "FROM Schedule_Audit  INNER JOIN ( SELECT temp.SCHEDULE_ID ,COUNT(*) AS oldHistoryCount ,MAX(temp.SCHEDULE_START_TIME) AS MaxDateTime FROM  (select schedule_id,"+schStartTime+" as SCHEDULE_START_TIME"+" from Schedule_Audit GROUP BY  SCHEDULE_ID ,"+schStartTime+") as temp group by temp.schedule_id ) tempschedule_audit "
		            + "ON Schedule_Audit.SCHEDULE_ID = tempschedule_audit.SCHEDULE_ID  AND "+schStartTime+" = tempschedule_audit .MaxDateTime  and Schedule_Audit.TASK_NAME NOT in ( 'ADUsersGathering Task','Cleanup Task','ReportScheduling','Custom Report','ERP WeeklyScheduler','Office365AuditTask','ScheduleReportsTask') "		
		            + "GROUP BY Schedule_Audit.SCHEDULE_ID,"+schStartTime+")";
		
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", schStartTime);
			addionalSQLPropsMap.put("sortOrder", "desc");
			// Paging is always applied here: a fromIndex of 20 with a range of 10 gives startIndex
			// 21 and noOfObjects 10.
			addionalSQLPropsMap.put("startIndex", fromIndex + 1);
			addionalSQLPropsMap.put("noOfObjects", range);
			String constructedSQL = queryGenerator.getLimitQuery(query, addionalSQLPropsMap);
			stmt = connection.createStatement();
			rs=stmt.executeQuery(constructedSQL);
			while(rs.next()){
				Long scheduleID = rs.getLong("SCHEDULE_ID");
				String scheduleStrTime = rs.getString("SCHEDULE_START_TIME").trim();
				Criteria criteria1 =  new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
				Criteria criteria2 = null;			
				if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
					scheduleStrTime = rs.getString("SCHEDULE_START_TIME_MSSQL").trim();
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"),scheduleStrTime , QueryConstants.EQUAL);
	            }
				else 
					criteria2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), scheduleStrTime, QueryConstants.CONTAINS);	
				// Fetches the rows with Persistence.get by table name and criteria, using the same
				// MSSQL rule as getScheduleAuditList for matching the start time.
				DataObject tempScheduleAuditDataObject = persistence.get("Schedule_Audit",criteria1.and(criteria2));
				Iterator<Row> tempScheduleAuditRowIterator = tempScheduleAuditDataObject.getRows("Schedule_Audit");
				Hashtable scheduleHistoryDetails = new Hashtable();
				String scheduleName = rs.getString("SCHEDULE_NAME");
				String taskName = rs.getString("TASK_NAME");
				
				// Null name and task become empty strings, so the equalsIgnoreCase checks further
				// down can be called on them.
				if(scheduleName ==null)
					scheduleName="";
				if(taskName == null)
					taskName="";
				String scheduleExecutionStatus = "";
				String scheduleFailedMessages = "";
				String scheduleDurationString = "";
				
			
				// Folds row statuses with the same rules as getScheduleAuditList: the first
				// recognised row fixes the RETRY_ prefix, PROCESSING is final, and FAILURE gives
				// way only to PROCESSING.
				while(tempScheduleAuditRowIterator.hasNext()){
					Row tempScheduleAuditRow = tempScheduleAuditRowIterator.next();
					String tempStatus = (String) tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
					if(tempStatus == null)
						continue;
					if(scheduleExecutionStatus.equalsIgnoreCase("")){
						if(tempStatus.contains("PROCESSING")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_PROCESSING";
							}
							else{			
								scheduleExecutionStatus = "PROCESSING";
							}
						}
						else if(tempStatus.contains("SUCCESS")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_SUCCESS";
							}
							else{			
								scheduleExecutionStatus = "SUCCESS";
							}
						}
						else if(tempStatus.contains("FAILURE")){
							if(tempStatus.contains("RETRY")){
								scheduleExecutionStatus = "RETRY_FAILURE";
							}
							else{			
								scheduleExecutionStatus = "FAILURE";
							}
						}
					}	
					else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING")){			
						scheduleExecutionStatus = "PROCESSING";
					}	
					else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){			
							scheduleExecutionStatus = "SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")){			
							scheduleExecutionStatus = "FAILURE";
						}
					}				
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){			
						scheduleExecutionStatus = "RETRY_PROCESSING";
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS")){			
							scheduleExecutionStatus = "RETRY_SUCCESS";
						}
						else if(tempStatus.contains("FAILURE")){
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}
					else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE")){		
						if(tempStatus.contains("PROCESSING")){
							scheduleExecutionStatus = "RETRY_PROCESSING";
						}
						else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")){			
							scheduleExecutionStatus = "RETRY_FAILURE";
						}
					}	
					String tempErrorMessage = (String) tempScheduleAuditRow.get("STATUS_MESSAGE");
					// Messages here are HTML-escaped before joining with " <br><br> ". This
					// differs from getScheduleAuditList, which does not use the
					// same separator.
					if(tempErrorMessage == null)
						continue;
					if(scheduleFailedMessages.equalsIgnoreCase(""))
						scheduleFailedMessages += CommonUtil.htmlEscape(tempErrorMessage);
					else
						scheduleFailedMessages += " <br><br> " + CommonUtil.htmlEscape(tempErrorMessage);
				}
			
				// Start is the group's formatted time read back as a Timestamp. Finish is the
				// maximum raw SCHEDULE_FINISH_TIME among the group's rows.
				Timestamp minScheduleStartTime = rs.getTimestamp("SCHEDULE_START_TIME");
				Timestamp maxScheduleFinishTime = rs.getTimestamp("SCHEDULE_FINISH_TIME");
				String scheduleStartTime = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
				String scheduleFinishTime = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(maxScheduleFinishTime);
	
			
				// Any row of this schedule whose status contains PROCESSING overrides the folded
				// status, whichever run it belongs to, not only the one shown. The first such
				// row's status is used as stored, or RETRY_PROCESSING when it contains RETRY.
				Criteria taskStatusCriteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
				taskStatusCriteria = taskStatusCriteria.and(new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"),"PROCESSING",QueryConstants.CONTAINS));
				DataObject taskStatusDO = persistence.get("Schedule_Audit",taskStatusCriteria);
				if(taskStatusDO.size("Schedule_Audit")>0){
					scheduleExecutionStatus = (String)taskStatusDO.getFirstRow("Schedule_Audit").get("TASK_EXECUTION_STATUS");
					if(scheduleExecutionStatus.contains("RETRY"))
						scheduleExecutionStatus = "RETRY_PROCESSING";
				}


				// Order matters here. A running status blanks only finish and duration, so a
				// running entry keeps its start time. A start equal to the fixed literal blanks
				// all three values. A finish on the literal's day blanks finish and duration.
				if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING") || scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")){
					scheduleFinishTime = "-";
					scheduleDurationString = "-";
				}else if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00")){
					scheduleStartTime = "-";
					scheduleFinishTime = "-";
					scheduleDurationString = "-";
				}else if(scheduleFinishTime.startsWith("Jan-01-1970")) {
					scheduleFinishTime = "-";
					scheduleDurationString = "-";
				}else{
					//Get Schedule-Duration Value
					Calendar scheduleDuration = Calendar.getInstance( );
					// Splits the duration in whole seconds into time fields. A start at 10:00:00
					// and a finish at 11:02:05 give 3725 seconds, which is hours 1, minutes 2 and
					// seconds 5, formatted as 01:02:05.
					long scheduleTimeDifference = (maxScheduleFinishTime.getTime() - minScheduleStartTime.getTime()) / 1000;
					scheduleDuration.set(Calendar.HOUR_OF_DAY, (int) (scheduleTimeDifference/60/60));
					scheduleDuration.set(Calendar.MINUTE, (int) ((scheduleTimeDifference/60) % 60));
					scheduleDuration.set(Calendar.SECOND, (int) (scheduleTimeDifference % 60));
					SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss"); 
					scheduleDurationString = dateFormatter.format(scheduleDuration.getTime());
				}

				
				// Each of ten known task names gets a localized display name and a help path with
				// an anchor. Any other task gets empty strings for both, and the empty help path
				// is left unchanged below.
				if(taskName.equalsIgnoreCase("Essential Data Gathering")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
				}
				else if(taskName.equalsIgnoreCase("Distribution List Membership")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#adrelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Account Properties")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Content")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Public Folder Properties")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Public Folder Content")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#mapirelated");
				}
				else if(taskName.equalsIgnoreCase("Message Tracking Logs")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("OWA Logs")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("Failed OWA Logs")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#logsrelated");
				}
				else if(taskName.equalsIgnoreCase("Mailbox Permission")) {
					scheduleHistoryDetails.put("TASK_NAME", rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));
					scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#permissionrelated");
				}
				else {
					scheduleHistoryDetails.put("TASK_NAME", "");
					scheduleHistoryDetails.put("troubleShootURL", "");
				}

				String absURL=null;
		
				// When the product is integrated and a product URL is found, a non-empty help path
				// is made absolute. Only the protocol, host and port of that URL are used; its own
				// path is dropped. The URL constructor can throw, which reaches the caller.
				if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated())
				{
					absURL = com.calvodex.ads.fw.util.CommonUtil.getProductURL(com.calvodex.ads.fw.util.CommonUtil.getProductId());
					if(absURL!=null && !scheduleHistoryDetails.get("troubleShootURL").toString().equalsIgnoreCase(""))
					{
							String tsURL = (String)scheduleHistoryDetails.get("troubleShootURL");
							URL url = new URL(absURL);
							scheduleHistoryDetails.put("troubleShootURL",url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+tsURL);
					}
				}
		
				
				
				scheduleHistoryDetails.put("SCHEDULE_NAME", ScheduledDetails.getString(rb,scheduleName));
				scheduleHistoryDetails.put("EXECUTION_STATUS", scheduleExecutionStatus);
				scheduleHistoryDetails.put("SCHEDULE_START_TIME", scheduleStartTime);
				scheduleHistoryDetails.put("SCHEDULE_FINISH_TIME", scheduleFinishTime);
				scheduleHistoryDetails.put("DURATION", scheduleDurationString);
				// oldHistoryCount and scheduleId are read from the current result row, so they
				// must be read before the next rs.next() call.
				scheduleHistoryDetails.put("oldHistoryCount", rs.getLong("oldHistoryCount"));
				scheduleHistoryDetails.put("scheduleId", rs.getLong("SCHEDULE_ID"));
				
				// The joined messages use the " <br><br> " separator. When none were collected,
				// the same localized fallback text as in getScheduleAuditList is stored.
				if(!scheduleFailedMessages.equalsIgnoreCase("")) {
					scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
				}else {
					scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				scheduleHistoryList.add(scheduleHistoryDetails);
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleHistoryDetails : "+ scheduleHistoryDetails);
			}
		
		} catch (Exception e) {
			throw e;
		}  finally {
			DBUtil.safeClose(rs,stmt,connection);
		}
		// Logs the whole page at CONFIG level along with the current thread, after every entry has
		// been built.
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleHistoryList : "+ scheduleHistoryList);
		return scheduleHistoryList;
	}

}
